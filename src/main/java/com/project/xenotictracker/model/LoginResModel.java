/*
 * Read-only login reply. playBackMonthCount and playBackMaxWeek are Integer wrappers, so they are
 * null when the reply omits them and must be checked before unboxing.
 */
package com.project.xenotictracker.model;

/** Reply of login: the user, the token and the replay limits. */
public class LoginResModel {

    private UserInfoModel userInfo;
    private String token;
    private Integer playBackMonthCount;
    private Integer playBackMaxWeek;

    public UserInfoModel getUserInfo() { return userInfo; }

    public String getToken() { return token; }

    public Integer getPlayBackMonthCount() { return playBackMonthCount; }

    public Integer getPlayBackMaxWeek() { return playBackMaxWeek; }
}
