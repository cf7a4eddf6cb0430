/*
 * ORMLite entity for the local news table that also receives getNews JSON, with created_at mapped
 * to createdAt. getAll and insert each open their own DatabaseHelper and close it in finally. Both
 * print and swallow errors, so a failed read returns an empty list and a failed insert passes
 * silently.
 */
package com.project.xenotictracker.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseHelper;

/** A news item from /api/getNews, kept in the local table "news". */
@DatabaseTable(tableName = "news")
public class News {

    /**
     * A local key generated by the database, separate from newsId, so every insert adds a new row.
     */
    @DatabaseField(generatedId = true)
    private Integer idTable;
    @DatabaseField
    private int newsId;
    @DatabaseField
    private String subject;
    @DatabaseField
    private String newsText;
    @SerializedName("created_at")
    @DatabaseField
    private String createdAt;

    public int getNewsId() {
        return newsId;
    }

    public String getSubject() {
        return subject;
    }

    public String getNewsText() {
        return newsText;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public static List<News> getAll(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        try {
            return db.getNewsDao().queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            db.close();
        }
    }

    public static void insert(Context context, News news) {
        DatabaseHelper db = new DatabaseHelper(context);
        try {
            db.getNewsDao().create(news);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }
}
