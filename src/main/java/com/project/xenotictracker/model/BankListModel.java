/*
 * Holds only the bank id, from which the name resource is found.
 */
package com.project.xenotictracker.model;

/** A bank of the getRenewsBank reply; its name is the string resource b_<id>. */
public class BankListModel {

    private Integer id;

    public Integer getId() { return id; }
}
