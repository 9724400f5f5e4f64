// Stand-in for the Facebook SDK 3.x (a sign-in service: not rebuilt): a failure of the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(Throwable cause) {
        super(cause);
    }
}
