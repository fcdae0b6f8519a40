package interactor;

import java.io.IOException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import retrofit2.Response;

/**
 * Whether the server can be reached, as the requests find it: any reply means connected, a
 * request that fails on the network means disconnected. Screens observe the changes.
 */
public class Interactor {
    private static Interactor instance;

    private final BehaviorSubject<Boolean> connectivity = BehaviorSubject.createDefault(true);

    public static synchronized Interactor getInstance() {
        if (instance == null) {
            instance = new Interactor();
        }
        return instance;
    }

    /** The changes from now on (not the state at subscription, which is no change). */
    public Observable<Boolean> observeConnectivity() {
        return connectivity.skip(1);
    }

    public boolean isConnected() {
        return Boolean.TRUE.equals(connectivity.getValue());
    }

    /** A reply arrived, whatever its status: the server is reachable. */
    public void onResponse(Response<?> response) {
        setConnected(true);
    }

    public void onError(Throwable error) {
        if (error instanceof IOException) {
            setConnected(false);
        }
    }

    public void onRequestSucceeded() {
        setConnected(true);
    }

    public void refresh() {
        setConnected(true);
    }

    private void setConnected(boolean connected) {
        if (!Boolean.valueOf(connected).equals(connectivity.getValue())) {
            connectivity.onNext(connected);
        }
    }
}
