package amazon.speech.davs.genericdavsserver;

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

/**
 * This class manages forcing a refresh of the token for DAVS.
 */
public class DavAuthenticationDelegate {

    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS,
            DavAuthenticationDelegate.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);
    /**
     * getValue blocks the calling thread for up to 60,000 ms while waiting for the token.
     */
    private static final long GET_TOKEN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(60);

    private final TokenManagement mTokenManagement;
    private final MultipleAccountManager mMultipleAccountManager;

    /**
     * Takes an android context to run Auth functions on.
     *
     * @param context the Android context
     */
    public DavAuthenticationDelegate(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        mTokenManagement = new TokenManagement(context);
        mMultipleAccountManager = new MultipleAccountManager(context);
    }

    /**
     * Lookup the DirectedId associated with the user, or null.
     *
     * @return the directedId associated with the given user or null if failure
     */
    String getDirectedId(int whichUser) {
        final MultipleAccountManager.PrimaryUserMappingType primaryToUser =
                MultipleAccountManager.PrimaryUserMappingType
                        .createPrimaryMappingForProfile(whichUser);
        return mMultipleAccountManager.getAccountForMapping(primaryToUser);
    }


    /**
     * Fetches a token from Auth
     *
     * @return the access token or null if it could not be fetched
     */
    public String fetchToken() {
        // The outer and inner trace sections each end in their own finally block, so the sections
        // stay balanced even when the fetch throws.
        try {
            Trace.beginSection("DavAuthenticationDelegate fetchToken");
            String forceRefreshToken = null;
            final Bundle profileBundle = new Bundle();
            // Per the option key, this asks for a fresh OAuth token rather than a cached one.
            profileBundle.putString(
                    "com.amazon.identity.auth.device.api.TokenKeys.Options.ForceRefreshOAuthToken", "");


            // The token is fetched on behalf of the account mapped to the current foreground
            // profile.
            final String onBehalfOf = getDirectedId(MultipleProfileHelper.getForegroundProfileId());

            final String packageName = null;
            final String tokenType = TokenKeys.getAccessTokenKeyForPackage(packageName);


            try {
                Trace.beginSection("DavAuthenticationDelegate fetchToken:network");
                forceRefreshToken =
                        mTokenManagement.getValue(onBehalfOf, tokenType, profileBundle,
                                GET_TOKEN_TIMEOUT_MS);
            } catch (MAPCallbackErrorException|InterruptedException|ExecutionException|
                    TimeoutException e) {
                // These failures are logged and swallowed, so the method returns null. Callers
                // must handle a null token. Other runtime exceptions propagate.
                Log.e(TAG, "forceRefreshTokenInternalError", e);
            } finally {
                Trace.endSection();
            }
            return forceRefreshToken;
        } finally {
            Trace.endSection();
        }
    }
}
