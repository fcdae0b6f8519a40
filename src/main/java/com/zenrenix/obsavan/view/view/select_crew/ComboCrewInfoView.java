/*
 * Shows the assigned crew and a status line for either a regular created order or a
 * special-transport order, with a placeholder shown until crew info appears. Each setContent
 * stores its order and derives the state and the assigned crew. It re-arms CrewInfoView's load
 * subject and subscribes when no crew is assigned, when the assigned crew equals the one
 * CrewInfoView currently holds, or when a second order is allowed. The first load signal then
 * reveals the crew panel via showCrewInfoState. showAlert refreshes the status text, hands the
 * assigned crew to CrewInfoView and forwards the alert. releaseResources disposes the load
 * subscription, cancels image loading and stops the status crossfade.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import app.order.OrderFacade;

import app.dialogs.StateTextResolver;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

import animation.StatusCrossfader;

import logging.ErrorLogger;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ComboCrewInfoView extends BaseCustomView {
	public View statusContainer;
	public CrewInfoView crewInfoView;
	public TextView statusMessage;
	public TextView subStatusMessage;
	public CrewSelectedViewPlaceholder placeholderView;
	public StatusCrossfader statusAnimator;
	public CreatedOrder createdOrder;
	public JaldaToOrder2 specialOrder;
	public String state;
	public CrewInfo assignedCrew;
	/**
	 * True until showCancelledWarning clears it. Nothing here sets it back, so afterwards
	 * showAlert leaves the warning text in place.
	 */
	public boolean statusUpdatesEnabled = true;
	public Disposable crewLoadSubscription;

	public ComboCrewInfoView(Context context) {
		super(context);
		inflateLayout();
	}

	public ComboCrewInfoView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		inflateLayout();
	}

	/**
	 * For a non-null regular order this method does not change visibility. The panel appears only
	 * when showCrewInfoState runs on the load signal.
	 */
	public void setContent(CreatedOrder createdOrder) {
		this.createdOrder = createdOrder;
		if (createdOrder != null) {
			state = createdOrder.getState();
			assignedCrew = createdOrder.getAssignedCrew();
			CrewInfo availableCrew = crewInfoView.getAvailableCrew();
			// This condition decides whether to re-arm and resubscribe. If it is false, the
			// current subscription and the CrewInfoView state are left as they are.
			if (assignedCrew == null || (availableCrew != null && availableCrew.equals(assignedCrew)) || OrderFacade.getInstance()
					.isSecondOrderAllowed()) {
				crewInfoView.setSubscribeLoadEnd(true);
				// The reset happens before subscribing, so subscribeToCrewInfoLoad obtains
				// whichever subject CrewInfoView exposes after the reset.
				crewInfoView.resetSubjects();
				subscribeToCrewInfoLoad();
			}
		} else {
			// A null order shows the placeholder and clears state and assignedCrew.
			state = null;
			assignedCrew = null;
			placeholderView.setVisibility(View.VISIBLE);
			statusMessage.setVisibility(View.INVISIBLE);
			subStatusMessage.setVisibility(View.INVISIBLE);
			crewInfoView.setVisibility(View.INVISIBLE);
		}
	}

	public void setContent(JaldaToOrder2 specialOrder) {
		this.specialOrder = specialOrder;
		if (specialOrder != null) {
			// toCode turns the special order's state into the string code kept in state.
			// isCrewAtPlace still also requires a non-null createdOrder.
			state = JaldaToStatus.toCode(specialOrder.getState());
			assignedCrew = specialOrder.getCrewInfo();
			CrewInfo availableCrew = crewInfoView.getAvailableCrew();
			if (assignedCrew == null || (availableCrew != null && availableCrew.equals(assignedCrew)) || OrderFacade.getInstance()
					.isSecondOrderAllowed()) {
				crewInfoView.setSubscribeLoadEnd(true);
				crewInfoView.resetSubjects();
				subscribeToCrewInfoLoad();
			}

			// Unlike the regular-order path, a special order reveals the status and crew panel at
			// once, without waiting for the load signal.
			placeholderView.setVisibility(View.GONE);
			statusMessage.setVisibility(View.VISIBLE);
			subStatusMessage.setVisibility(View.INVISIBLE);
			crewInfoView.setVisibility(View.VISIBLE);
		} else {
			placeholderView.setVisibility(View.VISIBLE);
			statusMessage.setVisibility(View.INVISIBLE);
			subStatusMessage.setVisibility(View.INVISIBLE);
			crewInfoView.setVisibility(View.INVISIBLE);
		}
	}

	private String getStateString() {
		if (specialOrder != null) {
			// A non-null specialOrder takes precedence over createdOrder, even when createdOrder
			// was set later.
			return StateTextResolver.INSTANCE.getOrderStateText(specialOrder, getContext());
		}

		// A null state yields null, which updateStatusMessage turns into a hidden status line.
		return state != null ? crewInfoView.getStatusText(state, createdOrder, "%s %s") : null;
	}

	private void inflateLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_combo_crew_info_view, this, true);
		bindViews();
	}

	private void bindViews() {
		statusContainer = findViewById(R.id.status_container);

		crewInfoView = findViewById(R.id.crews_info_view);
		// This flag is true from binding and from setContent, and showCrewInfoState sets it to
		// false once the load signal arrives.
		crewInfoView.setSubscribeLoadEnd(true);

		statusMessage = findViewById(R.id.status_message);
		subStatusMessage = findViewById(R.id.sub_status_message);

		placeholderView = findViewById(R.id.crew_info_placeholder);
	}

	@Override
	public void showAlert() {
		// Once the cancelled warning is shown, alerts neither overwrite the status nor touch the
		// crew view.
		if (statusUpdatesEnabled) {
			updateStatusMessage();

			// Runs before the crew view's own showAlert, so CrewInfoView is given the current
			// assigned crew first.
			applyAvailableCrew();

			crewInfoView.showAlert();
		}
	}

	public View getComboStateView() {
		return null;
	}

	public int getInnerHeight() {
		// Adds the measured heights of the crew view and both status lines plus small_margin. For
		// example, 120 + 20 + 16 + 8 gives 164 px.
		return ViewAnimations.measureHeight(crewInfoView) + ViewAnimations.measureHeight(statusMessage) + ViewAnimations.measureHeight(
				subStatusMessage) + (int) getResources().getDimension(R.dimen.small_margin);
	}

	public View getStateView() {
		return statusContainer;
	}

	public void releaseResources() {
		// Any old subscription is also disposed by subscribeToCrewInfoLoad before it is replaced.
		if (crewLoadSubscription != null && !crewLoadSubscription.isDisposed()) {
			crewLoadSubscription.dispose();
			crewLoadSubscription = null;
		}

		if (crewInfoView != null) {
			crewInfoView.cancelImageLoad();
		}

		if (statusAnimator != null) {
			statusAnimator.stop();
			statusAnimator = null;
		}
	}

	public void setCrewInfoListener(CompositeDisposable compositeDisposable) {
		// With either part null, nothing is passed on.
		if (crewInfoView != null && compositeDisposable != null) {
			crewInfoView.setImageLoadHandle(compositeDisposable);
		}
	}

	public boolean isCrewInfoReady() {
		return crewInfoView.arePhotosHidden();
	}

	public final void showCrewInfoState() {
		// The placeholder goes first, then status and crew become visible. The subStatus line is
		// left to updateStatusMessage.
		placeholderView.setVisibility(View.GONE);
		statusMessage.setVisibility(View.VISIBLE);
		crewInfoView.setVisibility(View.VISIBLE);

		crewInfoView.setSubscribeLoadEnd(false);
	}

	public final boolean isCrewAtPlace() {
		// Auction orders never count as crew at place, and the state must equal the literal code
		// exactly.
		return state != null && createdOrder != null && !createdOrder.isAuction() && state.equals("crew_at_place");
	}

	public void setClickAcceptable(boolean allow) {
		if (crewInfoView != null) {
			crewInfoView.setClickAcceptable(allow);
		}
	}

	public void setImagesClickHandler(CrewInfoView.Listener clickHandler) {
		crewInfoView.setListener(clickHandler);
	}

	public void showCancelledWarning() {
		// Updates are disabled before the text is set, so a later showAlert cannot replace the
		// warning.
		statusUpdatesEnabled = false;
		statusMessage.setText(R.string.finish_order_cancelled_warning_title);
	}

	public final void subscribeToCrewInfoLoad() {
		// Disposing first keeps only one listener on the load subject.
		if (crewLoadSubscription != null) {
			crewLoadSubscription.dispose();
		}
		// Subscription happens on the io scheduler and delivery on the main thread.
		// showCrewInfoState takes no value and runs when the signal arrives, while errors are only
		// logged.
		crewLoadSubscription = crewInfoView.getCrewInfoLoadSubject()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::showCrewInfoState, ErrorLogger.getInstance()::logError);
	}

	public final void applyAvailableCrew() {
		crewInfoView.setAvailableCrew(assignedCrew);
	}

	public final void updateStatusMessage() {
		if (statusMessage != null) {
			if (isCrewAtPlace()) {
				// The crossfader is created only once while the crew is at place. Repeated alerts
				// reuse it instead of restarting it.
				if (statusAnimator == null && !TextUtils.isEmpty(state)) {
					statusAnimator = new StatusCrossfader();
					statusAnimator.start(statusMessage, subStatusMessage);
				}

				// The top padding is micro_margin while crossfading and is reset to 0 in the other
				// branch.
				statusMessage.setPaddingRelative(statusMessage.getPaddingStart(),
												 (int) getResources().getDimension(R.dimen.micro_margin),
												 statusMessage.getPaddingEnd(),
												 statusMessage.getPaddingBottom());
			} else {
				// Leaving the crew-at-place state stops the crossfade before plain text is shown
				// again.
				if (statusAnimator != null) {
					statusAnimator.stop();
					statusAnimator = null;
				}

				String status = getStateString();

				// A null status hides the line entirely. The sub-status line is always hidden in
				// this branch.
				statusMessage.setVisibility(status != null ? View.VISIBLE : View.GONE);
				subStatusMessage.setVisibility(View.GONE);

				statusMessage.setText(status);
				statusMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
				statusMessage.setPaddingRelative(statusMessage.getPaddingStart(),
												 0,
												 statusMessage.getPaddingEnd(),
												 statusMessage.getPaddingBottom());
			}
		}
	}
}
