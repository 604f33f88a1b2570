/*
 * Stand-in for the sign-in service's token key names.
 */
package com.amazon.identity.auth.device.api;

public class TokenKeys {
    /**
     * @return the key of the access token for the package; null means the calling package
     */
    public static String getAccessTokenKeyForPackage(String packageName) {
        return packageName == null ? "access_token" : "access_token." + packageName;
    }
}
