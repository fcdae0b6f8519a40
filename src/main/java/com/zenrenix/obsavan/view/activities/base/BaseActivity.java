package com.zenrenix.obsavan.view.activities.base;

import app.order.OrderFacade;

import android.content.Intent;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import app.drararex.DraraRexManager;
import app.currentorders.CurrentOrdersFilter;
import jaldato.JaldaToRepository;

public class BaseActivity extends LocationActivity {

	public double savedCost;

	public interface OnCompleteListener2 {

		void onComplete();
	}

	/** What a screen started for a result runs when it finishes. */
	public interface FinishCallback {

		void onComplete();
	}

	/**
	 * Creates an intent that opens {@link InitialActivity} with the given favorite.
	 *
	 * @param favoriteId the favorite id
	 * @return the intent
	 */
	@Override
	public Intent createOrderIntent(long favoriteId) {
		Intent intent = new Intent(this, InitialActivity.class);

		intent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK lets this intent also be started from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("FAVORITE_ID", favoriteId);

		return intent;
	}

	/**
	 * Returns 0.0 when no preliminary info exists yet.
	 */
	public double getPreliminaryCost() {
		OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
		if (preliminaryInfo != null) {
			return preliminaryInfo.getCostForSelectedCrewGroup().getCost();
		}

		return 0.0;
	}

	/**
	 * BUNDLES always requires canGoBack(). Given that, any existing order, no special
	 * transport, or a mode that is not simple-orders-only picks it. Otherwise simple-only gives
	 * ORDERS, and anything else gives NONE.
	 */
	public CurrentOrdersFilter getBundleType() {
		int bundleOrdersCount = JaldaToRepository.getInstance().getBundleOrdersCount();
		int ordersCount = JaldaToRepository.getInstance().getOrdersCount();
		boolean isJaldaToAvailable = DraraRexManager.getInstance().isJaldaToAvailable();
		boolean areOneOrderOnly = ApplicationProvider.getInstance().isSimpleOrdersOnly();

		if (((bundleOrdersCount > 0) || (ordersCount > 0)) && canGoBack()) {
			return CurrentOrdersFilter.BUNDLES;
		}

		if (!isJaldaToAvailable && canGoBack()) {
			return CurrentOrdersFilter.BUNDLES;
		}

		if (!areOneOrderOnly && canGoBack()) {
			return CurrentOrdersFilter.BUNDLES;
		}

		if (areOneOrderOnly) {
			return CurrentOrdersFilter.ORDERS;
		}

		return CurrentOrdersFilter.NONE;
	}

	/**
	 * Absolute gap, so direction is lost. Example: saved 300.0 and current 250.0 give 50.0. With
	 * no preliminary info the result equals savedCost.
	 */
	public double getCostDifference() {
		return Math.abs(getPreliminaryCost() - savedCost);
	}
}
