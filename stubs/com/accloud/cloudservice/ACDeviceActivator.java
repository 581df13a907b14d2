// Stand-in for the cloud SDK (com.accloud.*), not the real service: see com.accloud.service.ACCloud.
package com.accloud.cloudservice;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.accloud.service.ACCloud;
import com.accloud.service.ACDeviceBind;
import com.accloud.service.ACException;

/**
 * Pairing: hands the Wi-Fi to a robot that waits to pair. A waiting robot is found after
 * FIND_MS (or the timeout, if shorter); with none, error 1999 comes when the timeout ends.
 */
public class ACDeviceActivator {
    static final int FIND_MS = 1000;

    private final ACCloud cloud;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    ACDeviceActivator(ACCloud cloud) {
        this.cloud = cloud;
    }

    /** The phone's current Wi-Fi name without quotes, or "" when there is none. */
    public String getSSID() {
        WifiManager wifi = (WifiManager) cloud.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || "<unknown ssid>".equals(ssid)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public void startAbleLink(String ssid, String password, final int timeoutMs, final PayloadCallback<ACDeviceBind> cb) {
        stopAbleLink();
        final int findMs = Math.max(0, Math.min(FIND_MS, timeoutMs));
        pending = new Runnable() {
            @Override
            public void run() {
                ACCloud.Robot robot = cloud.findWaitingRobot();
                if (robot != null) {
                    pending = null;
                    cb.success(new ACDeviceBind(robot.physicalId, robot.subDomainId));
                } else {
                    pending = new Runnable() {
                        @Override
                        public void run() {
                            pending = null;
                            cb.error(new ACException(ACException.TIMEOUT, "no robot found within " + timeoutMs + " ms"));
                        }
                    };
                    handler.postDelayed(pending, Math.max(0, timeoutMs - findMs));
                }
            }
        };
        handler.postDelayed(pending, findMs);
    }

    public boolean isAbleLink() {
        return pending != null;
    }

    /** Ends a running pairing; its callback is not called. */
    public void stopAbleLink() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
