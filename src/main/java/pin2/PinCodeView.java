/*
 * View contract for the PIN screen. Setup calls take the listeners for the input, reset and info
 * sub-views and a close callback for the top bar. The other methods set the title, display mode,
 * button state and progress, or hide the keyboard.
 */
package pin2;

import app.ui.base2.Callback;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import pin.PinInfoView;
import pin.PinInputView;
import pin.PinResetView;

public interface PinCodeView {
    void setupCodeInputView(PinInputView.PinInputListener listener);
    void setupCodeResetView(PinResetView.PinResetListener listener);
    void setupPinInfoView(PinInfoView.PinInfoListener listener);
    void setupTopBar(TopBarView topBarView, Callback closeCallback);
    void setTitle(String title);
    DisplayMode getDisplayMode();
    void setDisplayMode(final DisplayMode mode);
    void setButtonsEnabled(boolean isEnabled);
    void setProgressVisible(final boolean progressVisible);
    void hideKeyboard();
}
