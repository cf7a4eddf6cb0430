/*
 * Wraps the news array of the getNews reply.
 */
package com.project.xenotictracker.model;

import java.util.List;

/** Reply of getNews. */
public class NewsModel {

    private List<News> news;

    public List<News> getNews() { return news; }
}
