// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

/** One robot of the signed-in user, a copy made by listDevicesWithStatus / bindDevice. */
public class ACUserDevice {
    public long deviceId;
    public String physicalDeviceId;
    public String subDomain;
    private final String name;
    private final long owner;
    private int status;

    ACUserDevice(long deviceId, String physicalDeviceId, String subDomain, String name, long owner, int status) {
        this.deviceId = deviceId;
        this.physicalDeviceId = physicalDeviceId;
        this.subDomain = subDomain;
        this.name = name;
        this.owner = owner;
        this.status = status;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getName() {
        return name;
    }

    /** The owner's user id. */
    public long getOwner() {
        return owner;
    }

    /** 1 online, 0 offline. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
