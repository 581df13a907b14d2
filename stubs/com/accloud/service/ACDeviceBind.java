// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

/** The robot that pairing (ACDeviceActivator.startAbleLink) found. */
public class ACDeviceBind {
    private final String physicalDeviceId;
    private final long subDomainId;

    public ACDeviceBind(String physicalDeviceId, long subDomainId) {
        this.physicalDeviceId = physicalDeviceId;
        this.subDomainId = subDomainId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public long getSubDomainId() {
        return subDomainId;
    }
}
