/*
 * Shows a promo/referral code list with an entry field, reloads codes for the current client in
 * the background, and lets a row tap make a code active. showAlert drives a refresh:
 * startCodeCheck locks touches behind a progress overlay and loads codes on an io thread.
 * onCodeCheckComplete then runs on the main thread, drops a selected code that is no longer
 * listed, redraws the list and unlocks touches. PromoCodeController is the shared store: it holds
 * the code list and the selected and stored values, and the adapter is refilled from it. Events go
 * to an optional PromoCodeMenuListener, and the reload subscription is disposed on detach.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsManager;
import app.promotion.PromoCodeController;
import app.ui.ChatAdapter;
import app.ui.PromoCodeAdapter;
import app.ui.base.BaseCustomView;
import clientinfo.ClientInfoManager;

import io.reactivex.rxjava3.schedulers.Schedulers;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.promotion_provider.models.PromoCode;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.activities.PaymentOptionsActivity;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import logging.ErrorLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class PromoCodeMenuView extends BaseCustomView implements ReferralEditTextView.CodeAddListener {
	
	/**
	 * Host callbacks. Every call site checks for null, so events are dropped while no listener is
	 * set.
	 */
	public interface PromoCodeMenuListener {
		void onMapReady();
		void onBackRequested2();
		void onScrollStateChanged3(boolean needScrollDown);
		void onBonusChanged();
	}
	
	public TextView availableMsgView;
	
	public RecyclerView codesRecycler;
	
	public ReferralEditTextView referralEditText;
	
	public TextView titleView;
	
	public ProgressBar checkProgressBar;
	
	public View checkBackground;
	
	public PromoCodeAdapter adapter;
	
	public PromoCodeMenuListener listener;
	
	/**
	 * False while a code check runs. The recycler's touch interceptor reads it through
	 * isInteractionEnabled to swallow row touches.
	 */
	public boolean interactionEnabled = true;

	/**
	 * Holds the reload in flight. Each startCodeCheck disposes and replaces it, and detach
	 * disposes it.
	 */
	public Disposable checkSubscription;

	public Disposable refreshSubscription;

	public PromoCodeMenuView(Context context) {
		super(context);
		initViews();
	}
	
	/**
	 * Consumes back only when a listener exists and the view is attached and laid out. Returning
	 * false leaves back handling to the caller.
	 */
	public boolean handleBack() {
		if (listener != null && isAttachedAndLaidOut()) {
			listener.onBackRequested2();
			return true;
		}
		
		return false;
	}
	
	/**
	 * An out-of-range index, a null entry or an empty code leaves everything untouched; with 2
	 * codes, position 2 returns at once. A "referral" kind goes into the stored value and clears
	 * the selected code. A "promo" kind becomes the selected code and blanks the stored value. Any
	 * other kind changes no controller state but still rebinds the list and re-alerts the input.
	 */
	public void applyCodeAt(int position) {
		PromoCodeController controller = PromoCodeController.getInstance();

		List<PromoCode> codes = controller.getPromoCodes();
		int promoCodeCount = codes.size();
		if (position >= promoCodeCount || position < 0) {
			return;
		}

		PromoCode transformedCode = codes.get(position);
		if (transformedCode == null || TextUtils.isEmpty(transformedCode.getCode())) {
			return;
		}

		if (transformedCode.getKind().equals("referral")) {
			controller.setStoredValueJ(transformedCode.getCode());
			controller.clearSelectedCode();
		} else if (transformedCode.getKind().equals("promo")) {
			controller.setSelectedCode(transformedCode.getCode());
			controller.setStoredValueJ("");
		}

		// Rebinds every row after the controller state changes.
		adapter.notifyDataSetChanged();

		// Flags the input to check the code again before asking it to show.
		referralEditText.setNeedToCheckCode(true);

		referralEditText.showAlert();
	}
	
	/**
	 * Case-insensitive lookup of the selected code. Returns -1 for a missing or empty list, an
	 * empty selection, or no match. For example, selected "abc" matches "ABC" at index 3 and
	 * returns 3.
	 */
	private int getSelectedCodePosition() {
		String selectedCode = PromoCodeController.getInstance().getSelectedCode();
		List<PromoCode> codes = PromoCodeController.getInstance().getPromoCodes();
		
		if (codes != null && !codes.isEmpty() && !selectedCode.isEmpty()) {
            int codesCount = codes.size();
            for (int i = 0; i < codesCount; i++) {
				PromoCode code = codes.get(i);
				
				if (code != null && code.getCode() != null && code.getCode().equalsIgnoreCase(selectedCode)) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	public final void scrollToSelectedCode() {
		int selectedCodePosition = getSelectedCodePosition();
		
		// Scrolls only on a match; -1 leaves the list where it is.
		if (selectedCodePosition > -1) {
			codesRecycler.scrollToPosition(selectedCodePosition);
		}
	}
	
	@Override
	public void showAlert() {
		startCodeCheck();
		updateVisibility();
		updateAvailableMsg();
		refreshCodes();
		scrollToSelectedCode();
		updateTitle();
		
		// A second layout pass for the title and message 200 ms later.
		postDelayed(() -> refreshLayouts(), 200);
	}
	
	private void refreshLayouts() {
		titleView.requestLayout();
		availableMsgView.requestLayout();
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Disposes the pending reload so its callbacks cannot touch this view after detach.
		if (checkSubscription != null && !checkSubscription.isDisposed()) {
			checkSubscription.dispose();
			checkSubscription = null;
		}
		if(refreshSubscription != null && !refreshSubscription.isDisposed()) {
			refreshSubscription.dispose();
			refreshSubscription = null;
		}

		super.onDetachedFromWindow();
	}
	
	/**
	 * The title text is always the same string. It is hidden only when the host context is a
	 * PaymentOptionsActivity.
	 */
	private void updateTitle() {
		boolean isSinglePaymentOption = false;
		
		titleView.setText(R.string.link_to_payment_option_promo_title_plurals);
		
		if (getContext() instanceof PaymentOptionsActivity) {
			isSinglePaymentOption = true;
		}
		
		titleView.setVisibility(isSinglePaymentOption ? GONE : VISIBLE);
	}
	
	/**
	 * With no current client this completes at once without loading. Otherwise it loads for the
	 * client id, and ignoreElement discards the emitted value so only completion or error matters.
	 */
	private Completable loadCodes() {
		ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
		
		if (currentClient != null) {
			return PromoCodeController
					.getInstance()
					.loadPromoCodes(currentClient.getId())
					.ignoreElement();
		} else {
			return Completable.complete();
		}
	}

	public final void updateAvailableMsgMargin() {
		int screenHeight = ScreenUtils.getScreenHeight();
		ViewGroup.MarginLayoutParams msgLayoutParams =
                (ViewGroup.MarginLayoutParams) availableMsgView.getLayoutParams();

		if (msgLayoutParams != null) {
			// Each dimension is truncated to int, then the result is divided by 2.5 and truncated
			// again. For example, (2000 - 200 - 300) / 2.5 gives a top margin of 600 px.
			msgLayoutParams.topMargin = (int) ((screenHeight - (int) getResources().getDimension(R.dimen.header_view_height)
							- (int)getResources().getDimension(R.dimen.pre_screen_bottom_min_height) ) / 2.5);

			availableMsgView.setLayoutParams(msgLayoutParams);
			availableMsgView.requestLayout();
		}
	}

	/**
	 * Shows the message only for a non-empty list. INVISIBLE rather than GONE keeps its layout
	 * space.
	 */
	public final void updateAvailableMsg() {
		List<PromoCode> codes = PromoCodeController.getInstance().getPromoCodes();

		if (codes != null && !codes.isEmpty()) {
			availableMsgView.setText(R.string.link_to_payment_option_promo_available_msg);
			availableMsgView.setVisibility(VISIBLE);
		} else {
			availableMsgView.setText(null);
			availableMsgView.setVisibility(INVISIBLE);
		}
	}
	
	@Override
	public void onCodeApplied() {
		refreshCodes();
		updateAvailableMsg();
	}
	
	@Override
	public void onCodeChanged() {
		if (listener != null) {
			listener.onBonusChanged();
		}
	}
	
	/**
	 * Pushes the controller's current list into the adapter, then reports to the listener whether
	 * the list can scroll.
	 */
	public final void refreshCodes() {
		List<PromoCode> codes = PromoCodeController.getInstance().getPromoCodes();

		adapter.setPromoCodes(codes);
		adapter.notifyDataSetChanged();
		
		notifyScrollState();
	}
	
	public void updateVisibility() {
		ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
		boolean canUsePromoCodes = currentClient != null && currentClient.isCanUsePromoCodes();
		boolean canUseReferralCodes = currentClient != null && currentClient.isCanUseReferralCodes();
		// When isReferralAvailable returns true, the referral branch no longer keeps the input
		// visible.
		boolean referralCodeUsed = PromoCodeController.getInstance().isReferralAvailable();
		
		// hide the input when no kind of code can be entered
		if (!canUsePromoCodes && (!canUseReferralCodes || referralCodeUsed)) {
			referralEditText.setVisibility(GONE);
		} else {
			referralEditText.showAlert();
			referralEditText.setVisibility(VISIBLE);
		}
	}
	
	public final void notifyScrollState() {
		if (listener != null) {
			listener.onScrollStateChanged3(isContentScrollable());
		}
	}
	
	/**
	 * Scrollable when the recycler's total vertical scroll range is larger than its visible
	 * height.
	 */
	public boolean isContentScrollable() {
		return codesRecycler.computeVerticalScrollRange() > codesRecycler.getHeight();
	}
	
	private void startCodeCheck() {
		showCheckProgress();

        PromoCodeController.getInstance().onCodesReloadStarted();

		// Disposing the previous reload means only the latest one reaches the completion and error
		// handlers.
		if (checkSubscription != null) {
			checkSubscription.dispose();
		}
		checkSubscription = loadCodes()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::onCodeCheckComplete, this::onCodeCheckError);
	}
	
	/**
	 * clearInvalidCode runs before refreshCodes, so the list is redrawn against a selection that
	 * exists in the fresh data.
	 */
	public final void onCodeCheckComplete() {
		clearInvalidCode();
		refreshCodes();
		updateAvailableMsg();
		hideCheckProgress();
		referralEditText.showAlert();
	}
	
	/**
	 * The code list is left as it was. A DialogsActivity host is told onMapReady, touches are
	 * unlocked and the error is logged.
	 */
	public final void onCodeCheckError(Throwable error) {
		if (getContext() instanceof DialogsActivity) {
			((DialogsActivity) getContext()).onMapReady();
		}
		
		hideCheckProgress();
		ErrorLogger.getInstance().logError(error);
	}
	
	/**
	 * An out-of-range position skips applying the code and logging analytics, but the listener
	 * still receives onBonusChanged.
	 */
	public final void onCodeItemClicked(int position) {
        int codesCount = PromoCodeController.getInstance().getPromoCodes().size();
        if (position < codesCount && position >= 0) {
            applyCodeAt(position);
            notifyCodeSelected();
        }

		if (listener != null) {
			listener.onBonusChanged();
		}
	}
	
	public final void notifyCodeSelected() {
		AnalyticsManager
				.getInstance()
				.logEventWithBundle("on_code_selected", new Bundle());
	}
	
	/**
	 * Paired with hideCheckProgress. Both toggle the overlay and both touch locks together.
	 */
	public final void showCheckProgress() {
		checkProgressBar.setVisibility(VISIBLE);
		checkBackground.setVisibility(VISIBLE);
		referralEditText.setInteractionEnabled(false);
		interactionEnabled = false;
	}
	
	public final void hideCheckProgress() {
		checkProgressBar.setVisibility(GONE);
		checkBackground.setVisibility(GONE);
		referralEditText.setInteractionEnabled(true);
		interactionEnabled = true;
	}
	
	/**
	 * Must run before setupRecycler, which attaches this adapter to the recycler.
	 */
	public final void initAdapter() {
		adapter = new PromoCodeAdapter(getContext());
		refreshCodes();

		adapter.setItemClickListener(this::onCodeItemClicked);
	}
	
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_code_input_view, this, true);
		titleView = (TextView) findViewById(R.id.view_title);
		referralEditText = (ReferralEditTextView) findViewById(R.id.payment_options_referral_edit);
		referralEditText.setCodeAddListener(this);
		availableMsgView = (TextView) findViewById(R.id.payment_options_referral_available_msg);
		codesRecycler = (RecyclerView) findViewById(R.id.payment_options_referral_codes_available);
		checkProgressBar = (ProgressBar) findViewById(R.id.code_check_wait_bar);
		checkBackground = findViewById(R.id.code_check_background);
		
		initAdapter();
		setupRecycler();
		updateAvailableMsgMargin();
		disableOverScroll(codesRecycler);
	}
	
	private void setupRecycler() {
		LinearLayoutManager directionsRecyclerLayoutManager = new LinearLayoutManager(getContext());
		
		codesRecycler.setLayoutManager(directionsRecyclerLayoutManager);
		codesRecycler.setAdapter(adapter);
		codesRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			
			@Override
			public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
				// Returning true while interaction is disabled makes the recycler take the touch,
				// so rows receive nothing.
				return !isInteractionEnabled(PromoCodeMenuView.this);
			}
			
			@Override
			public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
				
			}
			
			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
				
			}
		});
		
		int spacing = (int) getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
		
		ChatAdapter.ItemSpacing itemDecoration = new ChatAdapter.ItemSpacing(spacing, 0);
		
		codesRecycler.addItemDecoration(itemDecoration);
	}
	
	/**
	 * Resets the selected code to "" when the list is null or empty, or when a non-empty selection
	 * matches no listed code (ignoring case). For example, selected "X1" with codes ["x1"] is
	 * kept.
	 */
	public final void clearInvalidCode() {
		String selectedCode = PromoCodeController.getInstance().getSelectedCode();
		List<PromoCode> codes = PromoCodeController.getInstance().getPromoCodes();
		
		if (codes != null && !codes.isEmpty()) {
			if (!selectedCode.isEmpty()) {
                for (PromoCode code : codes) {
                    if (code != null && code.getCode() != null && code.getCode().equalsIgnoreCase(selectedCode)) {
                        return;
                    }
                }
				
				PromoCodeController.getInstance().setSelectedCode("");
			}
		} else {
			PromoCodeController.getInstance().setSelectedCode("");
		}
	}
	
	public static boolean isInteractionEnabled(PromoCodeMenuView view) {
		return view.interactionEnabled;
	}
	
	public void setListener(PromoCodeMenuListener listener) {
		this.listener = listener;
	}

	/**
	 * An auth request from the input reaches the listener as onMapReady.
	 */
	@Override
	public void onAuthRequired() {
		if (listener != null)
			listener.onMapReady();
	}
}
