/*
 * Skeleton placeholder for one crew row: it inflates its layout, binds the crew mark, number,
 * estimate, photo, info image and three driver-name views, and starts pulse animations on them as
 * soon as it is built. Which parts appear depends on CrewListManager settings read through
 * isIdle(). The photo, info image and driver names are shown and pulsed only when isIdle() returns
 * false, while the mark, number and estimate are pulsed in every case. Each animator returned by
 * ViewAnimations is kept in the animators list so cancelAnimations can stop it. Cancelling happens
 * at the start of every startAnimations call and when the view leaves the window.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

import java.util.ArrayList;
import java.util.List;

import crews.CrewListManager;

public class CrewInfoViewPlaceholder extends BaseCustomView {


    //region ============ Views ============

    public TextView crewMark;
    public TextView crewNumber;
    public TextView crewEstimate;

    public ImageView driverPhoto;
    public ImageView crewInfoImage;

    public TextView driverName0;
    public TextView driverName1;
    public TextView driverName2;

    //endregion

    public List<ValueAnimator> animators = new ArrayList<>();

    //region ============ Constructors ============

    public CrewInfoViewPlaceholder(@NonNull Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    //endregion

    //region ============ Methods ============

    private boolean isIdle() {
        // True only when all three checks fail: driver-name display is off, crew-photo display is
        // off, and no crew has a driver name. If any one of them holds, for example only the photo
        // setting is on, the row is not idle and shows its full layout.
        boolean isCrewAutoAssign = CrewListManager.getInstance().isShowDriverNameEnabled();
        boolean crewPhotoEnabled = CrewListManager.getInstance().isShowCrewPhotoEnabled();
        boolean empty = !CrewListManager.getInstance().hasCrewsWithDriverName();
        return !isCrewAutoAssign && !crewPhotoEnabled && empty;
    }

    private void initView() {

        // Inflates into this view with attachToRoot true, so the findViewById calls in bindViews
        // search the inflated children. Binding must come after this, and animations after
        // binding.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view_placeholder, this, true);

        bindViews();
        startAnimations();
    }

    private void bindViews() {
        crewMark = (TextView) findViewById(R.id.crew_mark);
        crewNumber = (TextView) findViewById(R.id.crew_number);
        crewEstimate = (TextView) findViewById(R.id.crew_estimate);

        crewInfoImage = (ImageView) findViewById(R.id.crew_info_image);
        driverPhoto = (ImageView) findViewById(R.id.driver_photo);

        driverName0 = (TextView) findViewById(R.id.driver_name_0);
        driverName1 = (TextView) findViewById(R.id.driver_name_1);
        driverName2 = (TextView) findViewById(R.id.driver_name_2);
    }

    @Override
    public void showAlert() { refreshView(); }

    public void refreshView() {

    }

    @Override
    public void onDetachedFromWindow() {
        // Stops every stored animator before the base detach runs. Nothing in this class starts
        // them again on reattach, so startAnimations has to be called again after the view
        // returns.
        cancelAnimations();
        super.onDetachedFromWindow();
    }

    public void startAnimations() {
        // Cancelling first keeps repeated calls from piling up animators: a second call stops and
        // clears the previous set before adding new ones.
        cancelAnimations();
        if (!isIdle()) {
            driverPhoto.setVisibility(VISIBLE);
            crewInfoImage.setVisibility(VISIBLE);
            // startColorPulse may return null; only non-null animators are stored, so the list
            // holds just the ones cancelAnimations can stop.
            ValueAnimator a1 = ViewAnimations.startColorPulse(getContext(),
                    ViewAnimations.getGradientDrawable(driverPhoto), R.color.placeholder_color);
            if (a1 != null) {
                animators.add(a1);
            }
            ValueAnimator a2 = ViewAnimations.startColorPulse(getContext(),
                    ViewAnimations.getGradientDrawable(crewInfoImage), R.color.placeholder_color);
            if (a2 != null) {
                animators.add(a2);
            }
        } else {
            // Hidden while idle; a later call with isIdle() false shows these views again and
            // restarts their pulses.
            driverPhoto.setVisibility(GONE);
            crewInfoImage.setVisibility(GONE);
        }
        // The mark, number and estimate pulse whatever the idle state is.
        ValueAnimator a3 = ViewAnimations.startColorPulse(getContext(),
                ViewAnimations.getGradientBackground(crewMark), R.color.placeholder_color);
        if (a3 != null) {
            animators.add(a3);
        }
        ValueAnimator a4 = ViewAnimations.startColorPulse(getContext(),
                ViewAnimations.getGradientBackground(crewNumber), R.color.placeholder_color);
        if (a4 != null) {
            animators.add(a4);
        }
        ValueAnimator a5 = ViewAnimations.startColorPulse(getContext(),
                ViewAnimations.getGradientBackground(crewEstimate), R.color.placeholder_color);
        if (a5 != null) {
            animators.add(a5);
        }
        // isIdle() is read again here instead of reusing the first result, so each block follows
        // the manager's state at the moment it runs.
        if (!isIdle()) {
            driverName0.setVisibility(VISIBLE);
            driverName1.setVisibility(VISIBLE);
            driverName2.setVisibility(VISIBLE);
            ValueAnimator a6 = ViewAnimations.startColorPulse(getContext(),
                    ViewAnimations.getGradientBackground(driverName0), R.color.placeholder_color);
            if (a6 != null) {
                animators.add(a6);
            }
            ValueAnimator a7 = ViewAnimations.startColorPulse(getContext(),
                    ViewAnimations.getGradientBackground(driverName1), R.color.placeholder_color);
            if (a7 != null) {
                animators.add(a7);
            }
            ValueAnimator a8 = ViewAnimations.startColorPulse(getContext(),
                    ViewAnimations.getGradientBackground(driverName2), R.color.placeholder_color);
            if (a8 != null) {
                animators.add(a8);
            }
        } else {
            driverName0.setVisibility(GONE);
            driverName1.setVisibility(GONE);
            driverName2.setVisibility(GONE);
        }
    }

    public void cancelAnimations() {
        if (animators != null) {
            for (ValueAnimator a : animators) {
                if (a != null) {
                    a.cancel();
                }
            }
            // Clearing after cancelling leaves the list holding only the animators of the latest
            // startAnimations call.
            animators.clear();
        }
    }

    //endregion
}
