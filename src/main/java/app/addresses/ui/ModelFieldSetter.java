/*
 * Assigns a NewAddressManager or a PaymentManager to the matching field of a given
 * NewAddressesListView; each static setter writes exactly one field.
 */
package app.addresses.ui;

import app.newaddresses.NewAddressManager;
import app.payment.PaymentManager;

public abstract class ModelFieldSetter {
    public static void setNewAddressManager(NewAddressesListView instance, NewAddressManager value) {
        instance.newAddressProvider = value;
    }

    public static void setPaymentManager(NewAddressesListView instance, PaymentManager value) {
        instance.paymentProvider = value;
    }
}
