/*
 * Answers whether a payment method may be used, or whether the current order's payment is settled.
 * It combines the options from PaymentManager, the confirmation flags in PaymentSettings and the
 * order state from OrderFacade. Each check reads these sources afresh and keeps no state.
 */
package evveto;

import app.order.OrderFacade;

import app.payment.PaymentManager;

import app.payment3.PaymentSettings;

import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;

/**
 * Общий класс проверки возможности использования определённого метода оплаты
 */

public abstract class PaymentAvailability {
	public static boolean isCardAndBonusPaymentAllowed() {
			return PaymentManager.getInstance().getPaymentOptions().useCard()
				&& !PaymentSettings.isCardConfirmationRequired()
				&& PaymentManager.getInstance().getPaymentOptions().useBonus()
				&& PaymentManager.getInstance().getPaymentOptions().useBonusForTripWholeAmount();
	}

	public static boolean isCardPaymentAllowed() {
		return PaymentManager.getInstance().getPaymentOptions().useCard()
				&& !PaymentSettings.isCardConfirmationRequired()
				&& !PaymentManager.getInstance().getPaymentOptions().autoPaymentStateIsEmpty();
	}

	public static boolean isCashPaymentAllowed() {
		// Cash or cashless payment is offered only when bonus payment is not allowed.
		return !isBonusPaymentAllowed() && (PaymentManager.getInstance().getPaymentOptions().useCash()
				|| PaymentManager.getInstance().getPaymentOptions().useCashless());
	}

	public static boolean isSberPayAllowed() {
		return PaymentManager.getInstance().getPaymentOptions().useSberPay()
				&& !PaymentSettings.isSberPayConfirmationRequired()
				&& !PaymentManager.getInstance().getPaymentOptions().autoPaymentStateIsEmpty();
	}

	public static boolean isOrderPaymentSettled() {
		CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
		if(order == null) {
			return false;
		}

		// Settled means state pay_type_defined or finished, or calc_completed while PaymentManager
		// allows card payment; any other state gives false.
		return "pay_type_defined".equals(order.getState())
				|| "finished".equals(order.getState())
				|| isOrderCalculationCompleted();
	}

	public static boolean isOrderCalculationCompleted() {
		CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

		return order != null
				&& "calc_completed".equals(order.getState())
				&& PaymentManager.getInstance().isCardPaymentAllowed();
	}

	public static boolean isBonusPaymentAllowed() {
		// The fully qualified name calls the same-named class in app.payment3, not this one.
		return PaymentManager.getInstance().getPaymentOptions().useBonus() && app.payment3.PaymentAvailability.isBonusPaymentAvailable();
	}
}
