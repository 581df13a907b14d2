/*
 * Plain holder for one clock entry. Its setters store any byte without checks, so range checks are
 * up to the code that fills or reads it.
 */
package com.altavo.ssra1_us.entity;

/**
 * One slot of the robot's 50-byte clock table: number, on/off, week bit, hour, minute.
 */
public class ClockInfo {
    private byte number;
    private byte isOpen;
    /**
     * Day bits, one per day, from Monday 1 up to Sunday 64 as TimeUtil reads them. Several bits
     * can be set at once.
     */
    private byte week;
    private byte hour;
    private byte minute;

    public byte getNumber() {
        return number;
    }

    public void setNumber(byte number) {
        this.number = number;
    }

    public byte getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(byte isOpen) {
        this.isOpen = isOpen;
    }

    public byte getWeek() {
        return week;
    }

    public void setWeek(byte week) {
        this.week = week;
    }

    public byte getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public byte getMinute() {
        return minute;
    }

    public void setMinute(byte minute) {
        this.minute = minute;
    }
}
