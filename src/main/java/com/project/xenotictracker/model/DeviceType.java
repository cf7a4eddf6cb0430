/*
 * Plain holder pairing a device id with a type string and a connection flag; the values are set
 * once in the constructor and exposed only through getters.
 */
package com.project.xenotictracker.model;

public class DeviceType {

    private Integer id;

    private String type;

    private Integer isConnected;

    public DeviceType(Integer id, String type, Integer isConnected) {
        this.id = id;
        this.type = type;
        this.isConnected = isConnected;
    }

    public Integer getId() {
        return id;
    }

    public Integer getIsConnected() {
        return isConnected;
    }

    public String getType() {
        return type;
    }
}
