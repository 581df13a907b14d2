/*
 * Base record with a public timestamp and id.
 */
package com.altavo.ssra1_us.entity;

public class PropertyRecord {
    public long timestamp;
    public long id;
}
