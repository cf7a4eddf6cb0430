/*
 * Maps one tracked device row to a local database table through ORMLite annotations, and supplies
 * static helpers that insert, update, query and delete those rows. Every helper resolves a
 * Context, falling back to App.getAppContext() when given null, builds a new DatabaseHelper and
 * runs one DAO operation. Rows are found by pkId, not by the generated idTable, except where the
 * batch insert matches existing rows by id. Failures are printed and swallowed, so callers get -1,
 * null, an empty list or no change instead of an exception. The connection flag, the selection
 * flag and the location columns are each changed in place by dedicated update helpers.
 */
package com.project.xenotictracker.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;
import com.project.xenotictracker.App;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import database.DatabaseHelper;

/**
 * Serializable, so whole instances can be passed where Java serialization is used; the static
 * helpers keep no state between calls.
 */
public class DeviceInformation implements Serializable {

    /**
     * Left null until DAO create runs, which writes the database-generated key back into this
     * field; insert then returns it.
     */
    @DatabaseField(columnName = "id",generatedId = true)
    private Integer idTable;
    /**
     * Key that every update, lookup and delete helper matches on. The mapping sets no unique
     * constraint, so an update reaches every row with that value and a single-row lookup returns
     * only the first match.
     */
    @DatabaseField(columnName = "pkId")
    private Integer pkId;
    @DatabaseField(columnName = "userId")
    private Integer userId;
    @DatabaseField(columnName = "deviceName")
    private String deviceName;
    @DatabaseField(columnName = "deviceModel")
    private String deviceModel;
    @DatabaseField(columnName = "deviceType")
    private String deviceType;
    @DatabaseField(columnName = "deviceImei")
    private String deviceImei;
    @DatabaseField(columnName = "devicePhone")
    private String devicePhone;
    @DatabaseField(columnName = "carPelak")
    private String carPelak;
    @DatabaseField(columnName = "carOwner")
    private String carOwner;
    @DatabaseField(columnName = "carOwnerPhone")
    private String carOwnerPhone;
    @DatabaseField(columnName = "carOwnerCellPhone")
    private String carOwnerCellPhone;
    @DatabaseField(columnName = "color")
    private String color;
    @DatabaseField(columnName = "expireDate")
    private String expireDate;
    @DatabaseField(columnName = "deviceIp")
    private String deviceIp;
    @DatabaseField(columnName = "devicePort")
    private String devicePort;
    /**
     * Stored as an integer; getAllOnlineDevice asks for 1 and getAllOfflineDevice for 0, so a row
     * holding null or any other value shows up in neither list.
     */
    @DatabaseField(columnName = "isConnected")
    private Integer isConnected;
    /**
     * Changed only together with lat and lng, through updateLocationId, so the three columns
     * describe the same fix.
     */
    @DatabaseField(columnName = "locationId")
    private Integer locationId;
    @DatabaseField(columnName = "lat")
    private String lat;
    @DatabaseField(columnName = "lng")
    private String lng;
    /**
     * Starts false so that new or constructed rows are never counted by the selected-device
     * queries until updateSelected marks them.
     */
    @DatabaseField(columnName = "isSelected")
    private Boolean isSelected = false;
    /**
     * Boxed with no default, so it stays null unless set by the constructor, the setter or a
     * stored row.
     */
    @DatabaseField(columnName = "isExpire")
    private Boolean isExpire;
    @DatabaseField(columnName = "speed")
    private String speed;
    @DatabaseField(columnName = "dateUpdate")
    private String dateUpdate;
    @DatabaseField(columnName = "gps")
    private String gps;
    @DatabaseField(columnName = "acc")
    private String acc;

    @DatabaseField(columnName = "timeOffline")
    private String timeOffline;

    /**
     * Primitive, so it defaults to false and is never null, unlike the boxed flags above.
     */
    @DatabaseField(columnName = "inFreeSupport")
    private boolean inFreeSupport;


    @DatabaseField(columnName = "modelName")
    private String modelName;


    /**
     * Primitive int, so a row built without an alarm reads back as 0.
     */
    @DatabaseField(columnName = "lastAlarmId")
    private int lastAlarmId;

