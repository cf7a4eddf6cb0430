package events;

/** Posted before the add-ticket screen opens; SplashFragment then resets its guide flags. */
public class GuideEvent {
}
