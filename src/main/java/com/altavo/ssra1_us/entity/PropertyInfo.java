package com.altavo.ssra1_us.entity;

/**
 * A robot's pushed properties, filled by Gson from JSON with the keys work_pattern,
 * vacuum_cleaning, battery_level and error_info.
 */
public class PropertyInfo {
    private int work_pattern;
    private int vacuum_cleaning;
    private int battery_level;
    private int error_info;

    public int getWork_pattern() {
        return work_pattern;
    }

    public int getVacuum_cleaning() {
        return vacuum_cleaning;
    }

    public int getBattery_level() {
        return battery_level;
    }

    public int getError_info() {
        return error_info;
    }
}
