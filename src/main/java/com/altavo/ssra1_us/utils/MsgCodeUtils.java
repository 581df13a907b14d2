/*
 * Integer message codes for device status, clock, history, mode, cleaning, appointment, remaining
 * lifetime, time adjustment, upload, do-not-disturb and factory-reset messages.
 */
package com.altavo.ssra1_us.utils;

/**
 * 消息码
 */
public class MsgCodeUtils {
    public static final int DevStatus = 0x41;
    public static final int ClockInfos = 0x42;
    public static final int HistoryRecord = 0x43;
    public static final int MatConditions = 0x44;

    /**
     * No constant is defined for 0x45; the codes jump from 0x44 to 0x46.
     */
    public static final int WorkMode = 0x46;
    public static final int RoomMode = 0x47;
    public static final int CleanForce = 0x48;
    public static final int Proceed = 0x49;
    public static final int Appointment = 0x4a;
    public static final int RestLifeTime = 0x4b;
    public static final int AdjustTime = 0x4c;
    public static final int UPLOADMSG = 0x4d;
    public static final int NoDisturbing = 0x4e;
    public static final int FactoryReset = 0x4f;

}
