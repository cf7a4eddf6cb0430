package bus;

import org.junit.Test;

import io.reactivex.observers.TestObserver;

public class RxBusTest {

    @Test
    public void publishedEventsReachSubscribers() {
        TestObserver<Integer> guide = RxBus.getInstance().toObservable().test();
        TestObserver<Object> sms = RxBus.getInstance().getStream().test();
        RxBus.getInstance().publish(4);
        RxBus.getInstance().publishSms("Your code: 123456");
        guide.assertValue(4);
        sms.assertValue("Your code: 123456");
    }
}
