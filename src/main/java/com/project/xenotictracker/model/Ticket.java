/*
 * Maps a support ticket or reply, as Gson parses it from JSON, onto an ORMLite table and provides
 * static helpers that read and write that table. Each helper opens its own DatabaseHelper from the
 * given context, or from App.getAppContext() when the context is null, and runs one DAO operation.
 * On failure a helper returns an empty list or -1, or returns nothing. Two ids coexist: pkId holds
 * the JSON "id" and is what deletes, updates and the duplicate check match on, while idTable is
 * the row key that ORMLite generates locally. getListChat returns rows with a null replyId, and
 * getListOfTicketWithId selects rows by a given replyId value.
 */
package com.project.xenotictracker.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;
import com.project.xenotictracker.App;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import database.DatabaseHelper;

public class Ticket implements Serializable {

    @SerializedName("created_at")
    @DatabaseField(columnName = "created_at")
    private String createdAt;

    /**
     * The JSON "id" lands here, not in idTable, and is stored under column pkId because column
     * "id" belongs to the generated key.
     */
    @SerializedName("id")
    @DatabaseField(columnName = "pkId")
    private Integer pkId;

    @SerializedName("replyId")
    @DatabaseField(columnName = "replyId")
    private Integer replyId;

    @SerializedName("sender")
    @DatabaseField(columnName = "sender")
    private Integer sender;

    @SerializedName("receipt")
    @DatabaseField(columnName = "receipt")
    private Integer receipt;

    @SerializedName("subject")
    @DatabaseField(columnName = "subject")
    private String subject;


    @SerializedName("message")
    @DatabaseField(columnName = "message")
    private String message;


    @SerializedName("priority")
    @DatabaseField(columnName = "priority")
    private String priority;

    @SerializedName("updated_at")
    @DatabaseField(columnName = "updated_at")
    private String updatedAt;


    @SerializedName("isSupport")
    @DatabaseField(columnName = "isSupport")
    private Integer isSupport;

    @SerializedName("replyFromAdmin")
    private Integer replyFromAdmin;

    // Getter Methods

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns the JSON id pkId, not the local idTable row key.
     */
    public Integer getId() {
        return pkId;
    }

    public Integer getIsSupport() {
        return isSupport;
    }

    public String getMessage() {
        return message;
    }

    public String getPriority() {
        return priority;
    }

