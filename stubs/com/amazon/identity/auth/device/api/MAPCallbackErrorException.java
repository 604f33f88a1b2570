/*
 * Stand-in for the sign-in service's error of a failed request.
 */
package com.amazon.identity.auth.device.api;

public class MAPCallbackErrorException extends Exception {
    public MAPCallbackErrorException(String message) {
        super(message);
    }
}
