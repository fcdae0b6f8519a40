/*
 * Keeps the current user's cancel fee and cancel reasons, and decides whether the current regular
 * order or JaldaTo order may be cancelled. Callers share one object from getInstance.
 * requestCancelFee and requestCancelReasons return lazy Rx sources, whose blocking
 * CancelReasonsLoader calls run only on subscription; their map steps write results into the
 * cached fields that getCachedValue and getCancelReasons read. reset drops both caches. The two
 * cancel checks combine cancelingState with the prior-order state of the order they read.
 */
package app.canceling;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.order_canceling_provider.internal.CancelReasonsLoader;
import com.zenrenix.obsavan.provider.order_canceling_provider.internal.CancelReasonsSettings;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;

import config.AuthManager;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.util.List;

import app.order.OrderFacade;

import jaldato.JaldaToRepository;

import app.vtm.selection.VtmCityManager;

public class CancelingRepository {
    @Nullable
    public static volatile CancelingRepository instance;

    /**
     * -1 means no fee has been fetched yet. Both getCachedValue and storeCachedValue clamp to 0,
     * so only this raw field can tell unknown apart from zero.
     */
    public double cachedValue = -1d;
    public final CancelReasonsSettings cancelingState = new CancelReasonsSettings();
    @Nullable
    public List cachedReasons;

    public static Double fetchCancelFee(String phone, String orderId, String vtmKey) throws IOException {
        return CancelReasonsLoader.loadCancelOrderPenaltySum(phone, orderId, vtmKey);
    }

    public static List fetchCancelReasons(String phone) throws IOException {
        return CancelReasonsLoader.loadCancelReasons(phone);
    }

    @NonNull
    public static CancelingRepository getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating a repository. The field is volatile so the
        // finished object is visible to other threads.
        if (instance == null) {
            synchronized (CancelingRepository.class) {
                if (instance == null) {
                    instance = new CancelingRepository();
                }
            }
        }
        return instance;
    }

    public void reset() {
        this.cachedReasons = null;
        this.cachedValue = -1;
    }

    /**
     * A negative value, such as the -1 left by reset, reads as 0.
     */
    public double getCachedValue() {
        return Math.max(cachedValue, 0);
    }

    @Nullable
    public List getCancelReasons() {
        return cachedReasons;
    }

    public boolean isCancelAllowed() {
        return cancelingState.isCancelReasonsRequired();
    }

    /**
     * Only the cached copy is clamped; the value passed downstream is unchanged. For example, -5.0
     * stores 0 but still emits -5.0 to subscribers.
     */
    public final Double storeCachedValue(Double result) {
        this.cachedValue = Math.max(result, 0);
        return result;
    }

    public final List storeCancelReasons(List reasons) {
        this.cachedReasons = reasons;
        return reasons;
    }

    /**
     * Phone, order id and VTM key are read when this method is called, not on subscription. A
     * later subscription still uses these values even if the login or city has changed since.
     */
    public Single requestCancelFee(long orderId) {
        String phone = AuthManager.getInstance().getStoredPhone();
        String id = String.valueOf(orderId);
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> fetchCancelFee(phone, id, vtmKey)).map(this::storeCachedValue);
    }

    public Completable requestCancelReasons() {
        // An empty cached list counts as missing, so an earlier empty response triggers a new
        // fetch on the next call.
        if (cachedReasons == null || cachedReasons.isEmpty()) {
            String phone = AuthManager.getInstance().getStoredPhone();
            return Single.fromCallable(() -> fetchCancelReasons(phone)).map(this::storeCancelReasons)
                .ignoreElement();
        } else {
            return Completable.complete();
        }
    }

    public boolean canCancelJaldaTo() {
        JaldaToOrder2 order = JaldaToRepository.getInstance().getCurrentOrder();
        if (order == null) return false;

        // Cancelling needs the use-reasons flag, and either a non-prior order or a prior order
        // whose prior time has come. For example, flag on, prior order, time not reached gives
        // false.
        boolean isCancelEnabled = cancelingState.isUseCancelReasons();
        return isCancelEnabled && !order.isPrior() || isCancelEnabled && order.isPrior() && order.isPriorTimeReached();

    }

    public boolean canCancelOrder() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null) return false;

        // Same rule as canCancelJaldaTo, except a prior order qualifies only once it has been
        // converted to a current one.
        boolean isCancelEnabled = cancelingState.isUseCancelReasons();
        return isCancelEnabled && !order.isPrior() || isCancelEnabled && order.isPrior() && order.isPriorOrderConvertedToCurrent();

    }
}
