package r8;

/** Offline notice. */
public class OfflineEvent {
}
