// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

/** Result of a firmware check: the robot's version against the newest one. */
public class ACOTAUpgradeInfo {
    private final String currentVersion;
    private final String targetVersion;

    ACOTAUpgradeInfo(String currentVersion, String targetVersion) {
        this.currentVersion = currentVersion;
        this.targetVersion = targetVersion;
    }

    public boolean isUpdate() {
        return ACCloud.compareVersions(currentVersion, targetVersion) < 0;
    }

    public String getTargetVersion() {
        return targetVersion;
    }
}
