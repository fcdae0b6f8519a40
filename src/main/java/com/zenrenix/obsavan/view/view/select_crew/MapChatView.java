/*
 * Full-screen map chat panel with a top bar, a finish button, a current-location button and a pin,
 * reporting clicks to a MapChatListener. The work mode stored by setWorkMode is read in showAlert
 * to decide whether the finish button and pin are shown, so setWorkMode must come before showAlert
 * to take effect. The needToReturnToDispatcherChat flag picks which close callback fires and
 * whether finishing also logs an analytics event. Display state is only stored here for callers to
 * read.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import app.analytics.AnalyticsManager;
import app.map.descriptor.ButtonStyle;
import app.ui.base.BaseCustomView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.view.AccelerationsView;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

public class MapChatView extends BaseCustomView {

    public enum WorkMode {
        CHAT, DRIVER_LOCATION;

        public static WorkMode[] getAll() {
            // Returns a new array on each call, so a caller can change it without affecting
            // others.
            return new WorkMode[]{CHAT, DRIVER_LOCATION};
        }
    }

    /**
     * Starts as HIDDEN; only setDisplayState changes it.
     */
    public AccelerationsView.DisplayState displayState = AccelerationsView.DisplayState.HIDDEN;
    /**
     * Null until setWorkMode is called; showAlert treats null like CHAT.
     */
    public WorkMode workMode;
    public MapChatListener listener;
    public boolean needToReturnToDispatcherChat;

    public TopBarView topBar;
    public Button finishButton;
    public View currentLocationButton;
    public PinView pinView;

    public MapChatView(Context context) {
        super(context);
        initView();
    }

    private void initTopBar() {
        //топбар
        topBar.setShouldShowTitle(true);
        // Title text comes from the map-chat header string; the bar's click listener routes to
        // onCloseClick, and showAlert is called last, once every setting is in place.
        topBar.setTitle(getResources().getString(R.string.chat_msg_map_header));
        topBar.setBackButtonFlags(true, false);
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.configureTitleView();
        topBar.setCloseByTouching(true);
        topBar.setClickListener(this::onCloseClick);
        topBar.showAlert();
    }

    private void initView() {
        // Inflation must come before bindViews, which finds the inflated children by id.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_chat_view, this, true);

        bindViews();
        initTopBar();
        setupFinishButton();
        setupCurrentLocationButton();
        setupPin();
    }

    private void setupFinishButton() {
        finishButton.setText(R.string.auth_view_pass_reset_button_txt);
        finishButton.setOnClickListener(this::onFinishClick);
    }

    private void setupCurrentLocationButton() {
        currentLocationButton.setOnClickListener(this::onCurrentLocationClick);

        // The pointer icon is tinted with the dark color in night mode and the regular one
        // otherwise.
        @ColorRes int colorRes = SystemUtils.isNightMode(getContext())
                ? R.color.map_buttons_color_dark
                : R.color.map_buttons_color;
        Drawable drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_pointer_active, colorRes);
        ImageView imageView = findViewById(R.id.current_location_button_image);
        imageView.setImageDrawable(drawable);
    }

    private void setupPin() {
        pinView.setPoint(6);
        pinView.hide(false);
    }

    private void bindViews() {
        topBar = findViewById(R.id.top_bar_view);
        finishButton = findViewById(R.id.geocoding_finish);
        currentLocationButton = findViewById(R.id.current_location_button_clickable);
        pinView = findViewById(R.id.pre_screen_position_pin);
    }

    public void enableCurrentLocation(@Nullable Location lastPosition) {
        // Enables the button only for a fix with both coordinates nonzero; latitude 0, for
        // example, leaves the button as it was, and this method never disables it.
        if (lastPosition != null && lastPosition.getLongitude() != 0 && lastPosition.getLatitude() != 0) {
            currentLocationButton.setClickable(true);
            currentLocationButton.setFocusable(true);
        }
    }

    public void setCurrentLocationEnabled(boolean isEnabled) {
        currentLocationButton.setClickable(isEnabled);
        currentLocationButton.setFocusable(isEnabled);
    }

    @Override
    public void showAlert() {
        // CHAT or an unset mode shows the finish button and pin; DRIVER_LOCATION removes both with
        // GONE, so they take no layout space.
        if (workMode == null || workMode == WorkMode.CHAT) {
            finishButton.setVisibility(VISIBLE);
            pinView.setVisibility(VISIBLE);
        } else if (workMode == WorkMode.DRIVER_LOCATION) {
            finishButton.setVisibility(GONE);
            pinView.setVisibility(GONE);
        }
    }

    public View getCurrentLocationButton() {
        return currentLocationButton;
    }

    public AccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    public final void returnToDispatcherChatIfNeeded() {
        // The only effect is an analytics launch event, and only while the return flag is set.
        if (needToReturnToDispatcherChat) {
            AnalyticsManager.getInstance().logAppLaunch();
        }
    }

    public void setDisplayState(AccelerationsView.DisplayState state) {
        displayState = state;
    }

    public void setFinishButtonEnabled(boolean isEnabled) {
        // Enabled, clickable and focusable are kept in step so a disabled button ignores both
        // touch and focus.
        finishButton.setEnabled(isEnabled);
        finishButton.setClickable(isEnabled);
        finishButton.setFocusable(isEnabled);
    }

    public void setListener(MapChatListener listener) {
        this.listener = listener;
    }

    public void setNeedToReturnToDispatcherChat(boolean isNeedToReturnToDispatcherChat) {
        this.needToReturnToDispatcherChat = isNeedToReturnToDispatcherChat;
    }

    public void setTopBarMargin(int margin) {
        ViewAnimations.setMargin(topBar, margin, ViewAnimations.MarginSide.TOP);
    }

    public void setTopBarTitle(@StringRes int titleId) {
        topBar.setTitle(getResources().getString(titleId));
        // Called again after the title changes, as in initTopBar.
        topBar.showAlert();
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public boolean isReturnToDispatcherChat() {
        return needToReturnToDispatcherChat;
    }

    public final void onCloseClick(View view) {
        if (listener != null) {
            // The flag picks between the two close callbacks; without a listener the click is
            // ignored.
            if (needToReturnToDispatcherChat) {
                listener.onCloseWithReturn();
            } else {
                listener.onCloseWithoutReturn();
            }
        }
    }

    public final void onFinishClick(View view) {
        if (listener != null) {
            // The listener is told before the analytics step; both are skipped when no listener is
            // set.
            listener.onFinishClicked();
            returnToDispatcherChatIfNeeded();
        }
    }

    public final void onCurrentLocationClick(View view) {
        if (listener != null) {
            listener.onCurrentLocationClicked();
        }
    }

    public interface MapChatListener {
        void onFinishClicked();
        void onCloseWithoutReturn();
        void onCurrentLocationClicked();
        void onCloseWithReturn();
    }
}
