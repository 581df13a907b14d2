// Stand-in for the cloud SDK (com.accloud.*), not the real service.
// The real SDK and its servers are not available here; com.accloud.service.ACCloud plays the
// cloud and the robots in memory, seeded from stubs/accloud-seed.json on every init.
package com.accloud.cloudservice;

import android.content.Context;

import com.accloud.service.ACAccountMgr;
import com.accloud.service.ACBindMgr;
import com.accloud.service.ACClassDataMgr;
import com.accloud.service.ACCloud;
import com.accloud.service.ACDeviceDataMgr;
import com.accloud.service.ACFeedbackMgr;
import com.accloud.service.ACOTAMgr;

/** Entry point of the cloud SDK. */
public class AC {
    private static ACCloud cloud;

    /** Starts a fresh cloud from the seed file: all earlier state is dropped. */
    public static void init(Context context, String majorDomain, long majorDomainId) {
        Context app = context.getApplicationContext();
        cloud = new ACCloud(app != null ? app : context);
    }

    /** The stand-in serves every region alike. */
    public static void setRegional(int regional) {
    }

    public static ACAccountMgr accountMgr() {
        return cloud().accountMgr;
    }

    public static ACBindMgr bindMgr() {
        return cloud().bindMgr;
    }

    public static ACDeviceDataMgr deviceDataMgr() {
        return cloud().deviceDataMgr;
    }

    public static ACClassDataMgr classDataMgr() {
        return cloud().classDataMgr;
    }

    public static ACOTAMgr otaMgr() {
        return cloud().otaMgr;
    }

    public static ACFeedbackMgr feedbackMgr() {
        return cloud().feedbackMgr;
    }

    public static ACDeviceActivator deviceActivator(int type) {
        return new ACDeviceActivator(cloud());
    }

    /** Test hook: the in-memory service (robots, accounts, feedback). */
    public static ACCloud cloud() {
        if (cloud == null) {
            throw new IllegalStateException("AC.init was not called");
        }
        return cloud;
    }
}
