/*
 * Shows a three-button switch for auto, bus and special crew type groups and reports taps through
 * Listener. A tap selects only when clicks are enabled, a listener is set, that button's option is
 * shown and it is not already selected. It then blocks further taps for 750 ms, notifies the
 * listener and redraws. showAlert redraws from the show flags and selection; the selected button
 * gets the highlight background and full-color icon, the others white-tinted icons. Icons are
 * loaded once and cached until clearDrawableCache.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

/**
 * Inflates its layout and binds the buttons in the constructor, so the button fields are set
 * before any public method can run.
 */
public class DraraRexSwitch extends BaseCustomView {

    //region INNER CLASSES

    public enum Selection {
        /**
         * Each value maps to one button and one listener callback.
         */
        AUTO,
        BUS,
        SPECIAL
    }

    //endregion

    //region FIELDS

    public Drawable autoActiveDrawable;
    /**
     * These six caches start null and are filled on first use by the private getters;
     * clearDrawableCache nulls them again.
     */
    public Drawable busActiveDrawable;
    public Drawable specActiveDrawable;

    public Drawable autoInactiveDrawable;
    public Drawable busInactiveDrawable;
    public Drawable specInactiveDrawable;

    /**
     * Bound from the inflated layout; every redraw method assumes they are non-null.
     */
    public ImageButton autoButton;
    public ImageButton busButton;
    public ImageButton specButton;

    /**
     * Cleared on each accepted selection and set again by the delayed enableClicks, so rapid taps
     * inside the window are dropped.
     */
    public boolean clickEnabled = true;

    /**
     * These gate both visibility and selection: a hidden option cannot be chosen, even through
     * requestBusSelection.
     */
    public boolean showUsual;
    public boolean showBus;
    public boolean showSpec;

    /**
     * Starts null, and while null updateButtonStates changes nothing, so all buttons keep their
     * layout look until a selection is set.
     */
    public Selection selection;

    public Listener listener;

    //endregion

    //region METHODS

    public final void selectAuto() {
        // Clicks are disabled before the listener runs, so a tap arriving during the callback is
        // ignored; the redraw follows the callback so it shows the new selection.
        if (clickEnabled && listener != null && showUsual && selection != Selection.AUTO) {
            clickEnabled = false;
            this.selection = Selection.AUTO;
            listener.onAutoSelected();
            showAlert();
            scheduleClickReenable();
        }
    }

    public final void updateVisibility() {
        // GONE removes a hidden option's space rather than leaving a blank slot.
        autoButton.setVisibility(showUsual ? VISIBLE : GONE);
        busButton.setVisibility(showBus ? VISIBLE : GONE);
        specButton.setVisibility(showSpec ? VISIBLE : GONE);
    }

    public final void updateButtonStates() {
        if (selection != null) {
            switch (selection) {
                case AUTO:
                    // Background 0 clears the highlight from the two unselected buttons.
                    autoButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                    busButton.setBackgroundResource(0);
                    specButton.setBackgroundResource(0);

                    autoButton.setImageDrawable(getAutoActive());
                    busButton.setImageDrawable(getBusInactive());
                    specButton.setImageDrawable(getSpecInactive());
                    break;
                case BUS:
                    busButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                    autoButton.setBackgroundResource(0);
                    specButton.setBackgroundResource(0);

                    autoButton.setImageDrawable(getAutoInactive());
                    busButton.setImageDrawable(getBusActive());
                    specButton.setImageDrawable(getSpecInactive());
                    break;
                case SPECIAL:
                    specButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                    autoButton.setBackgroundResource(0);
                    busButton.setBackgroundResource(0);

                    autoButton.setImageDrawable(getAutoInactive());
                    busButton.setImageDrawable(getBusInactive());
                    specButton.setImageDrawable(getSpecActive());
                    break;
                default:
                    break;
            }
        }
    }

