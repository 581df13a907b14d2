// Stand-in for the cloud SDK (com.accloud.*), not the real service: see com.accloud.service.ACCloud.
package com.accloud.cloudservice;

import com.accloud.service.ACException;

/** Result of a cloud call; always called later on the main thread. */
public abstract class PayloadCallback<T> {
    public abstract void success(T result);

    public abstract void error(ACException e);
}