    @DatabaseField(columnName = "hasDev")
    private String hasDev;


    /**
     * ORMLite builds query results through this no-argument constructor and then fills the
     * annotated fields.
     */
    public DeviceInformation() {
    }

    /**
     * Leaves idTable null so create will assign it, leaves isSelected false and lastAlarmId at 0;
     * every other mapped field comes from the arguments.
     */
    public DeviceInformation(
            Integer pkId, Integer userId, String deviceName,
            String deviceModel, String deviceType, String deviceImei,
            String devicePhone, String carPelak, String carOwner,
            String carOwnerPhone, String carOwnerCellPhone, String color, String expireDate,
            String deviceIp, String devicePort, Integer isConnected, Integer locationId,
            String lat, String lng, Boolean isExpire, String speed, String dateUpdate,
            String gps, String acc, String timeOffline, boolean inFreeSupport,
            String modelName, String hasDev)
    {
        this.pkId = pkId;
        this.userId = userId;
        this.deviceName = deviceName;
        this.deviceModel = deviceModel;
        this.deviceType = deviceType;
        this.deviceImei = deviceImei;
        this.devicePhone = devicePhone;
        this.carPelak = carPelak;
        this.carOwner = carOwner;
        this.carOwnerPhone = carOwnerPhone;
        this.carOwnerCellPhone = carOwnerCellPhone;
        this.color = color;
        this.expireDate = expireDate;
        this.deviceIp = deviceIp;
        this.devicePort = devicePort;
        this.isConnected = isConnected;
        this.locationId = locationId;
        this.lat = lat;
        this.lng = lng;
        this.isExpire = isExpire;
        this.speed = speed;
        this.dateUpdate = dateUpdate;
        this.gps = gps;
        this.acc = acc;
        this.timeOffline = timeOffline;
        this.inFreeSupport = inFreeSupport;
        this.modelName = modelName;
        this.hasDev = hasDev;


    }

