/*
 * Stand-in for the sign-in service's initializer: the stand-in needs no setup.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MAPInit {
    private static final MAPInit INSTANCE = new MAPInit();

    public static MAPInit getInstance(Context context) {
        return INSTANCE;
    }

    public void initialize() {
    }
}
