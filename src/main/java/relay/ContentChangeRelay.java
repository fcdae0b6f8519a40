package relay;

import org.reactivestreams.Subscriber;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.processors.PublishProcessor;

/**
 * Hot stream of content changes: each value passed to emit or accept goes to the current
 * subscribers, and nothing is replayed to later ones.
 */
public final class ContentChangeRelay extends Flowable<Object> {
    private final PublishProcessor<Object> processor = PublishProcessor.create();

    public static ContentChangeRelay create() {
        return new ContentChangeRelay();
    }

    public void emit(Object value) {
        processor.onNext(value);
    }

    public void accept(Object value) {
        emit(value);
    }

    @Override
    protected void subscribeActual(Subscriber<? super Object> subscriber) {
        processor.subscribe(subscriber);
    }
}
