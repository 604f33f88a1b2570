/*
 * Obtains an access token for the account of the foreground Android profile, using the identity
 * library's account mapping and token management. fetchToken resolves the directed-id through
 * getDirectedId. It then asks TokenManagement for the access-token value, waiting at most 60
 * seconds, and returns null instead of throwing when the lookup fails. ServerCall calls fetchToken
 * for each authorized request and turns a null result into an UNAUTHORIZED response.
 */
package amazon.speech.davs.davsclient;

import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MultipleAccountManager;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DavAuthenticationDelegate {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, DavAuthenticationDelegate.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);
    /**
     * Upper bound, 60000 ms, on how long getValue may wait for the token; past it the
     * TimeoutException is caught and null is returned.
     */
    private static final long GET_TOKEN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(60);

    private final TokenManagement mTokenManagement;
    private final MultipleAccountManager mMultipleAccountManager;

    public DavAuthenticationDelegate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // Both managers are created once from the same context and reused by every fetchToken
        // call.
        mTokenManagement = new TokenManagement(context);
        mMultipleAccountManager = new MultipleAccountManager(context);
    }

    /**
     * Gets the directed-id for a given Android userId. This identifier can be used to perform authentication
     * operations for the account associated with the given Android userId.
     * @param userId the Android userId whose directed-id we want
     * @return the directed-id for the provided userId
     */
    String getDirectedId(int userId) {
        // Builds the primary-user mapping for the profile id and looks up the account bound to it;
        // the result becomes the directed-id argument of getValue.
        MultipleAccountManager.AccountMappingType primaryMapping =
                MultipleAccountManager.PrimaryUserMappingType.createPrimaryMappingForProfile(userId);
        return mMultipleAccountManager.getAccountForMapping(primaryMapping);
    }

    public String fetchToken() {
        try {
            // Trace.endSection closes the most recently opened section. Each begin here is
            // therefore paired with an end in a finally block, inner before outer, even when an
            // exception escapes.
            Trace.beginSection("DavAuthenticationDelegate fetchToken");
            String token = null;

            Bundle scopes = new Bundle();
            // The option key is sent with an empty string value in the options bundle of every
            // token request.
            scopes.putString("com.amazon.identity.auth.device.api.TokenKeys.Options.ForceRefreshOAuthToken", "");

            // The foreground profile is read on each call, so a profile switch between calls
            // changes which account's token is fetched.
            String directedId = getDirectedId(MultipleProfileHelper.getForegroundProfileId());

            String tokenType = TokenKeys.getAccessTokenKeyForPackage(null);

            try {
                Trace.beginSection("DavAuthenticationDelegate fetchToken:network");
                token = mTokenManagement.getValue(directedId, tokenType, scopes, GET_TOKEN_TIMEOUT_MS);
            } catch (MAPCallbackErrorException | InterruptedException | ExecutionException | TimeoutException err) {
                Log.e(TAG, "forceRefreshTokenInternalError", err);
            } finally {
                Trace.endSection();
            }

            return token;
        } finally {
            Trace.endSection();
        }
    }
}
