package paymentgate;

import com.zenrenix.obsavan.api.payment.PaymentGateService;
import id.PaymentApi;

/** Sets the PaymentApi fields that app.di3.AppComponent injects. */
public abstract class PaymentApiInjector {
    public static void injectService(PaymentApi target, PaymentGateService value) {
        target.service = value;
    }
}
