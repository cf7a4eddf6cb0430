package r8;

/** The back key was pressed. */
public class BackPressEvent {
}
