/*
 * Holds the tapped item as a Serializable, ready to become an Intent extra.
 */
package events;

import java.io.Serializable;

/** A tapped ticket, to be opened. */
public class TicketEvent {

    public final Serializable item;

    public TicketEvent(Serializable item) {
        this.item = item;
    }
}
