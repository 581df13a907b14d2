/*
 * Reads the device details that were passed to an Activity as extras on its launching Intent
 * (physicalDeviceId, owner, deviceId, canChange, devName, subdomain). It maps a device subdomain
 * to its cloud service name and model group, and decides from the subdomain and status whether
 * renaming is allowed. renameDevice sends the new name to the cloud binding manager and, on
 * success, updates the label and caches the name in preferences. setErrorText turns a numeric
 * fault code into a localized message on a TextView. Each getter returns null, 0 or false when the
 * Intent or its extras are absent.
 */
package com.altavo.ssra1_us.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACException;
import com.accloud.service.ACUserDevice;
import com.altavo.ssra1_us.R;

public class DeviceUtils {

    /**
     * 获取physicalDeviceId
     */
    public static String getPhysicalDeviceId(Activity activity) {
        // The getters share this pattern: a missing Intent or missing extras gives null, and
        // Bundle.getString also gives null for an absent key.
        Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String physicalDeviceId = bundle.getString("physicalDeviceId");
                return physicalDeviceId;
            }
        }
        return null;
    }

    public static String getServiceName(String subdomain) {
        // Any subdomain not listed falls back to the X430 service name. subdomain must be
        // non-null, because equals is called on it. Example: "ssra1" maps to SERVICE_NAME_X784,
        // "KSR-SSRA1-US".
        String serviceName = "zhiyiService";
        if (subdomain.equals(Constants.subdomain_x430)) {
            serviceName = Constants.SERVICE_NAME_X430;
        } else if (subdomain.equals(Constants.subdomain_x780)) {
            serviceName = Constants.SERVICE_NAME_X780;
        } else if (subdomain.equals(Constants.subdomain_x782)) {
            serviceName = Constants.SERVICE_NAME_X782;
        } else if (subdomain.equals(Constants.subdomain_x785)) {
            serviceName = Constants.SERVICE_NAME_X785;
        } else if (subdomain.equals(Constants.subdomain_x800)) {
            serviceName = Constants.SERVICE_NAME_X800;
        } else if (subdomain.equals(Constants.subdomain_x900)) {
            serviceName = Constants.SERVICE_NAME_X900;
        } else if (subdomain.equals(Constants.subdomain_x785AI)) {
            serviceName = Constants.SERVICE_NAME_X784;
        }
        return serviceName;
    }

    public static long getOwner(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Bundle.getLong yields 0 for an absent key, so callers cannot tell a missing
                // owner from a zero one.
                long owner = bundle.getLong("owner");
                return owner;
            }
        }
        return 0;
    }

    public static long getDeviceId(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                long deviceId = bundle.getLong("deviceId");
                return deviceId;
            }
        }
        return 0;
    }

    /**
     * 是否能够改名
     */
    public static boolean getCanChange(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // An absent key reads as false, the same result as a missing Intent, so renaming
                // is off unless the caller passes true.
                boolean canChange = bundle.getBoolean("canChange");
                return canChange;
            }
        }
        return false;
    }

    public static void renameDevice(final Context context, long deviceId, final String devName, final TextView tv_devName, String physicalDeviceId) {
        // Null or empty names return at once, without calling the cloud or showing a toast.
        if (TextUtils.isEmpty(devName)) {
            return;
        }
        // The call is asynchronous: the method returns before the rename finishes, and the
        // callbacks later use the captured final context, label and name.
        AC.bindMgr().changeName(physicalDeviceId, deviceId, devName, new VoidCallback() {

            @Override
            public void success() {
                ToastUtils.showToast(context, context.getString(R.string.device_utils_reName_suc));
                // The name is cached under KEY_DEVNAME only when a label was passed; with a null
                // label the success toast still shows but nothing is stored.
                if (tv_devName != null) {
                    tv_devName.setText(devName);
                    SpUtils.saveString(context, "KEY_DEVNAME", devName);
                }
            }

            @Override
            public void error(ACException e) {
                // The cloud error code is handed to ToastUtils, which chooses the message.
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * 获取devName
     */
    public static String getDevName(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String devName = bundle.getString("devName");
                return devName;
            }
        }
        return null;
    }

    public static String getSubdomain(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String subdomain = bundle.getString("subdomain");
                return subdomain;
            }
        }
        return null;
    }

    /**
     * 查看设备是否在线
     */
    public static boolean isOnline(ACUserDevice dev) {
        boolean isOnline = false;
        // Any non-zero status counts as online; only 0 means offline.
        if (dev.getStatus() != 0) {
            isOnline = true;
        }
        return isOnline;
    }

    /**
     * 设置故障码
     *
     * @param context
     * @param errcode
     * @param tv_errr
     */
    public static void setErrorText(Context context, int errcode, TextView tv_errr) {
        // Codes not listed leave the TextView's current text unchanged, and 0xe1 and 0xf1 show the
        // same message. Example: 0x22 shows dev_error_xuankong rather than one of the
        // adapter_error strings.
        switch (errcode) {
            case 0x00:
                tv_errr.setText(context.getString(R.string.adapter_error_no_error));
                break;
            case 0x01:
                tv_errr.setText(context.getString(R.string.adapter_error_bxg));
                break;
            case 0x11:
                tv_errr.setText(context.getString(R.string.adapter_error_obs));
                break;
            case 0x12:
                tv_errr.setText(context.getString(R.string.adapter_error_yq));
                break;
            case 0x21:
                tv_errr.setText(context.getString(R.string.adapter_error_td));
                break;
            case 0x22:
                tv_errr.setText(context.getString(R.string.dev_error_xuankong));
                break;
            case 0x31:
                tv_errr.setText(context.getString(R.string.adapter_error_wxl));
                break;
            case 0x41:
                tv_errr.setText(context.getString(R.string.adapter_error_zbs));
                break;
            case 0x42:
                tv_errr.setText(context.getString(R.string.adapter_error_ybs));
                break;
            case 0x51:
                tv_errr.setText(context.getString(R.string.adapter_error_zbl));
                break;
            case 0x52:
                tv_errr.setText(context.getString(R.string.adapter_error_ybl));
                break;
            case 0x61:
                tv_errr.setText(context.getString(R.string.adapter_error_gs));
                break;
            case 0x71:
                tv_errr.setText(context.getString(R.string.adapter_error_fs));
                break;
            case 0x91:
                tv_errr.setText(context.getString(R.string.adapter_error_ljx));
                break;
            case 0x93:
                tv_errr.setText(context.getString(R.string.adapter_error_lw));
                break;
            case 0xa1:
                tv_errr.setText(context.getString(R.string.adapter_error_dc));
                break;
            case 0xb1:
                tv_errr.setText(context.getString(R.string.adapter_error_tly));
                break;
            case 0xd1:
                tv_errr.setText(context.getString(R.string.adapter_error_xj));
                break;
            case 0xe1:
                tv_errr.setText(context.getString(R.string.adapter_error_qt));
                break;
            case 0xf1:
                tv_errr.setText(context.getString(R.string.adapter_error_qt));
                break;
            default:
                break;
        }
    }

    /**
     * 是否能改名
     */
    public static boolean canChange(String subdomain, int status) {
        // For the X430 subdomain, renaming needs a status outside 0, 1, 2, 5, 8, 9, 10 and 11;
        // every other subdomain excludes only 0, 5 and 8. Example: status 2 allows renaming for
        // ilifex780 but not for zhiyitest.
        boolean can = false;
        if (subdomain.equals(Constants.subdomain_x430)) {
            if (status != 0 && status != 1 && status != 2 && status != 5 && status != 8 && status != 9 && status != 10 && status != 11) {
                can = true;
            }
        } else {
            if (status != 0 && status != 5 && status != 8) {
                can = true;
            }
        }
        return can;
    }

    /**
     * 是430或者780或者800或者900
     */
    public static boolean is430Or780or800or900(String subdomain) {
        boolean is = false;
        // Constants.subdomain holds the same string as subdomain_x430, so it also matches here.
        if (subdomain.equals(Constants.subdomain_x430) || subdomain.equals(Constants.subdomain_x780) || subdomain.equals(Constants.subdomain_x800) || subdomain.equals(Constants.subdomain_x900)) {
            is = true;
        }
        return is;
    }

    /**
     * 是否为782oR785
     */
    public static boolean is782or785(String subdomain) {
        boolean is = false;
        // The AI subdomain ssra1 is grouped with X782 and X785 and is absent from
        // is430Or780or800or900, so no shown subdomain falls into both groups.
        if (subdomain.equals(Constants.subdomain_x782) || subdomain.equals(Constants.subdomain_x785) || subdomain.equals(Constants.subdomain_x785AI)) {
            is = true;
        }
        return is;
    }
}
