/*
 * Exposes its three fields through getters only, so instances are filled from the reply rather
 * than built in code. The two Integer limits are null when never set.
 */
package com.project.xenotictracker.model;

/** Reply of email/register: the token and the replay limits. */
public class RegisterWithEmailModel {

    private String token;
    private Integer playBackMonthCount;
    private Integer playBackMaxWeek;

    public String getToken() { return token; }

    public Integer getPlayBackMonthCount() { return playBackMonthCount; }

    public Integer getPlayBackMaxWeek() { return playBackMaxWeek; }
}
