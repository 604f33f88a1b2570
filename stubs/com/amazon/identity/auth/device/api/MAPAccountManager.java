/*
 * Stand-in for the device's sign-in service (account manager): it is not rebuilt. The host signs
 * one account in with signIn; the other sign-in stand-ins answer for that account.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MAPAccountManager {
    static volatile String sDirectedId;
    static volatile String sPfm;
    static volatile String sAccessToken;

    public MAPAccountManager(Context context) {
    }

    /**
     * Host only: signs in the account with its marketplace (PFM) and access token; a null token
     * leaves the account without one.
     */
    public static void signIn(String directedId, String pfm, String accessToken) {
        sDirectedId = directedId;
        sPfm = pfm;
        sAccessToken = accessToken;
    }

    /**
     * @return the signed-in account's directed id, or null when nobody is signed in
     */
    public String getAccount() {
        return sDirectedId;
    }
}
