/*
 * Carries one message string, set by the constructor and read through getMsg.
 */
package com.altavo.ssra1_us.event;

public class PropertyEvent {
    private String mMsg;

    public PropertyEvent(String msg){
        this.mMsg = msg;
    }

    public String getMsg(){
        return mMsg;
    }
}