    private Drawable getAutoActive() {
        // Loaded on first request and reused; the same pattern holds for the other five getters.
        if (autoActiveDrawable == null) {
            autoActiveDrawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_crew_types_switch_auto);
        }
        return autoActiveDrawable;
    }

    private Drawable getBusActive() {
        if (busActiveDrawable == null) {
            busActiveDrawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_crew_types_switch_bus);
        }
        return busActiveDrawable;
    }

    private Drawable getSpecActive() {
        if (specActiveDrawable == null) {
            specActiveDrawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_crew_types_switch_spec);
        }
        return specActiveDrawable;
    }

    private Drawable getAutoInactive() {
        if (autoInactiveDrawable == null) {
            // Inactive icons are the same images tinted white.
            autoInactiveDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_crew_types_switch_auto, R.color.white);
        }
        return autoInactiveDrawable;
    }

    private Drawable getBusInactive() {
        if (busInactiveDrawable == null) {
            busInactiveDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_crew_types_switch_bus, R.color.white);
        }
        return busInactiveDrawable;
    }

    private Drawable getSpecInactive() {
        if (specInactiveDrawable == null) {
            specInactiveDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_crew_types_switch_spec, R.color.white);
        }
        return specInactiveDrawable;
    }

    private void initView() {
        // bindButtons must run after inflation and before setClickListeners, or the listeners
        // would be set on null views.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_types_switch, this, true);
        bindButtons();
        setClickListeners();
    }

    private void bindButtons() {
        autoButton = findViewById(R.id.crew_types_switch_auto);
        busButton = findViewById(R.id.crew_types_switch_bus);
        specButton = findViewById(R.id.crew_types_switch_spec);
    }

    public final void selectBus() {
        if (clickEnabled && listener != null && showBus && selection != Selection.BUS) {
            clickEnabled = false;
            this.selection = Selection.BUS;
            listener.onBusSelected();
            showAlert();
            scheduleClickReenable();
        }
    }

    public final void enableClicks() {
        clickEnabled = true;
    }

    public final void selectSpec() {
        if (clickEnabled && listener != null && showSpec && selection != Selection.SPECIAL) {
            clickEnabled = false;
            this.selection = Selection.SPECIAL;
            listener.onSpecSelected();
            showAlert();
            scheduleClickReenable();
        }
    }

    public final void scheduleClickReenable() {
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // looper thread such as the main thread.
        new Handler().postDelayed(this::enableClicks, 750);
    }

    public final void setClickListeners() {
        autoButton.setOnClickListener(this::onAutoClicked);
        busButton.setOnClickListener(this::onBusClicked);
        specButton.setOnClickListener(this::onSpecClicked);
    }

    public final void onSpecClicked(View v) {
        selectSpec();
    }

    public final void onAutoClicked(View v) {
        selectAuto();
    }

    public final void onBusClicked(View v) {
        selectBus();
    }

    //endregion

    //region CONSTRUCTORS

    public DraraRexSwitch(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    //endregion

    //region OVERRIDDEN METHODS

    @Override
    public void showAlert() {
        // Visibility goes first so a hidden button is also hidden before its state is drawn.
        updateVisibility();
        updateButtonStates();
    }

    //endregion

    //region GETTERS AND SETTERS

    public interface Listener {
        /**
         * Called once per accepted selection, before the switch redraws.
         */
        void onAutoSelected();

        void onBusSelected();

        void onSpecSelected();
    }

    public Selection getSelection() {
        return selection;
    }

    public void setSelection(Selection selection) {
        // Only stores the value; call showAlert to redraw.
        this.selection = selection;
    }

    public void setShowUsual(boolean showUsual) {
        this.showUsual = showUsual;
    }

    public void setShowBus(boolean showBus) {
        this.showBus = showBus;
    }

    public void setShowSpec(boolean showSpec) {
        this.showSpec = showSpec;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void requestBusSelection() {
        // Goes through the same guards as a tap, so it may do nothing.
        selectBus();
    }

    //endregion

    public void clearDrawableCache() {
        // The next redraw reloads and re-tints all icons through the getters.
        autoActiveDrawable = null;
        busActiveDrawable = null;
        specActiveDrawable = null;
        autoInactiveDrawable = null;
        busInactiveDrawable = null;
        specInactiveDrawable = null;
    }
}
