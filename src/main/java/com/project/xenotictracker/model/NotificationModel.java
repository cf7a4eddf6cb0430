/*
 * The entity has only a generated id. clear() empties the whole table with TableUtils.clearTable
 * through the DAO's connection source and always closes the helper. Any failure is printed and
 * ignored, so the table may be left unchanged.
 */
package com.project.xenotictracker.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import database.DatabaseHelper;

/** The local notifications table, wiped when the user's data is cleared. */
@DatabaseTable(tableName = "notifications")
public class NotificationModel {

    @DatabaseField(generatedId = true)
    private Integer id;

    public static void clear(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        try {
            TableUtils.clearTable(db.getNotificationModelDao().getConnectionSource(), NotificationModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }
}
