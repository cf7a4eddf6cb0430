/*
 * Mutable row object for a device list. The constructor copies every value in, and the setters let
 * polling overwrite the live fields (acc, update time, offline time, GPS and speed). Id, name,
 * colour, model, connect and the linked DeviceInformation have no setters and stay as built. The
 * constructor renames two parameters: pkId becomes deviceId and isConnected becomes connect.
 */
package com.project.xenotictracker.model;

/** One row of the routing screens' device list, built from a stored device and updated by polling. */
public class DeviceInfo {

    private int deviceId;
    private String deviceName;
    private String deviceAcc;
    private String dateUpdate;
    private String timeOffline;
    private String gps;
    private int speed;
    private String color;
    private String deviceModel;
    private Integer connect;
    private DeviceInformation deviceInformation;
    private String modelName;
    private String hasDev;

    public DeviceInfo(int pkId, String name, String acc, String dateUpdate, String timeOffline, String gps, int speed,
                      String color, String deviceModel, Integer isConnected, DeviceInformation device, String modelName, String hasDev) {
        this.deviceId = pkId;
        this.deviceName = name;
        this.deviceAcc = acc;
        this.dateUpdate = dateUpdate;
        this.timeOffline = timeOffline;
        this.gps = gps;
        this.speed = speed;
        this.color = color;
        this.deviceModel = deviceModel;
        this.connect = isConnected;
        // Only the reference is stored, so later changes to that DeviceInformation object show
        // through this row.
        this.deviceInformation = device;
        this.modelName = modelName;
        this.hasDev = hasDev;
    }

    public int getDeviceId() { return deviceId; }

    public String getDeviceName() { return deviceName; }

    public String getDeviceAcc() { return deviceAcc; }

    public void setDeviceAcc(String deviceAcc) { this.deviceAcc = deviceAcc; }

    public String getDateUpdate() { return dateUpdate; }

    public void setDateUpdate(String dateUpdate) { this.dateUpdate = dateUpdate; }

    public String getTimeOffline() { return timeOffline; }

    public void setTimeOffline(String timeOffline) { this.timeOffline = timeOffline; }

    public String getGps() { return gps; }

    public void setGps(String gps) { this.gps = gps; }

    public int getSpeed() { return speed; }

    public void setSpeed(int speed) { this.speed = speed; }

    public String getColor() { return color; }

    public String getDeviceModel() { return deviceModel; }

    public int getConnect() { return connect; }

    public DeviceInformation getDeviceInformation() { return deviceInformation; }

    public String getHasDev() { return hasDev; }
}
