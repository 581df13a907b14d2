// Stand-in for the cloud SDK (com.accloud.*), not the real service: see com.accloud.service.ACCloud.
package com.accloud.cloudservice;

import com.accloud.service.ACException;

/** Result of a cloud call without a value; always called later on the main thread. */
public abstract class VoidCallback {
    public abstract void success();

    public abstract void error(ACException e);
}
