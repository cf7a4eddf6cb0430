/*
 * Two marker events with no data; receivers act on the type alone.
 */
package r8;

/** Hides the main screen's guide text; ShowEvent shows it again. */
public class GuideHideEvent {

    public static class ShowEvent {
    }
}
