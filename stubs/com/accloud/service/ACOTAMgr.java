// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;

/** Firmware: the robot's version against the newest one in the seed. */
public class ACOTAMgr {
    private final ACCloud c;

    ACOTAMgr(ACCloud c) {
        this.c = c;
    }

    public void checkUpdate(String subdomain, final ACOTACheckInfo info, PayloadCallback<ACOTAUpgradeInfo> cb) {
        c.call(cb, () -> {
            ACCloud.Robot r = c.boundRobot(c.robot(info.deviceId), String.valueOf(info.deviceId));
            return new ACOTAUpgradeInfo(r.firmware, c.newestFirmware);
        });
    }

    /** Installs the newest version on the (online) robot at once. */
    public void confirmUpdate(String subdomain, final long deviceId, final String version, int type, VoidCallback cb) {
        c.call(cb, () -> {
            ACCloud.Robot r = c.boundRobot(c.robot(deviceId), String.valueOf(deviceId));
            if (!r.online) {
                throw new ACException(ACException.DEVICE_OFFLINE, "robot " + deviceId + " is offline");
            }
            if (version == null || !version.equals(c.newestFirmware)) {
                throw new ACException(ACException.INVALID_PARAM, "no firmware " + version);
            }
            r.firmware = version;
            return null;
        });
    }
}
