/*
 * Displays one road event read-only: its type name and icon, its finish time and its comment, plus
 * a close button. The host supplies the event through setRoadEvent before the view is created.
 * onCreateView finds the views and fills each one. Every fill method leaves its view untouched
 * when the event or the part it needs is missing.
 */
package app.dialogs4;

import dialog.DialogFragmentBase;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.obsavan.utils.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import language.LanguageManager;

public class RoadEventViewDialog extends DialogFragmentBase {
    public ImageView closeButton, iconView;
    public TextView titleView, timeView, commentView;

    /**
     * Read once during onCreateView, so changes made afterwards do not update the views.
     */
    public RoadEvent roadEvent;

    private void initCloseButton() {
        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void fillComment() {
        if (roadEvent != null && !TextUtils.isEmpty(roadEvent.getComment())) {
            this.commentView.setText(roadEvent.getComment());
        }
    }

    private void findViews(View view) {
        closeButton = view.findViewById(R.id.close_dialog);
        iconView = view.findViewById(R.id.event_icon);
        titleView = view.findViewById(R.id.event_title);
        timeView = view.findViewById(R.id.event_time);
        commentView = view.findViewById(R.id.event_comment);
    }

    /**
     * Reachable only after onCreateView found a dialog, since the click listener is installed only
     * in that case.
     */
    private void onCloseClick(@Nullable View view) {
        getDialog().dismiss();
    }

    /**
     * Views are looked up and filled only when a dialog exists. Otherwise the inflated layout is
     * returned unfilled and the view fields stay null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.dialog_road_eventview, container, true);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            findViews(view);
            initCloseButton();
            fillTitle();
            fillIcon();
            fillTime();
            fillComment();
        }

        return view;
    }

    /**
     * Sizes the window to 90% of the screen width, for example 972 px on a 1080 px screen, with
     * wrapped height and a transparent background.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public final void fillTitle() {
        if (roadEvent != null && roadEvent.getType() != null) {
            titleView.setText(roadEvent.getType().getName());
        }
    }

    /**
     * Formats the finish time twice with the app's current locale, as HH:mm and as dd.MM.yyyy. It
     * places both into the localized template in that order, time first and then date. It needs a
     * context to read the template, and without one the view is left as it was.
     */
    public final void fillTime() {
        if (roadEvent != null && roadEvent.getFinishTime() != null && getContext() != null) {

            Date time = roadEvent.getFinishTime();
            String timeString =
                    getContext().getString(R.string.road_event_finish_time);
            Locale locale = LanguageManager.getInstance().getCurrentLocale();
            String timeValue =
                    String.format(
                            timeString,
                            new SimpleDateFormat("HH:mm", locale).format(time),
                            new SimpleDateFormat("dd.MM.yyyy", locale).format(time)
                    );

            timeView.setText(timeValue);
        }
    }

    /**
     * Uses the type's drawable resource id directly; without a type the icon keeps its layout
     * default.
     */
    public final void fillIcon() {
        if (roadEvent != null && roadEvent.getType() != null) {
            iconView.setImageResource(roadEvent.getType().getIconResource());
        }
    }

    /**
     * Call before the dialog is shown; the event is read only while the view is being created.
     */
    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }
}
