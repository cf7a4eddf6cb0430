/*
 * Process-wide singleton with three serialized PublishSubjects. Subscribers see only values
 * published after they subscribe, and serialization lets several threads call onNext without
 * interleaving.
 */
package bus;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** The app's own Rx bus: a guide stream (any emission shows that screen's guide), an unread stream and an SMS stream. */
public class RxBus {

    private static final RxBus instance = new RxBus();
    private final Subject<Object> guide = PublishSubject.create().toSerialized();
    private final Subject<Integer> unread = PublishSubject.<Integer>create().toSerialized();
    private final Subject<Object> sms = PublishSubject.create().toSerialized();

    public static RxBus getInstance() {
        return instance;
    }

    public void publishGuide(Object event) {
        guide.onNext(event);
    }

    /** Subscribers treat every value as an Integer. */
    @SuppressWarnings("unchecked")
    public Observable<Integer> observeGuide() {
        // The raw cast skips type checks, so any non-Integer published through publishGuide fails
        // with ClassCastException in a subscriber that reads it as Integer.
        return (Observable) guide;
    }

    public Observable<Integer> observeUnread() {
        return unread;
    }

    /** Message texts delivered by the SMS retriever. */
    public Observable<Object> observeSms() {
        return sms;
    }

    /**
     * Emits only to the sms stream's current subscribers; with none subscribed the message is
     * dropped.
     */
    public void publishSms(String message) {
        sms.onNext(message);
    }
}
