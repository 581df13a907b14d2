// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

import android.text.TextUtils;

import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The signed-in user's robots, sharing, and messages to the robots. Robots are found by their
 * physical id or device id; the subdomain argument is not checked.
 */
public class ACBindMgr {
    private final ACCloud c;

    ACBindMgr(ACCloud c) {
        this.c = c;
    }

    public void listDevicesWithStatus(PayloadCallback<List<ACUserDevice>> cb) {
        c.call(cb, () -> {
            ACCloud.Account a = c.requireLogin();
            List<ACUserDevice> list = new ArrayList<>();
            for (ACCloud.Robot r : c.robots) {
                if (r.users.contains(a.userId)) {
                    list.add(c.userDevice(r));
                }
            }
            return list;
        });
    }

    /** Makes the signed-in user the owner of a robot that has none. */
    public void bindDevice(String subdomain, final String physicalId, final String name, PayloadCallback<ACUserDevice> cb) {
        c.call(cb, () -> {
            ACCloud.Account a = c.requireLogin();
            ACCloud.Robot r = robot(physicalId);
            if (r.owner != 0 && r.owner != a.userId) {
                throw new ACException(ACException.DEVICE_ALREADY_BOUND, "robot " + physicalId + " has an owner");
            }
            r.owner = a.userId;
            if (!r.users.contains(a.userId)) {
                r.users.add(a.userId);
            }
            if (!TextUtils.isEmpty(name)) {
                r.name = name;
            }
            r.waiting = false;
            r.online = true;
            return c.userDevice(r);
        });
    }

    /** true when the robot has an owner. */
    public void isDeviceBound(final String physicalId, PayloadCallback<Boolean> cb) {
        c.call(cb, () -> robot(physicalId).owner != 0);
    }

    /** The owner unbinds every user of the robot; anyone else only unbinds himself. */
    public void unbindDevice(String subdomain, final long deviceId, VoidCallback cb) {
        c.call(cb, () -> {
            ACCloud.Robot r = c.boundRobot(c.robot(deviceId), String.valueOf(deviceId));
            if (r.owner == c.current.userId) {
                r.users.clear();
                r.owner = 0;
            } else {
                r.users.remove(c.current.userId);
            }
            return null;
        });
    }

    /** Only the owner may rename. */
    public void changeName(String subdomain, final long deviceId, final String name, VoidCallback cb) {
        c.call(cb, () -> {
            ACCloud.Robot r = owned(deviceId);
            if (TextUtils.isEmpty(name)) {
                throw new ACException(ACException.INVALID_PARAM, "empty name");
            }
            r.name = name;
            return null;
        });
    }

    /** A fresh share code for the owner's robot, valid for the given seconds; older ones end. */
    public void refreshShareCode(final long deviceId, final int seconds, PayloadCallback<String> cb) {
        c.call(cb, () -> {
            owned(deviceId);
            for (Iterator<ACCloud.ShareCode> it = c.shareCodes.values().iterator(); it.hasNext(); ) {
                if (it.next().deviceId == deviceId) {
                    it.remove();
                }
            }
            String code = String.format(Locale.US, "%08X", c.random.nextInt());
            c.shareCodes.put(code, new ACCloud.ShareCode(deviceId, ACCloud.now() + seconds * 1000L));
            return code;
        });
    }

    /** Binds the signed-in user (not as owner) to the robot of a valid share code. */
    public void bindDeviceWithShareCode(final String code, PayloadCallback<ACUserDevice> cb) {
        c.call(cb, () -> {
            ACCloud.Account a = c.requireLogin();
            ACCloud.ShareCode share = code == null ? null : c.shareCodes.get(code.trim());
            if (share == null || share.expiresAt <= ACCloud.now()) {
                throw new ACException(ACException.SHARE_CODE_INVALID, "unknown or expired share code");
            }
            ACCloud.Robot r = c.robot(share.deviceId);
            if (!r.users.contains(a.userId)) {
                r.users.add(a.userId);
            }
            return c.userDevice(r);
        });
    }

    /** The robot answers from its state; an offline robot answers with error 3807. */
    public void sendToDeviceWithOption(String subdomain, final String physicalId, final ACDeviceMsg msg, int option,
                                       PayloadCallback<ACDeviceMsg> cb) {
        c.call(cb, () -> {
            ACCloud.Robot r = c.boundRobot(c.robot(physicalId), physicalId);
            if (!r.online) {
                throw new ACException(ACException.DEVICE_OFFLINE, "robot " + physicalId + " is offline");
            }
            return r.answer(msg);
        });
    }

    private ACCloud.Robot robot(String physicalId) throws ACException {
        c.requireLogin();
        ACCloud.Robot r = c.robot(physicalId);
        if (r == null) {
            throw new ACException(ACException.DEVICE_NOT_FOUND, "no robot " + physicalId);
        }
        return r;
    }

    private ACCloud.Robot owned(long deviceId) throws ACException {
        ACCloud.Robot r = c.boundRobot(c.robot(deviceId), String.valueOf(deviceId));
        if (r.owner != c.current.userId) {
            throw new ACException(ACException.NO_PERMISSION, "only the owner may do this");
        }
        return r;
    }
}
