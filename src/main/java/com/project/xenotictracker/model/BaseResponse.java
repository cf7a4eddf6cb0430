/*
 * Holds the single message text of a command reply.
 */
package com.project.xenotictracker.model;

/** Reply of a device command: the text to show. */
public class BaseResponse {

    private String message;

    public String getMessage() { return message; }
}
