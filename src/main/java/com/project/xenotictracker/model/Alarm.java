/*
 * Alarm records come from JSON through Gson and are stored as rows through ORMLite. Each static
 * helper opens a new DatabaseHelper on the given context, or on the application context when the
 * given context is null, and runs one DAO operation. These helpers swallow failures, so a failed
 * read returns an empty list and a failed write does nothing. getAlarmMode turns the raw mode code
 * into a display label.
 */
package com.project.xenotictracker.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.project.xenotictracker.App;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import database.DatabaseHelper;

public class Alarm implements Serializable {

    /**
     * Reads the JSON "id" into the column "pkId". The column named "id" belongs to idTabel, so
     * "id" and "pkId" in queries refer to different values.
     */
    @SerializedName("id")
    @DatabaseField(columnName = "pkId")
    private String pkId;
    @Expose
    @DatabaseField(columnName = "deviceId")
    private Integer deviceId;
    @Expose
    @DatabaseField(columnName = "latitude")
    private String latitude;
    @Expose
    @DatabaseField(columnName = "longitude")
    private String longitude;
    @Expose
    @DatabaseField(columnName = "speed")
    private String speed;
    @Expose
    @DatabaseField(columnName = "gpsInformation")
    private String gpsInformation;
    @Expose
    @DatabaseField(columnName = "course")
    private String course;
    @Expose
    @DatabaseField(columnName = "mcc")
    private String mcc;
    @Expose
    @DatabaseField(columnName = "mnc")
    private String mnc;
    @Expose
    @DatabaseField(columnName = "lac")
    private String lac;
    @Expose
    @DatabaseField(columnName = "cellId")
    private String cellId;
    @Expose
    @DatabaseField(columnName = "terminalInformation")
    private String terminalInformation;
    @Expose
    @DatabaseField(columnName = "voltageLevel")
    private String voltageLevel;
    @Expose
    @DatabaseField(columnName = "gsmSignal")
    private String gsmSignal;
    @Expose
    @DatabaseField(columnName = "alarmMode")
    private String alarmMode;
    @Expose
    @DatabaseField(columnName = "language")
    private String language;
    @Expose
    @DatabaseField(columnName = "date")
    private String date;
    @Expose
    @DatabaseField(columnName = "serialNumber")
    private String serialNumber;
    @Expose
    @SerializedName("created_at")
    @DatabaseField(columnName = "created_at")
    private String createdAt;
    @Expose
    @SerializedName("updated_at")
    @DatabaseField(columnName = "updated_at")
    private String updatedAt;

