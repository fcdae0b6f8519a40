package emitter;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Holds the last value emitted and hands it, then each later one, to its observers.
 */
public final class ValueEmitter extends Observable<Object> {
    private final BehaviorSubject<Object> subject = BehaviorSubject.create();

    public static ValueEmitter create() {
        return new ValueEmitter();
    }

    public void emit(Object value) {
        subject.onNext(value);
    }

    @Override
    protected void subscribeActual(Observer<? super Object> observer) {
        subject.subscribe(observer);
    }
}
