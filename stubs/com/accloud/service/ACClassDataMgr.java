// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

/** Class-data subscriptions; the stand-in offers none, so there is nothing to end. */
public class ACClassDataMgr {
    ACClassDataMgr() {
    }

    public void unSubscribeAll() {
    }
}
