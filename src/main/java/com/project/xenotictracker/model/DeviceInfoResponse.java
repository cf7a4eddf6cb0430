/*
 * Read-only holder of every device attribute the server sends, plus the newest track point in
 * lastLocation. It has no setters or constructor, so its fields are filled only by reflection, as
 * a JSON parser does.
 */
package com.project.xenotictracker.model;

/** A device as the server sends it (userDevices, userAddDevice), with its last track point. */
public class DeviceInfoResponse {

    private Integer id;
    private Integer userId;
    private String deviceName;
    private String deviceModel;
    private String deviceType;
    private String deviceImei;
    private String devicePhone;
    private String carPelak;
    private String carOwner;
    private String carOwnerPhone;
    private String carOwnerCellPhone;
    private String color;
    private String expireDate;
    private String deviceIp;
    private String devicePort;
    private String staticTime;
    private String modelName;
    private String hasDev;
    /**
     * Integer and Boolean wrappers stay null when a reply leaves them out. inFreeSupport is a
     * primitive and falls back to false instead.
     */
    private Integer isConnected;
    private Boolean expire;
    private boolean inFreeSupport;
    /**
     * The id of this point is where a polling cursor for the device can start.
     */
    private LastLocation lastLocation;

    public Integer getId() { return id; }

    public Integer getUserId() { return userId; }

    public String getDeviceName() { return deviceName; }

    public String getDeviceModel() { return deviceModel; }

    public String getDeviceType() { return deviceType; }

    public String getDeviceImei() { return deviceImei; }

    public String getDevicePhone() { return devicePhone; }

    public String getCarPelak() { return carPelak; }

    public String getCarOwner() { return carOwner; }

    public String getCarOwnerPhone() { return carOwnerPhone; }

    public String getCarOwnerCellPhone() { return carOwnerCellPhone; }

    public String getColor() { return color; }

    public String getExpireDate() { return expireDate; }

    public String getDeviceIp() { return deviceIp; }

    public String getDevicePort() { return devicePort; }

    public String getStaticTime() { return staticTime; }

    public String getModelName() { return modelName; }

    public String getHasDev() { return hasDev; }

    public Integer getIsConnected() { return isConnected; }

    public Boolean getExpire() { return expire; }

    public boolean getInFreeSupport() { return inFreeSupport; }

    public LastLocation getLastLocation() { return lastLocation; }
}