    /**
     * Local auto-increment key in column "id"; ORMLite fills it in on create, and the
     * single-ticket insert returns it.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer idTable;

    public Integer getReceipt() {
        return receipt;
    }

    public Integer getReplyFromAdmin() {
        return replyFromAdmin;
    }

    public Integer getReplyId() {
        return replyId;
    }

    public Integer getSender() {
        return sender;
    }

    public String getSubject() {
        return subject;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    // Setter Methods

    public void setCreatedAt(String created_at) {
        this.createdAt = created_at;
    }

    public void setId(Integer id) {
        this.pkId = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setReceipt(Integer receipt) {
        this.receipt = receipt;
    }

    public void setReplyFromAdmin(Integer replyFromAdmin) {
        this.replyFromAdmin = replyFromAdmin;
    }

    public void setReplyId(Integer replyId) {
        this.replyId = replyId;
    }

    public void setSender(Integer sender) {
        this.sender = sender;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setUpdatedAt(String updated_at) {
        this.updatedAt = updated_at;
    }


    /**
     * Stores one ticket without any duplicate check and returns the generated idTable, or -1 if
     * create throws. The Integer is unboxed inside the try, so a null key would also reach the
     * catch and yield -1. The helper is closed in every case.
     */
    public static int insert(Context context, Ticket ticket) {
        if (context == null)
            context = App.getAppContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.getTicketDao().create(ticket);
            return ticket.idTable;
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Writes all given tickets inside one callBatchTasks call, skipping any whose pkId already has
     * a row. Exceptions are printed, not rethrown, and the caller is not told how many rows were
     * added.
     */
    public static void insert(Context context, List<Ticket> tickets) {
        if (context == null)
            context = App.getAppContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            Dao<Ticket, Integer> dao = dbHelper.getTicketDao();
            dao.callBatchTasks(() -> {
                for (Ticket ticket : tickets) {
                    // Existence is checked by the server id pkId, so a ticket synced again is not
                    // stored twice.
                    if (dao.queryForEq("pkId", new SelectArg(ticket.pkId)).isEmpty())
                        dao.create(ticket);
                }
                // callBatchTasks takes a Callable, so the lambda must return a value even though
                // nothing uses it.
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row whose pkId equals id, which is the JSON id and not idTable. An
     * SQLException is dropped silently.
     */
    public static void clearWithPk(Context context, Integer id) {
        if (context == null)
            context = App.getAppContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {

            DeleteBuilder<Ticket, Integer> deleteBuilder = dbHelper.getTicketDao().deleteBuilder();

            deleteBuilder.where().eq("pkId", id);

            deleteBuilder.delete();
        } catch (SQLException e) {
        }
    }

    /**
     * clearTable removes every row but keeps the table's schema. Any exception is ignored.
     */
    public static void clear(Context context) {
        if (context == null)
            context = App.getAppContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            TableUtils.clearTable(dbHelper.getTicketDao().getConnectionSource(), Ticket.class);
        } catch (Exception e) {

        }
    }

    public static List<Ticket> getAll(Context context) {
        if (context == null)
            context = App.getAppContext();
        // Starts as an empty list, so a failed query still returns a non-null, empty result.
        List<Ticket> tickets = new ArrayList<>();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            tickets = dbHelper.getTicketDao().queryForAll();
            dbHelper.close();

        } catch (Exception e) {

        }
        return tickets;
    }


    /**
     * Matches on pkId, so id is the JSON id, and every row sharing it gets the new created_at
     * string. updated_at is left as it was, and failures are ignored.
     */
    public static void updateDateRow(Context context, int id, String newDate) {
        if (context == null)
            context = App.getAppContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);

        try {
            // Create an UpdateBuilder for the Ticket class
            UpdateBuilder<Ticket, Integer> updateBuilder = dbHelper.getTicketDao().updateBuilder();

            // Specify the condition for updating the row (WHERE clause)
            updateBuilder.where().eq("pkId", id);

            // Specify the new value for the column you want to update (SET clause)
            updateBuilder.updateColumnValue("created_at", newDate);

            // Execute the update statement
            updateBuilder.update();

        } catch (Exception e) {

        }
    }


    /**
     * Returns only the rows whose replyId is null, or an empty list if the query fails.
     */
    public static List<Ticket> getListChat(Context context) {
        if (context == null)
            context = App.getAppContext();
        List<Ticket> tickets = new ArrayList<>();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            tickets = dbHelper.getTicketDao().queryBuilder().where().isNull("replyId").query();
            dbHelper.close();

        } catch (Exception e) {

        }
        return tickets;
    }


    /**
     * Returns the rows whose replyId equals ticketId, or an empty list if the query fails.
     */
    public static List<Ticket> getListOfTicketWithId(Context context, Integer ticketId) {
        if (context == null)
            context = App.getAppContext();
        List<Ticket> tickets = new ArrayList<>();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            tickets = dbHelper.getTicketDao().queryForEq("replyId", ticketId);
            dbHelper.close();

        } catch (Exception e) {

        }
        return tickets;
    }


    /**
     * Lists both ids and replyFromAdmin, even though replyFromAdmin is never stored.
     */
    @Override
    public String toString() {
        return "Ticket{" +
                "idTable=" + idTable +
                ", pkId=" + pkId +
                ", replyId=" + replyId +
                ", sender=" + sender +
                ", receipt=" + receipt +
                ", replyFromAdmin=" + replyFromAdmin +
                ", subject='" + subject + '\'' +
                ", message='" + message + '\'' +
                ", priority='" + priority + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", isSupport=" + isSupport +
                '}';
    }
}
