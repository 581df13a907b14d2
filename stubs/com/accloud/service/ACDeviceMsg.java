// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

/** A message to or from a robot: a code and its bytes. */
public class ACDeviceMsg {
    private int code;
    private byte[] content;

    public ACDeviceMsg() {
    }

    public ACDeviceMsg(int code, byte[] content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
