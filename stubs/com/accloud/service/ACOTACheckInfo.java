// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

/** Which robot a firmware check is for. */
public class ACOTACheckInfo {
    final long deviceId;
    final int type;

    public ACOTACheckInfo(long deviceId, int type) {
        this.deviceId = deviceId;
        this.type = type;
    }
}
