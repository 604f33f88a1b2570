/*
 * Stand-in for the sign-in service's per-profile accounts: every profile's primary account is the
 * signed-in account.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MultipleAccountManager {
    public MultipleAccountManager(Context context) {
    }

    public String getAccountForMapping(AccountMappingType mapping) {
        return MAPAccountManager.sDirectedId;
    }

    /**
     * Which account of which profile is meant.
     */
    public static class AccountMappingType {
    }

    /**
     * The primary account of one profile.
     */
    public static class PrimaryUserMappingType extends AccountMappingType {
        public static PrimaryUserMappingType createPrimaryMappingForProfile(int profileId) {
            return new PrimaryUserMappingType();
        }
    }
}
