/*
 * Holds a field for nothing in the login reply except userInfo.lang, so everything else in that
 * JSON is skipped.
 */
package com.project.xenotictracker.model;

/** Second reading of the login reply, for the user's language. */
public class LoginLanguageModel {

    private UserInfo userInfo;

    public UserInfo getUserInfo() { return userInfo; }

    public static class UserInfo {

        private String lang;

        public String getLang() { return lang; }
    }
}
