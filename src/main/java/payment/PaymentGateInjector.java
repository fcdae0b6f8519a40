package payment;

import wp.z_2;

public abstract class PaymentGateInjector {
    /**
     * Writes the provider's public httpClient field directly; passing null makes
     * createPaymentGateService return null.
     */
    public static void injectHttpClient(PaymentGateProvider object, z_2.a_2 state) {
        object.httpClient = state;
    }
}
