/*
 * Read-only holder of the update reply. Because status is a String, checks against it compare
 * text, and force is a boxed Boolean that stays null when unset.
 */
package com.project.xenotictracker.model;

/** Reply of update; status "100" means a newer version at url. */
public class UpdateModel {

    private String status;
    private String url;
    private String whatsNew;
    private Boolean force;

    public String getStatus() { return status; }

    public String getUrl() { return url; }

    public String getWhatsNew() { return whatsNew; }

    public Boolean getForce() { return force; }
}
