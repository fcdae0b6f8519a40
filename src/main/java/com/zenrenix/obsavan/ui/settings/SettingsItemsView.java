/*
 * Declares the rows of a settings list. Each row gets a title resource, a subtitle string, a click
 * handler, and visibility, enabled and checked flags. Dark mode is handled through the DarkMode
 * type, and a nested helper supplies the Kotlin default for the colour mode listener. Unlike the
 * screen interfaces here, it does not extend LifecycleListener.
 */
package com.zenrenix.obsavan.ui.settings;

import app.ui.base2.Callback;

import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface SettingsItemsView {
    /**
     * Toggle rows take a Function1 that receives a Boolean, plus flags set in the same call, so
     * the handler and the row's state are configured together.
     */
    void setOnMailNotifyClick(Function1<? super Boolean, Unit> listener, boolean isVisible, boolean isChecked);

    /**
     * Plain action rows take a Function0 with no argument, since they carry no checked state.
     */
    void setOnSmsNotifyClick(Function0<Unit> listener, boolean isVisible);

    void setSMSNotifyItemState(boolean enabled);

    void setMailInfoItemState(boolean enabled);

    void setCallsNotifyItemClick(Function0<Unit> listener, boolean isVisible);

    void setCallsNotifyItemState(boolean enabled);

    void setOnTitleClick(Function0<Unit> listener, boolean isVisible);

    /**
     * Titles are passed as int resource ids, while subtitles are passed as already resolved
     * strings.
     */
    void setTitle(int titleRes);

    void setOnColorModeClick(Function1<? super Boolean, Unit> listener, boolean isVisible, boolean isEnabled, boolean isChecked);

    void setOnDayNightClick(Function1<? super Boolean, Unit> listener, boolean isVisible, boolean isEnabled, boolean isChecked);

    void setChangeCityTitle(int titleRes);

    void setChangeCitySubtitle(String subtitle);

    void setOnCityClickListener(Function0<Unit> listener);

    void setChangeCodeResetTitle(int titleRes);

    void setChangeCodeResetSubTitle(String subtitle);

    void setOnCodeResetClick(Function1<? super Boolean, Unit> listener, boolean isVisible, boolean isEnabled, boolean isChecked);

    void setChangeLanguageTitle(int titleRes);

    void setChangeLanguageSubtitle(String subtitle);

    void setOnLanguageClickListener(Function1<? super Boolean, Unit> listener, boolean isVisible);

    /**
     * The day/night row takes a DarkMode value both for its subtitle text and, through
     * setDayNightMode, for its selected mode.
     */
    void setChangeDayNightSubtitle(DarkMode darkMode);

    void setDayNightMode(DarkMode darkMode);

    /**
     * The listener receives the chosen DarkMode, not a Boolean as the toggle rows do.
     */
    void setColorModeListener(Function1<? super DarkMode, Unit> listener);

    void initTopBar(TopBarView topBarView, Callback callback);

    /** Shows the top bar again with what it was last given. */
    void initTopBar();

    void refreshSettings();

    // Bridge for the Kotlin default argument of setColorModeListener
    public abstract class SettingsDefaults {
        /**
         * Bit 1 of mask means the caller left out the listener, so null is used in its place. For
         * example, mask 1 drops any given listener, while mask 0 passes it through. A non-null
         * handler always throws.
         */
        public static void setColorModeListenerDefaults(SettingsItemsView settingsItemsView, Function1 listener, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 1) != 0) {
                    listener = null;
                }
                settingsItemsView.setColorModeListener(listener);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setColorModeListener");
        }
    }
}
