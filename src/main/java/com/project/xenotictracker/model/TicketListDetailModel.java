/*
 * Wraps one list of TicketListDetail entries behind a getter; the list is null if it was never
 * set.
 */
package com.project.xenotictracker.model;

import java.util.List;

/** Reply of getTicketDetail: a ticket and its replies. */
public class TicketListDetailModel {

    private List<TicketListDetail> tickets;

    public List<TicketListDetail> getTickets() { return tickets; }
}
