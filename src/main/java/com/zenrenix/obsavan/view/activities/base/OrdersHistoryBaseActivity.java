/*
 * Finds orders and history entries by id and moves the user to the matching history screen.
 * loadOrderHistory fetches history on the io scheduler and delivers it on the main thread to
 * openHistoryForOrder. That method selects the first entry with the order id in
 * OrdersHistoryManager and launches BundlesSimpleHistoryActivity. The subscription is kept in
 * loadDisposable and disposed in onDestroy. restoreClientFromRequest switches the selected client
 * from push data and refreshes payment state.
 */
package com.zenrenix.obsavan.view.activities.base;

import app.order.OrderFacade;

import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.obsavan.view.activities.load.BaseLoadingActivity;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import app.payment.PaymentManager;

import java.util.ArrayList;
import java.util.List;

import app.push2.PushMessageHandler;

import history.provider.OrdersHistoryManager;

import clientinfo.ClientInfoManager;

import logging.ErrorLogger;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public abstract class OrdersHistoryBaseActivity extends BaseLoadingActivity {
	public Disposable loadDisposable;

	/**
	 * A blocked-account error also starts the logout flow through onMapReady; every error is logged.
	 */
	private void handleLoadError(final Throwable error) {
		if (error instanceof AuthCooldownHelper.AccountBlockedException) {
			onMapReady();
		}
		ErrorLogger.getInstance().log(error);
	}

	/**
	 * Worked cases: "42" is valid only when an active order with id 42 and a non-empty state
	 * exists. "abc" is logged and stays -1, so the result is false. "-5" fails the >= 0 check. "0"
	 * passes that check, but no order can match, because orders with id 0 or less are filtered
	 * out. Null or empty text returns false without logging.
	 */
	public boolean isOrderIdValid(final String orderId) {
		boolean result = false;
		if (orderId != null && !orderId.isEmpty()) {
			long orderIdLong = -1;
			try {
				orderIdLong = Long.parseLong(orderId);
			} catch (NumberFormatException e) {
				ErrorLogger.getInstance().log(e);
			}
			if (orderIdLong >= 0) {
				List<CreatedOrder> activeOrders = OrderFacade.getInstance().getOrders();
				final List<CreatedOrder> filteredActiveOrders = new ArrayList<>();
				for (CreatedOrder order : activeOrders) {
					if (order != null && order.getOrderId() > 0 && order.getState() != null && !order.getState().isEmpty()) {
						filteredActiveOrders.add(order);
					}
				}

				for (CreatedOrder order : filteredActiveOrders) {
					if (order != null && order.getOrderId() == orderIdLong) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public final SingleSource<Boolean> removeOrderAndContinue(final long orderId, final List<OrdersHistoryItem> items) {
		removeHistoryItem(items, orderId);
		return Single.just(Boolean.TRUE);
	}

	public final void openHistoryForOrder(final long orderId, final List<OrdersHistoryItem> items) {
		openHistoryItem(items, orderId);
	}

	/**
	 * Reloads history and selects the entry for orderId only when both PushMessageHandler flags
	 * hold; otherwise it emits true at once without loading anything.
	 */
	public Single<Boolean> loadOrdersForOrder(long orderId) {
		if (PushMessageHandler.getInstance().isJaldaTo() && PushMessageHandler.getInstance().isStateFinished()) {
			return OrdersHistoryManager.getInstance().loadHistory(0, 0, true, null, null)
					.flatMap(items -> removeOrderAndContinue(orderId, (List<OrdersHistoryItem>) items));
		}
		return Single.just(Boolean.TRUE);
	}

	/**
	 * A null or empty list, or one with no entry for orderId, leaves the selection unchanged and
	 * starts nothing. Only the first matching entry is used.
	 */
	public final void openHistoryItem(final List<OrdersHistoryItem> items, final long orderId) {
		if (items == null || items.isEmpty()) {
			return;
		}

		OrdersHistoryItem desiredItem = null;
		boolean hasDesiredItem = false;

		for (OrdersHistoryItem item : items) {
			if (item != null && item.getOrderId() == orderId) {
				desiredItem = item;
				hasDesiredItem = true;
				break;
			}
		}

		if (hasDesiredItem) {
			OrdersHistoryManager.getInstance().setSelectedItem(desiredItem);
			BundlesSimpleHistoryActivity.launchFrom(this, true, null);
		}
	}

	/**
	 * Same search as openHistoryItem, but it only sets the selected item and launches no screen.
	 */
	public final void removeHistoryItem(final List<OrdersHistoryItem> items, final long orderId) {
		if (items == null || items.isEmpty()) {
			return;
		}

		OrdersHistoryItem desiredItem = null;
		boolean hasDesiredItem = false;

		for (OrdersHistoryItem item : items) {
			if (item != null && item.getOrderId() == orderId) {
				desiredItem = item;
				hasDesiredItem = true;
				break;
			}
		}

		if (hasDesiredItem) {
			OrdersHistoryManager.getInstance().setSelectedItem(desiredItem);
		}
	}

	public void loadOrderHistory(final long orderId) {
		OrdersHistoryManager.getInstance().setCrewList(null);
		// Errors go to handleLoadError. A successful load with no entry for orderId opens nothing.
		loadDisposable = OrdersHistoryManager.getInstance().loadHistory(0, 0, true, null, null)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(items -> openHistoryForOrder(orderId, (List<OrdersHistoryItem>) items),
						error -> handleLoadError((Throwable) error));
	}

	public void restoreClientFromRequest() {
		// The "client_id" value must be numeric text above zero. Non-numeric text is logged, zero
		// or a negative number is ignored, and an id with no known client changes nothing. Payment
		// options, cards and the payment gate are refreshed only after a client was found and
		// saved.
		if (PushMessageHandler.getInstance().isFamilyAccessOpened() && PushMessageHandler.getInstance().getData() != null) {
			String clientId = (String) PushMessageHandler.getInstance().getData().get("client_id");
			if (clientId != null && !clientId.isEmpty()) {
				try {
					int cliId = Integer.parseInt(clientId);
					if (cliId > 0) {
						ClientInfo newClientInfo = ClientInfoManager.getInstance().findClientById(cliId);
						if (newClientInfo != null) {
							ClientInfoManager.getInstance().saveSelectedClient(newClientInfo);
							PaymentManager.getInstance().reInitOptions();
							PaymentManager.getInstance().refreshCards();
							ClientInfoManager.getInstance().updatePaymentGate();
						}
					}
				} catch (NumberFormatException e) {
					ErrorLogger.getInstance().log(e);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Disposing stops a pending load from opening the history screen after the activity is
		// destroyed.
		if (loadDisposable != null) {
			loadDisposable.dispose();
			loadDisposable = null;
		}
		super.onDestroy();
	}
}
