/*
 * Stand-in for the sign-in service's token management: it hands out the signed-in account's
 * access token.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class TokenManagement {
    public TokenManagement(Context context) {
    }

    /**
     * @throws MAPCallbackErrorException when the account is not signed in or has no token
     */
    public String getValue(String directedId, String key, Bundle options, long timeoutMs)
            throws MAPCallbackErrorException, InterruptedException, ExecutionException, TimeoutException {
        String token = MAPAccountManager.sAccessToken;
        if (directedId == null || !directedId.equals(MAPAccountManager.sDirectedId) || token == null) {
            throw new MAPCallbackErrorException("no " + key + " for " + directedId);
        }
        return token;
    }
}
