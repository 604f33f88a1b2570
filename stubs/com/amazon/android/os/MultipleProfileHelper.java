/*
 * Stand-in for the device's profile helper: the stand-in device has one profile, the owner's.
 */
package com.amazon.android.os;

public class MultipleProfileHelper {
    public static int getForegroundProfileId() {
        return 0;
    }
}