    /**
     * Local primary key, assigned by the database on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int idTabel;

    /**
     * Empties the whole alarm table. Any error is ignored.
     */
    public static void clear(Context context) {
        if (context == null) {
            context = App.getAppContext();
        }
        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        try {
            TableUtils.clearTable(sqLiteHelper.getAlarmDao().getConnectionSource(), Alarm.class);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every row whose pkId equals pk. Nothing is deleted when no row matches, and errors
     * are ignored.
     */
    public static void clearWithPk(Context context, Integer pk) {
        if (context == null) {
            context = App.getAppContext();
        }
        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        try {
            DeleteBuilder deleteBuilder = sqLiteHelper.getAlarmDao().deleteBuilder();
            Where where = deleteBuilder.where();
            where.eq("pkId", pk);
            deleteBuilder.delete();
        } catch (SQLException e) {
        }
    }


    /**
     * Returns every stored alarm, or an empty list if the query fails.
     */
    public static List<Alarm> getAll(Context context) {
        if (context == null) {
            context = App.getAppContext();
        }
        List<Alarm> alarms = new ArrayList<>();
        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        try {
            alarms = sqLiteHelper.getAlarmDao().queryForAll();
            sqLiteHelper.close();
            return alarms;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alarms;
    }

    /**
     * Gets the device's alarms, reverses them, and splits them at index five. For example, with 8
     * rows, isLatest returns reversed positions 0–4 and otherwise positions 5–7. With 5 or fewer
     * rows, both modes return the whole list; with exactly 5, both return all 5. The returned
     * sublist is a view over the reversed list.
     */
    public static List<Alarm> getAllWithId(Context context, int deviceId, boolean isLatest) {
        if (context == null) {
            context = App.getAppContext();
        }
        List<Alarm> alarms = new ArrayList<>();
        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        try {
            Dao dao = sqLiteHelper.getAlarmDao();
            // queryForEq returns the matching rows for this device only; the list is reordered
            // afterwards.
            alarms = dao.queryForEq("deviceId", deviceId);
            dao.queryBuilder().orderBy("id", false);
            sqLiteHelper.close();
            // The reversal puts the list in the opposite of the order returned by queryForEq.
            Collections.reverse(alarms);
            if (isLatest) {
                if (alarms.size() >= 5) {
                    return alarms.subList(0, 5);
                } else
                    return alarms;

            } else {
                if (alarms.size() > 5) {
                    return alarms.subList(5, alarms.size());
                } else
                    return alarms;
            }

        } catch (Exception ignored) {

        }
        return alarms;
    }

    /**
     * The alarms of the device with that id. Any failure yields an empty list.
     */
    public static List<Alarm> getListOfAlarmWithId(Context context, Integer id) {
        if (context == null) {
            context = App.getAppContext();
        }
        List<Alarm> alarms = new ArrayList<>();

        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        try {
            // Unlike getAllWithId, this query does not reorder or trim the list.
            alarms = sqLiteHelper.getAlarmDao().queryForEq("deviceId", id);
            sqLiteHelper.close();
        } catch (Exception ignored) {

        }
        return alarms;
    }


    /**
     * Adds the given alarms in a single batch call. createIfNotExists checks existence by the
     * ORMLite id field, which is idTabel, not pkId. Failures are printed and not rethrown.
     */
    public static void insert(Context context, List<Alarm> alarms) {
        if (context == null) {
            context = App.getAppContext();
        }
        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        try {
            Dao dao = sqLiteHelper.getAlarmDao();

            dao.callBatchTasks(() -> {
                for (Alarm alarm : alarms) {
                    dao.createIfNotExists(alarm);
                }
                return null;
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets created_at to the given text on every row whose pkId equals id. When no row matches it
     * does nothing, and errors are ignored.
     */
    public static void updateDateRow(Context context, int id, String date) {
        if (context == null) {
            context = App.getAppContext();
        }
        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        try {
            UpdateBuilder updateBuilder = sqLiteHelper.getAlarmDao().updateBuilder();
            updateBuilder.where().eq("pkId", id);
            updateBuilder.updateColumnValue("created_at", date);
            updateBuilder.update();
        } catch (Exception ignored) {

        }
    }


    /**
     * Returns the label for the stored mode code, matched as exact strings. Most numeric codes are
     * accepted both with and without a leading zero ("05" and "5" give the same label). Letter
     * codes are accepted in both cases. A code with no case returns unchanged ("07" gives "07").
     * The context argument is not read.
     */
    public String getAlarmMode(Context context) {

        // A switch on a String throws NullPointerException when alarmMode is null.
        switch (alarmMode) {
            case "01":
            case "1":
                return "هشدار اضطراری";
            case "02":
            case "2":
                return "هشدار قطع برق";
            case "03":
            case "3":
                return "هشدار لرزش";
            case "05":
            case "5":
                return "هشدار خروج از محدوده";
            case "04":
            case "4":
                return "هشدار ورود به محدوده";
            case "09":
            case "9":
                return "هشدار جابجایی";
            case "10":
                return "اعلان تعویض سیمکارت";
            case "06":
            case "6":
                return "هشدار سرعت غیرمجاز";
            case "0":
            case "00":
                return "عادی";
            case "0A":
            case "A":
            case "0a":
            case "a":
                return "ورود به منطقه\u200cی هشدار GPS";
            case "0B":
            case "B":
            case "0b":
            case "b":
                return "خروج از منطقه\u200cی هشدار GPS";
            case "0C":
            case "C":
            case "0c":
            case "c":
                return "هشدار روشن شدن دستگاه";
            case "0D":
            case "D":
            case "0d":
            case "d":
                return "اولین اعلان تنظیم GPS";
            case "0E":
            case "E":
            case "0e":
            case "e":
                return "هشدار کمبود باتری";
            case "0F":
            case "F":
            case "0f":
            case "f":
                return "هشدار کمبود باتری پشتیبان";
            case "13":
                return "هشدار مجزا سازی دستگاه";
            case "19":
                return "هشدار ضعف باتری";
            case "11":
                return "هشدار خاموش شدن دستگاه";
            case "12":
                return "هشدار حالت هواپیما";
            case "14":
                return "هشدار باز بودن درب خودرو";
            case "3f":
            case "3F":
                return "دزدگیر غیرفعال شد";
            case "40":
                return "دزدگیر فعال شد";
            case "41":
                return "خودرو بی صدا شد";
            case "42":
                return "جستجو خودرو";
            case "43":
                return "درب صندوق باز است";
            case "fe":
            case "FE":
                return "هشدار روشن شدن ACC";
            case "FF":
            case "ff":
                return "هشدار خاموش شدن ACC";


        }

        // Fallback for codes that no case matches.
        return alarmMode;
    }


    /**
     * Returns the server id pkId, not the local row id idTabel.
     */
    public String getId() {
        return pkId;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getSpeed() {
        return speed;
    }

    public String getGpsInformation() {
        return gpsInformation;
    }

    public String getCourse() {
        return course;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public String getLac() {
        return lac;
    }

    public String getCellId() {
        return cellId;
    }

    public String getTerminalInformation() {
        return terminalInformation;
    }

    public String getVoltageLevel() {
        return voltageLevel;
    }

    public String getGsmSignal() {
        return gsmSignal;
    }


    public String getLanguage() {
        return language;
    }

    public String getDate() {
        return date;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }


    /**
     * Sets pkId, the field stored in the "pkId" column.
     */
    public void setId(String id) {
        this.pkId = id;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setGpsInformation(String gpsInformation) {
        this.gpsInformation = gpsInformation;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public void setLac(String lac) {
        this.lac = lac;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    public void setTerminalInformation(String terminalInformation) {
        this.terminalInformation = terminalInformation;
    }

    public void setVoltageLevel(String voltageLevel) {
        this.voltageLevel = voltageLevel;
    }

    public void setGsmSignal(String gsmSignal) {
        this.gsmSignal = gsmSignal;
    }

    public void setAlarmMode(String alarmMode) {
        this.alarmMode = alarmMode;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }


    /**
     * Prints both ids, idTabel and pkId, followed by every data field.
     */
    @Override
    public String toString() {
        return "Alarm{" +
                "idTabel=" + idTabel +
                ", pkId=" + pkId +
                ", deviceId=" + deviceId +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", speed='" + speed + '\'' +
                ", gpsInformation='" + gpsInformation + '\'' +
                ", course='" + course + '\'' +
                ", mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                ", lac='" + lac + '\'' +
                ", cellId='" + cellId + '\'' +
                ", terminalInformation='" + terminalInformation + '\'' +
                ", voltageLevel='" + voltageLevel + '\'' +
                ", gsmSignal='" + gsmSignal + '\'' +
                ", alarmMode='" + alarmMode + '\'' +
                ", language='" + language + '\'' +
                ", date='" + date + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }
}
