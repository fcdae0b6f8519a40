/*
 * Confirmation card for one crew before an order is created, showing the crew in a CarInfoView
 * with a create-order button and a close button. The caller sets mode, listener and crew before
 * showing the card, and setCrew immediately writes the crew to the store chosen by mode. Pressing
 * create marks that store as searching with a fresh id and tells the listener. Closing clears the
 * selection and dismisses. The listener also hears each resume and the dismissal.
 */
package app.dialogs4;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.core.models.Translatable;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.view.CarInfoView;
import com.zenrenix.obsavan.view.view.FooterButtonView;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import dialog.DialogFragmentBase;
import jaldato.JaldaToRepository;

/**
 * Confirmation card for a chosen crew before an order is created. mode decides whether the choice
 * goes to JaldaToRepository or to OrderFacade.
 */
public class SelectCrewDialog extends DialogFragmentBase {
    public ImageView closeButton;
    public TextView title;
    public FooterButtonView createOrderButton;
    public CrewSelectListener listener;
    public CarInfoView carInfoView;
    public CrewInfo crew;
    /**
     * True from the moment the window is shown until the dialog is dismissed.
     */
    public boolean shown;

    /**
     * Defaults to simple orders. setCrew reads this value, so setMode must be called first for
     * special orders to reach JaldaToRepository.
     */
    public CrewSelectMode mode = CrewSelectMode.SIMPLE_ORDERS;

    public void setListener(CrewSelectListener selectListener) {
        this.listener = selectListener;
    }

    public void setCrew(CrewInfo crew) {
        this.crew = crew;
        // For special orders, several crew fields are copied into JaldaToRepository, each falling
        // back to 0 when crew is null; otherwise the crew, possibly null, goes to OrderFacade.
        if (mode == CrewSelectMode.SPECIAL_ORDERS) {
            JaldaToRepository transportEntity = JaldaToRepository.getInstance();
            transportEntity.setPassengers(crew != null ? crew.getCrewId() : 0);
            transportEntity.setCrewInfo(crew);
            transportEntity.setCrewAmount(crew != null ? crew.getDriverId() : 0);
            transportEntity.setLastTimestamp(crew != null ? crew.getCarId() : 0L);
        } else {
            OrderFacade.getInstance().setSelectedCrew(crew);
        }
    }

    public void setMode(CrewSelectMode modeNew) {
        this.mode = modeNew;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();

        if (dialog == null) {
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
        View view = inflater.inflate(R.layout.layout_select_crew_dialog, container, false);

        carInfoView = view.findViewById(R.id.car_info_view);
        carInfoView.setDisplayType(CarInfoView.DisplayType.SELECT);
        // The crew must already be set at this point, since the car info view receives it only
        // here.
        carInfoView.setSelectedCrew(crew);
        bindViews(view);
        refreshViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = (int) (ScreenUtils.getScreenWidth() * 0.8);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                // Not cancelable: a back press or a touch outside does not close the card, leaving
                // the close button as the way out.
                getDialog().setCancelable(false);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        if (listener != null) {
            // Called on every resume, not only the first one.
            listener.onDialogResumed();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        shown = false;
        if (carInfoView != null) {
            // Lets CarInfoView release what it holds before the listener hears of the dismissal.
            carInfoView.onDestroy();
        }
        if (listener != null) {
            listener.onDialogDismissed();
        }
        super.onDismiss(dialog);
    }

    private void onDialogShown(DialogInterface dialogInterface) {
        shown = true;
    }

    private void bindViews(@NonNull View view) {
        title = view.findViewById(R.id.crew_info_header);
        closeButton = view.findViewById(R.id.close_dialog);
        createOrderButton = view.findViewById(R.id.create_order);
    }

    private void updateTitle() {
        if (crew == null) {
            return;
        }

        Translatable crewType = DraraRexManager.getInstance().getCrewTypeById(crew.getCrewGroupId());
        // The title stays unchanged when the crew type or its name is unknown.
        if (crewType != null && crewType.getName()  != null) {
            title.setText(crewType.getName());
        }
    }

    public final void bindCloseButton() {
        // There is no null check here, so the layout must contain the close view, as it must for
        // title and createOrderButton.
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void refreshViews() {
        updateTitle();
        bindCloseButton();
        updateCreateButton();
    }

    public final void updateCreateButton() {
        createOrderButton.setText(R.string.create_order_btn_text);
        // Without a crew the button is disabled and gets no click handler.
        createOrderButton.setEnabled(crew != null);
        createOrderButton.setInProgress(false);
        createOrderButton.setTextColor(R.color.accent_button_text_color);

        if (crew != null) {
            createOrderButton.setClickListener(this::onCreateOrderClicked);
        }
    }

    public final void onCreateOrderClicked(View view) {
        if (crew != null) {
            // Removing the handler and showing progress make further taps do nothing until
            // updateCreateButton runs again; the dialog itself stays open.
            createOrderButton.setClickListener(null);
            createOrderButton.setInProgress(true);

            // Marks the store selected by mode as searching and gives it a new id.
            if (mode == CrewSelectMode.SPECIAL_ORDERS) {
                JaldaToRepository.getInstance().setSearching(true);
                JaldaToRepository.getInstance().generateNewUuid();
            } else {
                OrderFacade.getInstance().setCrewSearchActive(true);
                OrderFacade.getInstance().regenerateGuid();
            }

            if (listener != null) {
                listener.onOrderCreated();
            }

            AnalyticsManager.getInstance().logEventWithBundle("on_main_crew_select_confirm", new Bundle());
        } else {
            if (listener != null) {
                // Reached only if the crew was cleared after the handler had been attached.
                listener.onError(R.string.dialog_about_unable_to_cancel_order_title);
            }
        }
    }

    public final void onCloseClicked(View view) {
        // Always clears OrderFacade's selection, whatever the mode.
        OrderFacade.getInstance().setSelectedCrew(null);
        dismiss();

        AnalyticsManager.getInstance().logEventWithBundle("on_main_crew_select_close", new Bundle());
    }

    public enum CrewSelectMode {
        SIMPLE_ORDERS, SPECIAL_ORDERS
    }

    public interface CrewSelectListener {
        void onDialogResumed();

        void onDialogDismissed();

        void onOrderCreated();

        /**
         * Receives a string resource id for the error message.
         */
        void onError(int stringRes);
    }
}
