// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

import com.accloud.cloudservice.VoidCallback;

/**
 * Pushes of a robot's state: after subscribeProperty, every change of that robot is sent as JSON
 * (work_pattern, vacuum_cleaning, battery_level, error_info) to the registered receivers.
 */
public class ACDeviceDataMgr {
    private final ACCloud c;

    ACDeviceDataMgr(ACCloud c) {
        this.c = c;
    }

    public interface PropertyReceiver {
        void onPropertyReceive(String physicalId, long time, String json);
    }

    public void subscribeProperty(String subdomain, final long deviceId, VoidCallback cb) {
        c.call(cb, () -> {
            c.boundRobot(c.robot(deviceId), String.valueOf(deviceId));
            c.subscribed.add(deviceId);
            return null;
        });
    }

    public void registerPropertyReceiver(PropertyReceiver receiver) {
        synchronized (c) {
            if (receiver != null && !c.receivers.contains(receiver)) {
                c.receivers.add(receiver);
            }
        }
    }

    public void unregisterPropertyReceiver(PropertyReceiver receiver) {
        synchronized (c) {
            c.receivers.remove(receiver);
        }
    }

    public void unSubscribeAllProperty() {
        synchronized (c) {
            c.subscribed.clear();
        }
    }
}
