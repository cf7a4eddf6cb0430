package event;

/** Posted when the user's profile has been saved. */
public class ProfileChangedEvent {
}