    public static int insert(Context context,DeviceInformation deviceInformation){

        // A null context falls back to the application context, so the helper can run where no
        // Activity is at hand.
        Context c = context != null ? context : App.getAppContext();
        DatabaseHelper db = new DatabaseHelper(c);
        try {
            // create issues the INSERT and, on success, stores the generated key in
            // deviceInformation.idTable.
            db.getDeviceInformationDao().create(deviceInformation);

            // Example: on an empty table the first insert usually returns 1, the key just written
            // into idTable.
            return deviceInformation.idTable; // Id inserted successfully

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when create throws; a successful insert always returns from inside the try.
        return -1; // Error inserting

    }



    public static void insert(Context context,
                              List<DeviceInformation> list){

        Context c = context != null ? context : App.getAppContext();
        DatabaseHelper db = new DatabaseHelper(c);
        try {

            Dao<DeviceInformation,Integer> dao = db.getDeviceInformationDao();

            // callBatchTasks hands the loop to the DAO so all creates run as one batch; an
            // exception thrown inside stops the remaining items and is caught below.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (DeviceInformation item : list)
                    {
                        // createIfNotExists matches on the generated id, not pkId. An item whose
                        // idTable is null is always inserted, so two items with the same pkId both
                        // become rows.
                        dao.createIfNotExists(item);
                    }
                    return null;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets only the connection flag, which decides whether the device appears in the online or the
     * offline list.
     */
    public static void updateStatus(Context context,int isConnected,int pkId){

        Context c = context != null ? context : App.getAppContext();

        DatabaseHelper db = new DatabaseHelper(c);

        try {
            UpdateBuilder<DeviceInformation, Integer> updateBuilder = db.getDeviceInformationDao().updateBuilder();

            // Matching no row is not an error; the UPDATE simply changes zero rows.
            updateBuilder.where().eq("pkId", pkId);
            updateBuilder.updateColumnValue("isConnected", isConnected);

            // The count of changed rows returned by update() is discarded, so callers cannot tell
            // whether any row matched.
            updateBuilder.update();
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the flag that getAllSelectedDevice and getSelectedDevice filter on; setSelected alone
     * changes only the in-memory object.
     */
    public static void updateSelected(Context context,Boolean isSelected,int pkId){

        Context c = context != null ? context : App.getAppContext();

        DatabaseHelper db = new DatabaseHelper(c);

        try {
            UpdateBuilder<DeviceInformation, Integer> updateBuilder = db.getDeviceInformationDao().updateBuilder();

            updateBuilder.where().eq("pkId", pkId);
            updateBuilder.updateColumnValue("isSelected", isSelected);

            updateBuilder.update();
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes alarmId into the lastAlarmId column of every row matching pkId.
     */
    public static void updateAlarmId(Context context,String alarmId,int pkId){

        Context c = context != null ? context : App.getAppContext();

        DatabaseHelper db = new DatabaseHelper(c);

        try {
            UpdateBuilder<DeviceInformation, Integer> updateBuilder = db.getDeviceInformationDao().updateBuilder();

            updateBuilder.where().eq("pkId", pkId);
            updateBuilder.updateColumnValue("lastAlarmId", alarmId);

            updateBuilder.update();
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateLocationId(Context context,int locationId,int pkId,String lat,String lng){
        Context c = context != null ? context : App.getAppContext();

        DatabaseHelper db = new DatabaseHelper(c);

        try {
            UpdateBuilder<DeviceInformation, Integer> updateBuilder = db.getDeviceInformationDao().updateBuilder();

            // The three updateColumnValue calls go out as one UPDATE statement, so locationId, lat
            // and lng change together for the matching rows.
            updateBuilder.where().eq("pkId", pkId);
            updateBuilder.updateColumnValue("locationId", locationId);
            updateBuilder.updateColumnValue("lat", lat);
            updateBuilder.updateColumnValue("lng", lng);



            updateBuilder.update();
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Overwrites only the eight user-editable columns listed below; deviceImei, deviceModel, the
     * connection and selection flags and the location columns keep their stored values.
     */
    public static void updateDevice(Context context,
                                    int pkId,
                                    String deviceName,
                                    String deviceType,
                                    String devicePhone,
                                    String color,
                                    String carPelak,
                                    String carOwner,
                                    String carOwnerPhone,
                                    String carOwnerCellPhone){

        Context c = context != null ? context : App.getAppContext();
        DatabaseHelper db = new DatabaseHelper(c);
        try {
            UpdateBuilder<DeviceInformation, Integer> updateBuilder = db.getDeviceInformationDao().updateBuilder();

            updateBuilder.where().eq("pkId", pkId);
            updateBuilder.updateColumnValue("deviceName",deviceName);
            updateBuilder.updateColumnValue("deviceType",deviceType);
            updateBuilder.updateColumnValue("devicePhone",devicePhone);
            updateBuilder.updateColumnValue("color",color);
            updateBuilder.updateColumnValue("carPelak",carPelak);
            updateBuilder.updateColumnValue("carOwner",carOwner);
            updateBuilder.updateColumnValue("carOwnerPhone",carOwnerPhone);
            updateBuilder.updateColumnValue("carOwnerCellPhone",carOwnerCellPhone);
            updateBuilder.update();
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Starts from an empty list so that a failed query returns an empty list rather than null.
     */
    public static List<DeviceInformation> getAll(Context context){
        Context c = context != null ? context : App.getAppContext();

        List<DeviceInformation> list = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(c);

        try {
            // queryForAll replaces the pre-made list with the DAO result, containing every row in
            // table order.
            list = db.getDeviceInformationDao().queryForAll();

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }


    /**
     * Looks up by pkId, not by idTable. Example: with no row for pkId 42 the query returns an
     * empty list, list.get(0) throws IndexOutOfBoundsException, and the catch turns that into a
     * null return.
     */
    public static DeviceInformation getDeviceWithId(Context context, Integer deviceId) {

        Context c = context != null ? context : App.getAppContext();

        List<DeviceInformation> list = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(c);
        try {
            QueryBuilder<DeviceInformation, Integer> queryBuilder = db.getDeviceInformationDao().queryBuilder();
            queryBuilder.where().eq("pkId", deviceId);

            list = queryBuilder.query();

            db.close();

            return list.get(0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Matches the deviceImei column against the given number, as text like the column, so a
     * fifteen-digit IMEI and its leading zeros are kept. Returns the first match, or null when none
     * is found or the query fails.
     */
    public static DeviceInformation getDeviceWithSerialNumber(Context context, String serialNumber) {

        Context c = context != null ? context : App.getAppContext();

        List<DeviceInformation> list = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(c);
        try {
            QueryBuilder<DeviceInformation, Integer> queryBuilder = db.getDeviceInformationDao().queryBuilder();
            queryBuilder.where().eq("deviceImei", serialNumber);

            list = queryBuilder.query();

            db.close();

            // An empty result throws here and falls through to the null return below.
            return list.get(0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns rows whose isConnected is exactly 1, or an empty list on failure.
     */
    public static List<DeviceInformation> getAllOnlineDevice(Context context){

        Context c = context != null ? context : App.getAppContext();
        List<DeviceInformation> list = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(c);
        try {
            list = db.getDeviceInformationDao().queryForEq("isConnected",1);

            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns rows whose isConnected is exactly 0, or an empty list on failure.
     */
    public static List<DeviceInformation> getAllOfflineDevice(Context context){
        Context c = context != null ? context : App.getAppContext();
        List<DeviceInformation> list = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(c);

        try {
            list = db.getDeviceInformationDao().queryForEq("isConnected",0);

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Returns every row whose isSelected column holds true; rows never passed to updateSelected
     * keep the false default and are left out.
     */
    public static List<DeviceInformation> getAllSelectedDevice(Context context){
        Context c = context != null ? context : App.getAppContext();
        List<DeviceInformation> list = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(c);

        try {
            list = db.getDeviceInformationDao().queryForEq("isSelected",true);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns the row only when it both matches pkId and is selected. Example: pkId 7 exists with
     * isSelected false, so the query is empty, get(0) throws, and the result is null.
     */
    public static DeviceInformation getSelectedDevice(Context context,Integer pkId){
        Context c = context != null ? context : App.getAppContext();
        List<DeviceInformation> list = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(c);

        try {
            QueryBuilder<DeviceInformation, Integer> queryBuilder = db.getDeviceInformationDao().queryBuilder();

            queryBuilder.where().eq("isSelected", true).and().eq("pkId",pkId);

            list = queryBuilder.query();

            db.close();

            return list.get(0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Deletes every row but keeps the table and its schema.
     */
    public static void clear(Context context){
        Context c = context != null ? context : App.getAppContext();
        DatabaseHelper db = new DatabaseHelper(c);
        try {
            // Only SQLException is caught here; other exceptions reach the caller.
            TableUtils.clearTable(db.getDeviceInformationDao().getConnectionSource(), DeviceInformation.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Deletes every row whose pkId matches; a pkId with no rows deletes nothing and raises no
     * error.
     */
    public static void clearWithPk(Context context,Integer pkId){
        Context c = context != null ? context : App.getAppContext();
        DatabaseHelper db = new DatabaseHelper(c);

        try {
            DeleteBuilder<DeviceInformation, Integer> deleteBuilder = db.getDeviceInformationDao().deleteBuilder();
            deleteBuilder.where().eq("pkId",pkId);
            deleteBuilder.delete();

            db.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }




    public String getAcc() {
        return acc;
    }

    public String getCarOwner() {
        return carOwner;
    }

    public String getCarOwnerCellPhone() {
        return carOwnerCellPhone;
    }

    public String getCarOwnerPhone() {
        return carOwnerPhone;
    }

    public String getCarPelak() {
        return carPelak;
    }

    public String getColor() {
        return color;
    }

    public String getDateUpdate() {
        return dateUpdate;
    }

    public String getDeviceImei() {
        return deviceImei;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDevicePhone() {
        return devicePhone;
    }

    public String getDevicePort() {
        return devicePort;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Can return null, because isExpire has no default.
     */
    public Boolean getExpire() {
        return isExpire;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getGps() {
        return gps;
    }

    /**
     * Null until the object has been inserted or loaded from the database.
     */
    public Integer getIdTable() {
        return idTable;
    }

    public boolean getInFreeSupport() {
        return inFreeSupport;
    }

    public Integer getIsConnected() {
        return isConnected;
    }

    public int getLastAlarmId() {
        return lastAlarmId;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * Unboxes the Integer field, so calling this on an object whose pkId is null throws
     * NullPointerException.
     */
    public int getPkId() {
        return pkId;
    }

    /**
     * Reflects the in-memory value, which can differ from the stored row after setSelected or
     * updateSelected.
     */
    public Boolean getSelected() {
        return isSelected;
    }

    public String getSpeed() {
        return speed;
    }

    public String getTimeOffline() {
        return timeOffline;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setAcc(String acc) {
        this.acc = acc;
    }

    public void setCarOwner(String carOwner) {
        this.carOwner = carOwner;
    }

    public void setCarOwnerCellPhone(String carOwnerCellPhone) {
        this.carOwnerCellPhone = carOwnerCellPhone;
    }

    public void setCarOwnerPhone(String carOwnerPhone) {
        this.carOwnerPhone = carOwnerPhone;
    }

    public void setCarPelak(String carPelak) {
        this.carPelak = carPelak;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDateUpdate(String dateUpdate) {
        this.dateUpdate = dateUpdate;
    }

    public void setDeviceImei(String deviceImei) {
        this.deviceImei = deviceImei;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDevicePhone(String devicePhone) {
        this.devicePhone = devicePhone;
    }

    public void setDevicePort(String devicePort) {
        this.devicePort = devicePort;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Changes only this object; the stored row changes only when it is written back through the
     * DAO.
     */
    public void setExpire(Boolean expire) {
        isExpire = expire;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public void setGps(String gps) {
        this.gps = gps;
    }

    /**
     * Overwriting the generated key makes later id-based DAO calls, such as createIfNotExists,
     * address a different row.
     */
    public void setIdTable(Integer idTable) {
        this.idTable = idTable;
    }

    public void setInFreeSupport(boolean inFreeSupport) {
        this.inFreeSupport = inFreeSupport;
    }

    public void setIsConnected(Integer isConnected) {
        this.isConnected = isConnected;
    }

    public void setLastAlarmId(int lastAlarmId) {
        this.lastAlarmId = lastAlarmId;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setLocationId(Integer locationId) {
        this.locationId = locationId;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setPkId(Integer pkId) {
        this.pkId = pkId;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setTimeOffline(String timeOffline) {
        this.timeOffline = timeOffline;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getHasDev() {
        return hasDev;
    }

    public void setHasDev(String hasDev) {
        this.hasDev = hasDev;
    }

    /**
     * Lists every mapped field, with string fields quoted and boxed nulls printed as null.
     */
    @Override
    public String toString() {
        return "DeviceInformation{" +
                "idTable=" + idTable +
                ", pkId=" + pkId +
                ", userId=" + userId +
                ", deviceName='" + deviceName + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", deviceImei='" + deviceImei + '\'' +
                ", devicePhone='" + devicePhone + '\'' +
                ", carPelak='" + carPelak + '\'' +
                ", carOwner='" + carOwner + '\'' +
                ", carOwnerPhone='" + carOwnerPhone + '\'' +
                ", carOwnerCellPhone='" + carOwnerCellPhone + '\'' +
                ", color='" + color + '\'' +
                ", expireDate='" + expireDate + '\'' +
                ", deviceIp='" + deviceIp + '\'' +
                ", devicePort='" + devicePort + '\'' +
                ", isConnected=" + isConnected +
                ", locationId=" + locationId +
                ", lastAlarmId=" + lastAlarmId +
                ", lat='" + lat + '\'' +
                ", lng='" + lng + '\'' +
                ", isSelected=" + isSelected +
                ", isExpire=" + isExpire +
                ", timeOffline='" + timeOffline + '\'' +
                ", dateUpdate='" + dateUpdate + '\'' +
                ", gps='" + gps + '\'' +
                ", speed='" + speed + '\'' +
                ", acc='" + acc + '\'' +
                ", inFreeSupport=" + inFreeSupport +
                ", hasDev='" + hasDev + '\'' +
                ", modelName='" + modelName + '\'' +
                '}';
    }
}
