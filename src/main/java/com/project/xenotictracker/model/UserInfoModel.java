/*
 * Holds the user's profile from JSON and stores it in an ORMLite table through static helpers.
 * Each helper opens a DatabaseHelper and falls back to App.getAppContext() when the context is
 * null. The JSON "id" goes to pkId, while the row key idTable is generated locally. getId and
 * setId work on idTable, and getPkId and setPkId work on pkId. clear empties the table, insert
 * adds one row, and getAll returns every stored row.
 */
package com.project.xenotictracker.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.TableUtils;
import com.project.xenotictracker.App;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import database.DatabaseHelper;

public class UserInfoModel implements Serializable {

    @SerializedName("cellPhone")
    @DatabaseField(columnName = "cellPhone")
    private String cellPhone;

    @DatabaseField(columnName = "email")
    private String email;

    @SerializedName("firstName")
    @DatabaseField(columnName = "firstName")
    private String firstName;


    @DatabaseField(columnName = "id", generatedId = true)
    private Integer idTable;

    @SerializedName("lastName")
    @DatabaseField(columnName = "lastName")
    private String lastName;

    @SerializedName("id")
    @DatabaseField(columnName = "pkId")
    private Integer pkId;


    public String getCellPhone() {
        return cellPhone;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Returns the local idTable, not the JSON id, unlike Ticket.getId, which returns pkId.
     */
    public Integer getId() {
        return idTable;
    }

    public String getLastName() {
        return lastName;
    }

    public Integer getPkId() {
        return pkId;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setId(Integer id) {
        this.idTable = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPkId(Integer pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return "UserInfoModel{" +
                "idTable=" + idTable +
                ", pkId=" + pkId +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", cellPhone='" + cellPhone + '\'' +
                '}';
    }

    /**
     * Leaves idTable null so that ORMLite generates the key when the row is created.
     */
    public UserInfoModel(Integer pkId, String firstName, String lastName, String email, String cellPhone) {
        this.pkId = pkId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.cellPhone = cellPhone;
    }

    public UserInfoModel() {
    }

    /**
     * clearTable deletes all rows but keeps the table. An SQLException is printed, and the helper
     * is closed either way.
     */
    public static void clear(Context context) {
        if (context == null)
            context = App.getAppContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            TableUtils.clearTable(dbHelper.getUserInfoModelDao().getConnectionSource(), UserInfoModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
        }
    }

    public static List<UserInfoModel> getAll(Context context) {
        if (context == null)
            context = App.getAppContext();
        // Starts as an empty list, so a failed query returns an empty list rather than null.
        List<UserInfoModel> userModelList = new ArrayList<>();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            userModelList = dbHelper.getUserInfoModelDao().queryForAll();
            dbHelper.close();

        } catch (Exception e) {

        }
        return userModelList;
    }


    /**
     * createIfNotExists looks up the row by idTable and creates it when that id is null or absent.
     * After the five-argument constructor or Gson, idTable is null, so a second insert with the
     * same pkId stores a second row. Exceptions are printed, and the helper is closed in finally.
     */
    public static void insert(Context context, UserInfoModel userInfoModel) {
        if (context == null)
            context = App.getAppContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            Dao<UserInfoModel, Integer> dao = dbHelper.getUserInfoModelDao();
            dao.callBatchTasks(() -> {
                dao.createIfNotExists(userInfoModel);
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
        }
    }
}
