/*
 * Stand-in for the sign-in service's customer attributes: it knows the signed-in account's PFM.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

public class CustomerAttributeStore {
    static final String VALUE_KEY = "value_key";
    static final String ERROR_CODE_KEY = "error_code_key";
    private static final CustomerAttributeStore INSTANCE = new CustomerAttributeStore();

    public static CustomerAttributeStore getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * @return the attribute under "value_key", or an "error_code_key" when the account has none
     */
    public Bundle peekAttribute(String directedId, String key) {
        Bundle result = new Bundle();
        if ("PFM".equals(key) && directedId != null && directedId.equals(MAPAccountManager.sDirectedId)
                && MAPAccountManager.sPfm != null) {
            result.putString(VALUE_KEY, MAPAccountManager.sPfm);
        } else {
            result.putInt(ERROR_CODE_KEY, 1);
        }
        return result;
    }

    public static String getValueOrAttributeDefault(Bundle result) {
        return result.getString(VALUE_KEY);
    }
}
