/*
 * Shared integer codes: four app identifiers numbered 1 to 4, plus mobile status values.
 */
package com.dorvorio.deviceCenter.util;

@SuppressWarnings(value = "unused")
public class NotificationConstants {
    public static int MOBILE_APP = 1;
    public static int TWILIO_APP = 2;
    public static int DELIVERY_APP = 3;
    public static int SCAMPER_APP = 4;

    public static int MOBILE_STATUS_INACTIVE = 0;
    public static int MOBILE_STATUS_ACTIVE = 1;
    /**
     * Negative, so it differs from both mobile status codes, 0 and 1.
     */
    public static int STOPPED = -1;

}
