/*
 * Wraps one TicketListDetail entry behind a getter; it is null if never set.
 */
package com.project.xenotictracker.model;

/** Reply of newTicket and replyTicket: the stored message. */
public class TicketResponseModel {

    private TicketListDetail ticket;

    public TicketListDetail getTicket() { return ticket; }
}
