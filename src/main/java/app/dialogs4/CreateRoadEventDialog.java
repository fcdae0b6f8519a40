/*
 * Collects a road event from the user and submits it: a type chosen from a horizontal list, an
 * optional comment, and a map position set by the caller. Every edit writes into one create
 * request held by the RoadEventsRepository singleton. Selecting a type, typing a comment and
 * pressing OK each fetch that request, create it if absent, change one field and store it back. OK
 * validates position and type, copies the position into the request, then starts an asynchronous
 * submission; success dismisses the dialog and failure reports an error through the listener.
 * Dismissal disposes any pending submission and clears the shared request.
 */
package app.dialogs4;

import dialog.DialogFragmentBase;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventType;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import crew.gps.RoadEventsRepository;
import logging.ErrorLogger;
import app.analytics.AnalyticsManager;

import java.util.List;

import app.ui.RoadEventTypeAdapter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class CreateRoadEventDialog extends DialogFragmentBase {
    /**
     * Views found by bindViews during onCreateView. They stay null before that, so the setup
     * methods that use them can only run after inflation.
     */
    public ImageView closeButton;
    public Button okButton;
    public EditText commentEdit;
    public RecyclerView typesRecycler;

    /**
     * Optional host callback. Every use checks it for null, so without it errors, blocked-account
     * notices and dismissal are not reported anywhere.
     */
    public RoadEventCreateListener listener;
    public RoadEventTypeAdapter typesAdapter;
    /**
     * Set through setPosition. validateInput rejects a null position or one without coordinates,
     * and applyCoordinates copies it into the shared request.
     */
    public MapGeoPosition position;

    /**
     * Handle of the in-flight submission. While it is not disposed, submitRoadEvent ignores
     * further OK presses; onDismiss disposes it so no result arrives after the dialog is gone.
     */
    public Disposable subscription;

    /**
     * The order of the setup calls matters: setupTypesList creates typesAdapter, and
     * setupRecyclerLayout then attaches it. Swapping them would hand the recycler a null adapter.
     */
    private void bindViews(View view) {
        TextView dialogHeaderTextView = view.findViewById(R.id.event_dialog_header);
        dialogHeaderTextView.setText(R.string.road_event_creation_dialog_title);

        closeButton = view.findViewById(R.id.close_dialog);
        typesRecycler = view.findViewById(R.id.recycler);
        commentEdit = view.findViewById(R.id.comment);
        okButton = view.findViewById(R.id.ok_button);

        setupCloseButton();
        setupTypesList();
        setupRecyclerLayout();
        setupOkButton();
        setupCommentField();
    }

    /**
     * Hides the soft keyboard using the window token of the given view. It does nothing when the
     * fragment has no context or the input-method service is unavailable.
     */
    private void hideKeyboard(View view) {
        if (getContext() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Loads the type list from the repository once. Clicks report the adapter position, which
     * onTypeSelected maps back onto a freshly fetched list.
     */
    private void setupTypesList() {
        typesAdapter = new RoadEventTypeAdapter();

        List<RoadEventType> eventTypes = RoadEventsRepository.getInstance().getEventTypes();
        typesAdapter.setRoadEventTypes(eventTypes);
        typesAdapter.notifyDataSetChanged();
        typesAdapter.setOnItemClickListener(this::onTypeSelected);
    }

    private void setupRecyclerLayout() {
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        typesRecycler.setLayoutManager(layoutManager);
        typesRecycler.setAdapter(typesAdapter);
    }

    public final void setupCloseButton() {
        closeButton.setOnClickListener(this::onCloseClick);
    }

    public final void setupOkButton() {
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this::onOkClick);
    }

    /**
     * Dismissing the dialog leads to onDismiss, which also disposes a pending submission and
     * clears the shared request.
     */
    public final void onCloseClick(@Nullable View view) {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Coordinates are copied only after validation passes, so a failed check leaves the request as
     * it was. createRoadEventSingle takes no arguments, so the request has to be in the repository
     * before submitRoadEvent runs.
     */
    public final void onOkClick(@Nullable View view) {
        if (validateInput()) {
            applyCoordinates();

            submitRoadEvent();
        }
    }

    /**
     * Runs on the main thread. True hides the keyboard, dismisses the dialog and logs analytics.
     * False keeps the dialog open and passes an error resource id to the listener.
     */
    public final void onSubmitResult(Boolean isSubmited) {
        if (isSubmited) {
            hideKeyboard(commentEdit);
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            sendCreateEventAnalytics();
        } else {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /**
     * A blocked-account error goes to onAccountBlocked only when a listener exists. Any other
     * error, or a blocked account with no listener, goes through showError. The throwable is
     * logged in both cases.
     */
    public final void onSubmitError(Throwable throwable) {
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException && listener != null) {
            listener.onAccountBlocked();
        } else {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
        }

        ErrorLogger.getInstance().logException(throwable);
    }

    /**
     * Logs a fixed event name with an empty bundle after a successful submission.
     */
    public final void sendCreateEventAnalytics() {
        AnalyticsManager.getInstance().logEventWithBundle("on_create_road_event", new Bundle());
    }

    /**
     * The guard drops repeated OK presses while a submission is pending. Work runs on the IO
     * scheduler and results return on the main thread, where the callbacks touch views and dismiss
     * the dialog.
     */
    public final void submitRoadEvent() {
        if (subscription != null && !subscription.isDisposed()) {
            return;
        }
        subscription = RoadEventsRepository.getInstance()
                .createRoadEventSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> onSubmitResult((Boolean) result),
                        error -> onSubmitError((Throwable) error)
                );
    }

    /**
     * Read when OK is pressed, not when the dialog is created, so it can be set at any time before
     * that press.
     */
    public void setPosition(MapGeoPosition position) {
        this.position = position;
    }

    public void setListener(RoadEventCreateListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a string resource id rather than text. When no listener is set, the error is silently
     * dropped.
     */
    public final void showError(int message) {
        if (this.listener != null) {
            this.listener.onRoadEventError(message);
        }
    }

    /**
     * Re-reads the type list, so a stale or out-of-range position returns without touching the
     * request; for example, position 5 in a list of 3 returns. A null entry also returns.
     * Otherwise only the type id of the request changes, which keeps any comment already typed,
     * and the adapter is told to redraw.
     */
    public final void onTypeSelected(int position) {
        List<RoadEventType> eventTypes =
                RoadEventsRepository.getInstance().getEventTypes();

        if (eventTypes == null ||
                eventTypes.isEmpty() ||
                position < 0 ||
                position >= eventTypes.size()
        ) {
            return;
        }

        RoadEventCreateRequest request =
                RoadEventsRepository.getInstance().getCreateRequest();
        if (eventTypes.get(position) == null) {
            return;
        }
        if (request == null) {
            request = new RoadEventCreateRequest();
        }
        request.setTypeId(eventTypes.get(position).getId());
        RoadEventsRepository.getInstance().setCreateRequest(request);

        typesAdapter.notifyDataSetChanged();
    }

    /**
     * Writes the current position into the shared request, creating the request if none exists. It
     * is called only after validateInput has accepted the position.
     */
    public final void applyCoordinates() {
        RoadEventCreateRequest request =
                RoadEventsRepository.getInstance().getCreateRequest();
        if (request == null) {
            request = new RoadEventCreateRequest();
        }
        request.setCoordinates(position);
        RoadEventsRepository.getInstance().setCreateRequest(request);
    }

    /**
     * Checks the position first, then the type. When both are missing, only the coordinates error
     * is reported. Returns true only when the position has coordinates and the stored request
     * reports a selected type.
     */
    public final boolean validateInput() {
        if (position == null || !position.withCoordinates()) {
            showError(R.string.road_event_creation_error_coords_not_selected);
            return false;
        } else {
            RoadEventCreateRequest request =
                    RoadEventsRepository.getInstance().getCreateRequest();
            if (request == null || !request.isTypeSelected()) {
                showError(R.string.road_event_creation_error_type_not_selected);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Views are bound here, so every field that bindViews assigns is non-null from this point on.
     * The title bar is removed only when a dialog exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.dialog_road_create_event_view, container, true);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(view);

        return view;
    }

    /**
     * Disposes a pending submission so no callback reaches a closed dialog, then notifies the
     * listener. The shared request is set to null, so the next dialog starts without a type,
     * comment or position.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        if (listener != null) {
            listener.onRoadEventDialogDismissed();
        }
        RoadEventsRepository.getInstance().setCreateRequest(null);
        super.onDismiss(dialog);
    }

    /**
     * Resizes the window on each resume to 90% of the screen width, for example 972 px on a 1080
     * px screen. The height wraps the content and the window background is transparent.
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

    /**
     * Host callbacks for dismissal, for an error given as a string resource id, and for a blocked
     * account.
     */
    public interface RoadEventCreateListener {
        void onRoadEventDialogDismissed();
        void onRoadEventError(int message);
        void onAccountBlocked();
    }

    /**
     * Each text change stores the trimmed text in the shared request, creating the request if
     * needed. For example, "  pothole " is stored as "pothole", and an all-blank field stores an
     * empty string.
     */
    public final void setupCommentField() {
        commentEdit.setHint(R.string.finish_order_comment_hint);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                RoadEventCreateRequest request =
                        RoadEventsRepository.getInstance().getCreateRequest();
                if (request == null) {
                    request = new RoadEventCreateRequest();
                }
                request.setComment(s.toString().trim());
                RoadEventsRepository.getInstance().setCreateRequest(request);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
