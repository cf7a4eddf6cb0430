/*
 * Carries only the URL string from the renewal reply.
 */
package com.project.xenotictracker.model;

/** Reply of deviceRenew: the payment page to open. */
public class BuyModel {

    private String url;

    public String getUrl() { return url; }
}
