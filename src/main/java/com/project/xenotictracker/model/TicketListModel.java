/*
 * Wraps one list of Ticket entries behind a getter; the list stays null if it was never set.
 */
package com.project.xenotictracker.model;

import java.util.List;

/** Reply of getTicketList: the user's tickets and replies. */
public class TicketListModel {

    private List<Ticket> tickets;

    public List<Ticket> getTickets() { return tickets; }
}
