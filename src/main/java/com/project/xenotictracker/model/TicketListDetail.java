/*
 * Holds one ticket message as Gson parses it from JSON, with ORMLite field annotations for a table
 * of such messages. Unlike Ticket, it keeps the JSON id in a field named id and types replyId and
 * ticketId as strings. It also carries isRead, isDelete and isEdit flags and a statusId. Instances
 * are built either through the no-argument constructor followed by setters, or all at once through
 * the full constructor.
 */
package com.project.xenotictracker.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class TicketListDetail implements Serializable {

    /**
     * Timestamps are kept as the raw strings from JSON; nothing in this class parses them.
     */
    @SerializedName("created_at")
    @DatabaseField(columnName = "created_at")
    private String created_at;
    @SerializedName("id")
    @DatabaseField(columnName = "id")
    private Integer id;
    @SerializedName("replyFromAdmin")
    @DatabaseField(columnName = "replyFromAdmin")
    private Integer replyFromAdmin;
    @SerializedName("isDelete")
    @DatabaseField(columnName = "isDelete")
    private Integer isDelete;
    /**
     * Declared as a String, unlike the Integer isDelete and isRead flags, so any check on it must
     * compare strings.
     */
    @SerializedName("isEdit")
    @DatabaseField(columnName = "isEdit")
    private String isEdit;
    @SerializedName("isRead")
    @DatabaseField(columnName = "isRead")
    private Integer isRead;
    @SerializedName("isSupport")
    @DatabaseField(columnName = "isSupport")
    private Integer isSupport;
    @SerializedName("message")
    @DatabaseField(columnName = "message")
    private String message;
    @SerializedName("priority")
    @DatabaseField(columnName = "priority")
    private String priority;
    @SerializedName("receipt")
    @DatabaseField(columnName = "receipt")
    private Integer receipt;
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer idTable;
    /**
     * A String here, whereas Ticket stores replyId as an Integer, so comparing the two needs a
     * conversion.
     */
    @SerializedName("replyId")
    @DatabaseField(columnName = "replyId")
    private String replyId;

    @SerializedName("sender")
    @DatabaseField(columnName = "sender")
    private Integer sender;

    @SerializedName("statusId")
    @DatabaseField(columnName = "statusId")
    private Integer statusId;
    @SerializedName("subject")
    @DatabaseField(columnName = "subject")
    private String subject;

    /**
     * Also a String; nothing in this class links it to another record.
     */
    @SerializedName("ticketId")
    @DatabaseField(columnName = "ticketId")
    private String ticketId;

    @SerializedName("updated_at")
    @DatabaseField(columnName = "updated_at")
    private String updated_at;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows, and Gson uses it when
     * present before setting the fields.
     */
    public TicketListDetail() {
    }


    public static void insert(Context context, List<TicketListDetail> newList) {

    }

    public static void clear(Context context) {

    }

    public static List<TicketListDetail> getAll(Context context) {
        return null;
    }

    public static int insert(Context context, TicketListDetail ticketListDetail) {
        return -1;
    }

    /**
     * Getter and setter names keep the underscore of the JSON keys created_at and updated_at.
     */
    public String getCreated_at() {
        return created_at;
    }

    public Integer getId() {
        return id;
    }

    public Integer getIsDelete() {
        return isDelete;
    }

    public String getIsEdit() {
        return isEdit;
    }

    public Integer getIsRead() {
        return isRead;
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

    public Integer getReceipt() {
        return receipt;
    }

    public Integer getReplyFromAdmin() {
        return replyFromAdmin;
    }

    /**
     * Hands back the JSON value unchanged as a string; callers that need a number must parse it.
     */
    public String getReplyId() {
        return replyId;
    }

    public Integer getSender() {
        return sender;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public String getSubject() {
        return subject;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setIsDelete(Integer isDelete) {
        this.isDelete = isDelete;
    }

    public void setIsEdit(String isEdit) {
        this.isEdit = isEdit;
    }

    public void setIsRead(Integer isRead) {
        this.isRead = isRead;
    }

    public void setIsSupport(Integer isSupport) {
        this.isSupport = isSupport;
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

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public void setSender(Integer sender) {
        this.sender = sender;
    }

    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Prints idTable first, which neither constructor sets.
     */
    @Override
    public String toString() {
        return "TicketListDetail{" +
                "idTable=" + idTable +
                ", id=" + id +
                ", ticketId='" + ticketId + '\'' +
                ", replyId='" + replyId + '\'' +
                ", sender=" + sender +
                ", receipt=" + receipt +
                ", isSupport=" + isSupport +
                ", statusId=" + statusId +
                ", subject='" + subject + '\'' +
                ", message='" + message + '\'' +
                ", priority='" + priority + '\'' +
                ", replyFromAdmin=" + replyFromAdmin +
                ", isDelete=" + isDelete +
                ", isEdit='" + isEdit + '\'' +
                ", isRead=" + isRead +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                '}';
    }

    /**
     * Assigns every JSON-mapped field from the arguments, but in an order different from the field
     * declarations. For example, ticketId and replyId are the 2nd and 3rd arguments, and because
     * both are Strings, swapping them still compiles. idTable is not a parameter and stays null.
     */
    public TicketListDetail(Integer id, String ticketId, String replyId, Integer sender, Integer receipt, Integer isSupport, Integer statusId, String subject, String message, String priority, Integer replyFromAdmin, Integer isDelete, String isEdit, Integer isRead, String created_at, String updated_at) {

        this.id = id;
        this.ticketId = ticketId;
        this.replyId = replyId;
        this.sender = sender;
        this.receipt = receipt;
        this.isSupport = isSupport;
        this.statusId = statusId;
        this.subject = subject;
        this.message = message;
        this.priority = priority;
        this.replyFromAdmin = replyFromAdmin;
        this.isDelete = isDelete;
        this.isEdit = isEdit;
        this.isRead = isRead;
        this.created_at = created_at;
        this.updated_at = updated_at;
    }
}
