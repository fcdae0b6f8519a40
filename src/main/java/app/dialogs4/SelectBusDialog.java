/*
 * Card showing one crew's vehicle: header text, crew image, colour, make, plate number and seat
 * count. The caller sets the crew and the header text before the view is created. onCreateView
 * sets up the window, builds the image loader, binds the views and runs refresh, which calls each
 * update step in turn. Image requests are tracked in requestTracker and cleared on pause. Most
 * update steps skip views that are missing from the layout.
 */
package app.dialogs4;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;

import app.ui.CrewInfoAdapter;
import dialog.DialogFragmentBase;

import java.util.Locale;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class SelectBusDialog extends DialogFragmentBase {

    // Tracks the crew image loading; disposed when the dialog is paused.
    public final CompositeDisposable requestTracker = new CompositeDisposable();
    /**
     * Set to true once the dialog window is shown; nothing here resets it.
     */
    public boolean ready;
    public CrewInfo crew;
    public ImageView closeButton;
    public ImageView crewImage;
    public ImageView seatIcon;
    public TextView header;
    public TextView carNumberView;
    public TextView seatCountView;
    public TextView carMarkView;
    public TextView carColorView;
    public ProgressBar waitBar;
    public String headerText;
    /**
     * Created in initImageLoader; showCrewImage calls it without a null check.
     */
    public CrewInfoAdapter.CrewInfoBinder crewImageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();

        if (dialog == null) {
            // Without a dialog, for example when the fragment is not shown as a dialog, no view is
            // created at all.
            return null;
        }

        final Window window = dialog.getWindow();

        if (window == null) {
            return null;
        }

        dialog.setOnShowListener(this::onDialogShown);

        // This must run before the dialog's content is set, which DialogFragment does after
        // onCreateView returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // attachToRoot is false because the dialog installs the returned view itself.
        View view = inflater.inflate(R.layout.layout_select_bus_dialog, container, false);

        // The loader has to exist before refresh, because showCrewImage uses it directly.
        initImageLoader();
        bindViews(view);
        refresh();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window == null) {
                return;
            }

            WindowManager.LayoutParams lp = window.getAttributes();

            // Eighty percent of the screen width: 1080 px gives 864 px, and the height follows the
            // content.
            lp.width = (int) (ScreenUtils.getScreenWidth() * 0.8);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(lp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onPause() {
        if (requestTracker != null && !requestTracker.isDisposed()) {
            // clear, unlike dispose, cancels what the container holds but leaves it usable for
            // requests made after the next resume.
            requestTracker.clear();
        }
        super.onPause();
    }

    private void onDialogShown(DialogInterface dialogInterface) {
        ready = true;
    }

    private void bindViews(@NonNull View view) {
        header = view.findViewById(R.id.crew_info_header);
        waitBar = view.findViewById(R.id.crew_info_wait_bar);

        crewImage = view.findViewById(R.id.crew_info_image);
        carColorView = view.findViewById(R.id.available_crew_color);
        carMarkView = view.findViewById(R.id.available_crew_title);
        carNumberView = view.findViewById(R.id.available_crew_number);

        closeButton = view.findViewById(R.id.close_dialog);
        seatIcon = view.findViewById(R.id.sitting_position);
        seatCountView = view.findViewById(R.id.sitting_position_value);
    }

    private void updateHeader() {
        if (crew == null) {
            return;
        }

        if (header != null) {
            // headerText is still null if setHeaderText was never called, which leaves the header
            // empty.
            header.setText(headerText);
        }
    }

    private void updateSeats() {
        if (seatIcon == null || seatCountView == null) {
            return;
        }

        // A crew with zero or negative places hides both the icon and the count.
        if (crew == null || crew.getPassengersPlaces() <= 0) {
            seatIcon.setVisibility(View.GONE);
            seatCountView.setText(null);
            seatCountView.setVisibility(View.GONE);
            return;
        }

        Drawable sittingPositionIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_sitting_pos);

        seatIcon.setImageDrawable(sittingPositionIcon);
        // Locale.US keeps the digits ASCII; 4 places gives "x 4".
        seatCountView.setText(String.format(Locale.US, "x %1$d", crew.getPassengersPlaces()));
        seatIcon.setVisibility(View.VISIBLE);
        seatCountView.setVisibility(View.VISIBLE);
    }

    private void updateCarNumber() {
        // Net result: the plate is shown only when it is non-null and non-empty, and every other
        // case, including a null crew, ends with the view GONE.
        if (crew != null) {
            if (carNumberView != null && crew.getCarNumber() != null && !crew.getCarNumber().isEmpty()) {
                carNumberView.setText(crew.getCarNumber());
                carNumberView.setVisibility(View.VISIBLE);
                return;
            }

            if (carNumberView != null) {
                carNumberView.setVisibility(View.VISIBLE);
            }
        }
        if (carNumberView != null) {
            carNumberView.setVisibility(View.GONE);
        }
    }

    public final void bindCloseButton() {
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClicked);
        }
    }

    public final void onCloseClicked(View view) {
        dismiss();
    }

    public final void updateCarColor() {
        if (crew == null) {
            return;
        }
        // An empty or missing colour hides the view; with a null crew the method leaves the view
        // untouched.
        if (crew.getCarColor() != null && !crew.getCarColor().isEmpty()) {
            if (carColorView != null) {
                carColorView.setText(crew.getCarColor() != null ? crew.getCarColor() : "");
                carColorView.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (carColorView != null) {
            carColorView.setVisibility(View.GONE);
        }
    }

    public final void updateCarMark() {
        if (crew == null) {
            return;
        }
        // Follows the same rule as the colour: a non-empty make is shown and anything else hides
        // the view.
        if (crew.getCarMark() != null && !crew.getCarMark().isEmpty()) {
            if (crew != null && carMarkView != null) {
                carMarkView.setText(crew.getCarMark() != null ? crew.getCarMark() : "");
                carMarkView.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (carMarkView != null) {
            carMarkView.setVisibility(View.GONE);
        }
    }

    public void setHeaderText(@NonNull String title) {
        this.headerText = title;
    }

    public void setCrew(@NonNull CrewInfo crew) {
        this.crew = crew;
    }

    /**
     * Does nothing until a crew is set; each step touches only its own views.
     */
    public final void refresh() {
        if (crew == null) {
            return;
        }

        updateHeader();
        updateCarColor();
        updateCarMark();
        // The close button is bound here, so it stays inactive when no crew was set before the
        // view was built.
        bindCloseButton();
        updateCrewImage();
        updateCarNumber();
        updateSeats();
    }

    private void updateCrewImage() {
        if (crew == null) {
            hideCrewImage();
        } else {
            showCrewImage();
        }
    }

    public final void showCrewImage() {
        // The wait bar is hidden before the loader is handed crewImage and the crew group id.
        if (waitBar != null) {
            waitBar.setVisibility(View.GONE);
        }

        if (crew == null) {
            return;
        }

        crewImageLoader.showCrewIcon(crewImage, crew.getCrewGroupId());
        if (crewImage != null) {
            crewImage.setVisibility(View.VISIBLE);
        }
    }

    public final void hideCrewImage() {
        if (waitBar != null) {
            waitBar.setVisibility(View.GONE);
        }

        if (crewImage != null) {
            // Clearing the drawable drops any previously loaded image before the view is hidden.
            crewImage.setImageDrawable(null);
            crewImage.setVisibility(View.GONE);
        }
    }

    public final void initImageLoader() {
        // The loader shares requestTracker with this dialog, so the clear in onPause also applies
        // to what the loader adds there.
        crewImageLoader = new CrewInfoAdapter.CrewInfoBinder(requestTracker, getContext());
        crewImageLoader.setUse3dIcon(true);
    }

}
