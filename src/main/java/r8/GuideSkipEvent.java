package r8;

/** Skips the startup guide. */
public class GuideSkipEvent {
}
