// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

/** An error of the stand-in cloud, with its error code. */
public class ACException extends Exception {
    public static final int TIMEOUT = 1999;
    public static final int INVALID_PARAM = 3001;
    public static final int ACCOUNT_NOT_EXIST = 3501;
    public static final int ACCOUNT_EXIST = 3502;
    public static final int PASSWORD_WRONG = 3503;
    public static final int VERIFY_CODE_WRONG = 3504;
    public static final int NO_LOGIN = 3515;
    public static final int DEVICE_NOT_BOUND = 3805;
    public static final int DEVICE_NOT_FOUND = 3806;
    public static final int DEVICE_OFFLINE = 3807;
    public static final int SHARE_CODE_INVALID = 3808;
    public static final int NO_PERMISSION = 3809;
    public static final int DEVICE_ALREADY_BOUND = 3810;
    public static final int UNSUPPORTED = 3811;

    private final int errorCode;

    public ACException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ACException{" + errorCode + ": " + getMessage() + "}";
    }
}
