// Stand-in for the cloud SDK (com.accloud.*), not the real service.
// The real SDK and its servers are not available here, so this in-memory service plays the
// cloud and the robots. It is rebuilt from stubs/accloud-seed.json on every AC.init.
package com.accloud.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The in-memory cloud: accounts, the session, verify codes, robots, share codes, subscriptions
 * and feedback. Tests reach it through {@code AC.cloud()} and read or change a robot with
 * {@link #robot(String)}. All state is guarded by this object's lock.
 */
public class ACCloud {
    public static final String SEED = "accloud-seed.json";

    public final Context context;
    /** The newest firmware version, from the seed. */
    public String newestFirmware;
    public final List<Account> accounts = new ArrayList<>();
    public final List<Robot> robots = new ArrayList<>();
    public final List<ACFeedbackMgr.Feedback> feedback = new ArrayList<>();

    final Map<String, String> verifyCodes = new HashMap<>();
    final Map<String, ShareCode> shareCodes = new HashMap<>();
    final Set<Long> subscribed = new HashSet<>();
    final List<ACDeviceDataMgr.PropertyReceiver> receivers = new ArrayList<>();
    final Random random = new Random();
    Account current;
    long nextUserId = 1;

    public final ACAccountMgr accountMgr = new ACAccountMgr(this);
    public final ACBindMgr bindMgr = new ACBindMgr(this);
    public final ACDeviceDataMgr deviceDataMgr = new ACDeviceDataMgr(this);
    public final ACClassDataMgr classDataMgr = new ACClassDataMgr();
    public final ACOTAMgr otaMgr = new ACOTAMgr(this);
    public final ACFeedbackMgr feedbackMgr = new ACFeedbackMgr(this);

    public ACCloud(Context context) {
        this.context = context;
        Seed seed;
        InputStream in = ACCloud.class.getClassLoader().getResourceAsStream(SEED);
        if (in == null) {
            throw new IllegalStateException(SEED + " is not on the class path");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(reader, Seed.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read " + SEED, e);
        }
        newestFirmware = seed.newestFirmware;
        for (Account a : seed.accounts) {
            a.email = key(a.email);
            accounts.add(a);
            nextUserId = Math.max(nextUserId, a.userId + 1);
        }
        for (Robot r : seed.robots) {
            r.cloud = this;
            if (r.users == null) {
                r.users = new ArrayList<>();
            }
            if (r.history == null) {
                r.history = new ArrayList<>();
            }
            r.clocks = new byte[50];
            if (r.clockSlots != null) {
                for (int[] slot : r.clockSlots) {
                    for (int j = 0; j < 5; j++) {
                        r.clocks[(slot[0] - 1) * 5 + j] = (byte) slot[j];
                    }
                }
            }
            robots.add(r);
        }
    }

    /** Test hook: the robot with this physical id, or null. */
    public synchronized Robot robot(String physicalId) {
        for (Robot r : robots) {
            if (r.physicalId.equals(physicalId)) {
                return r;
            }
        }
        return null;
    }

    Robot robot(long deviceId) {
        for (Robot r : robots) {
            if (r.deviceId == deviceId) {
                return r;
            }
        }
        return null;
    }

    /** The first robot waiting to pair, now joined to the Wi-Fi (online), or null. */
    public synchronized Robot findWaitingRobot() {
        for (Robot r : robots) {
            if (r.waiting && r.owner == 0) {
                r.online = true;
                return r;
            }
        }
        return null;
    }

    static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    Account account(String email) {
        String k = key(email);
        for (Account a : accounts) {
            if (a.email.equals(k)) {
                return a;
            }
        }
        return null;
    }

    Account requireLogin() throws ACException {
        if (current == null) {
            throw new ACException(ACException.NO_LOGIN, "not signed in");
        }
        return current;
    }

    /** A robot bound to the signed-in user (owner or shared). */
    Robot boundRobot(Robot r, String id) throws ACException {
        Account a = requireLogin();
        if (r == null) {
            throw new ACException(ACException.DEVICE_NOT_FOUND, "no robot " + id);
        }
        if (!r.users.contains(a.userId)) {
            throw new ACException(ACException.DEVICE_NOT_BOUND, "robot " + id + " is not bound to this user");
        }
        return r;
    }

    /** Checks the last code sent to this email and uses it up. */
    void useVerifyCode(String email, String code) throws ACException {
        String sent = verifyCodes.get(key(email));
        if (sent == null || !sent.equals(code == null ? null : code.trim())) {
            throw new ACException(ACException.VERIFY_CODE_WRONG, "wrong verify code");
        }
        verifyCodes.remove(key(email));
    }

    ACUserDevice userDevice(Robot r) {
        return new ACUserDevice(r.deviceId, r.physicalId, r.subDomain, r.name, r.owner, r.online ? 1 : 0);
    }

    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    // ---- running a call: the work is done now, the callback comes later on the main thread ----

    interface Job<T> {
        T run() throws ACException;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    <T> void call(final PayloadCallback<T> cb, Job<T> job) {
        final T value;
        try {
            synchronized (this) {
                value = job.run();
            }
        } catch (final ACException e) {
            post(() -> cb.error(e));
            return;
        }
        post(() -> cb.success(value));
    }

    void call(final VoidCallback cb, Job<?> job) {
        try {
            synchronized (this) {
                job.run();
            }
        } catch (final ACException e) {
            post(() -> cb.error(e));
            return;
        }
        post(cb::success);
    }

    // ---- data ----

    static class Seed {
        String newestFirmware;
        List<Account> accounts;
        List<Robot> robots;
    }

    static class ShareCode {
        final long deviceId;
        final long expiresAt;

        ShareCode(long deviceId, long expiresAt) {
            this.deviceId = deviceId;
            this.expiresAt = expiresAt;
        }
    }

    public static class Account {
        public long userId;
        public String email;
        public String password;
        public String nickName;
        /** The stored avatar file, or null. */
        public transient java.io.File avatar;
    }

    /** A robot and its state. Change it through the setters so that a change is pushed. */
    public static class Robot {
        public long deviceId;
        public String physicalId;
        public String subDomain;
        public long subDomainId;
        public String name;
        /** The owner's user id, 0 when unbound. */
        public long owner;
        /** Every bound user (the owner and those it shared with). */
        public List<Long> users;
        public boolean online;
        /** Waiting to pair (found by startAbleLink). */
        public boolean waiting;
        public String firmware;
        /** 0 offline, 1 sleep, 2 standby, 3 random, 4 along wall, 5 spot, 6 plan, 8 recharge, 9 charging, 0x0A remote. */
        public int workStatus;
        /** 1 max suction, 0 normal. */
        public int suction;
        public int mopForce;
        public int roomMode;
        public int battery;
        public int errorCode;
        /** Side brush, roll brush, filter, rag, battery life, in %. */
        public int[] consumables;
        /** The 50-byte clock table: 10 slots of (number, on/off, week bits, hour, minute). */
        public transient byte[] clocks;
        /** Finished cleaning runs: {start unix seconds, minutes, area m²}. */
        public List<int[]> history;
        /** Last remote-control direction (1 forward, 2 back, 3 left, 4 right, 5 stop), 0 none. */
        public int direction;
        /** No-disturb bytes as sent with 0x4e: {voice, light}, 0 = on. */
        public byte[] noDisturb = {0, 0};
        /** The time last set with 0x4c. */
        public byte[] time;
        /** How often the robot was asked to make itself heard (0x46 {0x0B}). */
        public int findCount;

        int[][] clockSlots;
        transient long cleanStart;
        transient long cleanStartClock;
        transient ACCloud cloud;

        public void setOnline(boolean online) {
            synchronized (cloud) {
                this.online = online;
                push();
            }
        }

        public void setBattery(int battery) {
            synchronized (cloud) {
                this.battery = battery;
                push();
            }
        }

        public void setErrorCode(int errorCode) {
            synchronized (cloud) {
                this.errorCode = errorCode;
                push();
            }
        }

        public void setWaiting(boolean waiting) {
            synchronized (cloud) {
                this.waiting = waiting;
            }
        }

        /** A cleaning mode followed by standby or recharge ends a run and records it. */
        public void setWorkStatus(int status) {
            synchronized (cloud) {
                boolean wasCleaning = isCleaning(workStatus);
                if (!wasCleaning && isCleaning(status)) {
                    cleanStart = System.currentTimeMillis();
                    cleanStartClock = now();
                } else if (wasCleaning && (status == 2 || status == 8)) {
                    int minutes = (int) Math.max(0, (now() - cleanStartClock) / 60000);
                    // The robot covers about one square metre a minute.
                    history.add(new int[]{(int) (cleanStart / 1000), minutes, minutes});
                }
                workStatus = status;
                push();
            }
        }

        static boolean isCleaning(int status) {
            return status == 3 || status == 4 || status == 5 || status == 6;
        }

        String json() {
            return "{\"work_pattern\":" + (online ? workStatus : 0) + ",\"vacuum_cleaning\":" + suction
                    + ",\"battery_level\":" + battery + ",\"error_info\":" + errorCode + "}";
        }

        /** Sends the robot's state to the registered receivers when it is subscribed. */
        void push() {
            if (!cloud.subscribed.contains(deviceId)) {
                return;
            }
            final String json = json();
            final long time = System.currentTimeMillis();
            for (final ACDeviceDataMgr.PropertyReceiver r : new ArrayList<>(cloud.receivers)) {
                post(() -> r.onPropertyReceive(physicalId, time, json));
            }
        }

        /** The robot's answer to a message, from its state (see the protocol in shared/NOTES.md). */
        ACDeviceMsg answer(ACDeviceMsg msg) throws ACException {
            int code = msg.getCode();
            byte[] in = msg.getContent() == null ? new byte[0] : msg.getContent();
            byte[] out;
            switch (code) {
                case 0x41:
                    out = new byte[9];
                    out[0] = (byte) workStatus;
                    out[3] = (byte) suction;
                    out[5] = (byte) battery;
                    out[8] = (byte) errorCode;
                    break;
                case 0x42:
                    out = clocks.clone();
                    break;
                case 0x43:
                    out = new byte[4 + 8 * history.size()];
                    out[0] = (byte) (history.size() >> 8);
                    out[1] = (byte) history.size();
                    for (int i = 0; i < history.size(); i++) {
                        int[] run = history.get(i);
                        int off = 4 + 8 * i;
                        for (int b = 0; b < 4; b++) {
                            out[off + b] = (byte) (run[0] >> (8 * b));
                        }
                        out[off + 4] = (byte) (run[1] >> 8);
                        out[off + 5] = (byte) run[1];
                        out[off + 6] = (byte) (run[2] >> 8);
                        out[off + 7] = (byte) run[2];
                    }
                    break;
                case 0x44:
                    out = new byte[7];
                    for (int i = 0; i < 5; i++) {
                        out[2 + i] = (byte) consumables[i];
                    }
                    break;
                case 0x46:
                    int mode = in.length > 0 ? in[0] : -1;
                    if (mode == 0x0B) {
                        findCount++;
                    } else if (mode == 2 || isCleaning(mode) || mode == 8) {
                        setWorkStatus(mode);
                    } else {
                        throw new ACException(ACException.INVALID_PARAM, "unknown work mode " + mode);
                    }
                    out = new byte[]{(byte) workStatus};
                    break;
                case 0x47:
                    if (in.length < 1 || in[0] < 0 || in[0] > 2) {
                        throw new ACException(ACException.INVALID_PARAM, "room mode 0..2");
                    }
                    roomMode = in[0];
                    out = new byte[]{(byte) roomMode};
                    break;
                case 0x48:
                    if (in.length < 2) {
                        throw new ACException(ACException.INVALID_PARAM, "force needs 2 bytes");
                    }
                    suction = in[0] == 1 ? 1 : 0;
                    mopForce = in[1];
                    push();
                    out = new byte[]{(byte) suction, (byte) mopForce};
                    break;
                case 0x49:
                    if (in.length < 1 || in[0] < 1 || in[0] > 5) {
                        throw new ACException(ACException.INVALID_PARAM, "direction 1..5");
                    }
                    direction = in[0];
                    setWorkStatus(0x0A);
                    out = new byte[]{(byte) direction};
                    break;
                case 0x4a:
                    if (in.length != 50) {
                        throw new ACException(ACException.INVALID_PARAM, "clock table needs 50 bytes");
                    }
                    clocks = in.clone();
                    out = clocks.clone();
                    break;
                case 0x4b:
                    // Each set byte resets its consumable ({0,0,0,1,0} the rag, {0,0,0,0,1} the
                    // battery life).
                    for (int i = 0; i < 5; i++) {
                        if (i < in.length && in[i] != 0) {
                            consumables[i] = 100;
                        }
                    }
                    out = new byte[5];
                    for (int i = 0; i < 5; i++) {
                        out[i] = (byte) consumables[i];
                    }
                    break;
                case 0x4c:
                    time = in.clone();
                    out = new byte[]{1};
                    break;
                case 0x4e:
                    if (in.length < 2) {
                        throw new ACException(ACException.INVALID_PARAM, "no-disturb needs 2 bytes");
                    }
                    noDisturb = new byte[]{in[0], in[1]};
                    out = noDisturb.clone();
                    break;
                case 0x4f:
                    factoryReset();
                    out = new byte[]{1};
                    break;
                default:
                    throw new ACException(ACException.UNSUPPORTED, "unknown message code " + code);
            }
            return new ACDeviceMsg(code, out);
        }

        /** Clears the settings and data, unbinds every user; the robot waits to pair again. */
        void factoryReset() {
            suction = 0;
            mopForce = 0;
            roomMode = 0;
            clocks = new byte[50];
            noDisturb = new byte[]{0, 0};
            time = null;
            direction = 0;
            history.clear();
            workStatus = 2;
            name = "";
            owner = 0;
            users.clear();
            for (Iterator<ShareCode> it = cloud.shareCodes.values().iterator(); it.hasNext(); ) {
                if (it.next().deviceId == deviceId) {
                    it.remove();
                }
            }
            online = false;
            waiting = true;
        }
    }

    /** Time for durations and expiry (SystemClock, so Robolectric tests can advance it). */
    static long now() {
        return SystemClock.elapsedRealtime();
    }
}
