/*
 * Adds private switch_, source and area fields, without accessors.
 */
package com.altavo.ssra1_us.entity;

public class RobotPropertyRecord extends PropertyRecord{
    private int switch_;
    private int source;
    private float area;
}
