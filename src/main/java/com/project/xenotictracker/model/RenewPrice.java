/*
 * Read-only holder of one price entry. The id, type, time and payPrice fields are objects and can
 * be null, while tax is a primitive int that reads 0 when never set.
 */
package com.project.xenotictracker.model;

/** A renewal price of the getRenewPrices reply. */
public class RenewPrice {

    private Integer id;
    private String type;
    private String time;
    private Integer payPrice;
    private int tax;

    public Integer getId() { return id; }

    public String getType() { return type; }

    public String getTime() { return time; }

    public Integer getPayPrice() { return payPrice; }

    public int getTax() { return tax; }
}
