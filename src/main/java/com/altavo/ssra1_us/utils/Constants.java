/*
 * Holds the app's fixed identifiers: the region, the main domain, the cloud subdomain name for
 * each model, the cloud service names, mode and version integers, and email template ids.
 * DeviceUtils compares a device's subdomain with these subdomain strings to pick a service name
 * and to sort models into groups.
 */
package com.altavo.ssra1_us.utils;

public class Constants {
    // 国家
    public static final String AREA = "US";

    public static final String MajorDomain = "12345678903";
    public static final long MajorDomainId = 6762L;

    public static final int DEVICE_TYPE_QCLTLINK = 15;

    // X430
    public static final String subdomain_x430 = "zhiyitest";

    // X780
    public static final String subdomain_x780 = "ilifex780";

    // X784
    public static final long subdomain_id_784 = 6767L;

    // X782
    public static final String subdomain_x782 = "ilifex782";

    // X785
    public static final String subdomain_x785 = "ilifex785";

    // X785 AI domain
    public static final String subdomain_x785AI = "ssra1";

    // X800
    public static final String subdomain_x800 = "ilifex800";

    // X900
    public static final String subdomain_x900 = "ilifex900";

    /**
     * Same string as subdomain_x430, so any comparison against either constant matches the same
     * devices.
     */
    public static final String subdomain = "zhiyitest";

    /**
     * ILife-X780-EU、ILife-X782-EU、ILife-X785-EU、ILife-X800-EU、ILife-X900-EU、KSR-SSRA1-US、zhiyiService
     */

    public final static String SERVICE_NAME_X780 = "ILife-X780-EU";

    public final static String SERVICE_NAME_X782 = "ILife-X782-EU";

    public final static String SERVICE_NAME_X785 = "ILife-X785-EU";

    /**
     * Despite the X784 name, DeviceUtils.getServiceName returns this value for the
     * subdomain_x785AI subdomain; subdomain_id_784 is a separate numeric id and is not consulted
     * there.
     */
    public final static String SERVICE_NAME_X784 = "KSR-SSRA1-US";

    public final static String SERVICE_NAME_X430 = "zhiyiService";

    public final static String SERVICE_NAME_X800 = "ILife-X800-EU";

    public final static String SERVICE_NAME_X900 = "ILife-X900-EU";

    public static final int CLOUD_ONLY = 2;
    public static final int LOCAL_FIRST = 3;
    public static final int SERVICE_VERSION = 1;
    public static final int OTATYPE = 1;

    /**
     * 邮件模板Id
     */
    public final static int EMAIL_MODE_InLand_TEST = 1;
    public final static int EMAIL_MODE_Europe = 2;
    public final static int EMAIL_MODE_InLand_FORMAL = 3;
    public final static int EMAIL_MODE_De = 4;
}
