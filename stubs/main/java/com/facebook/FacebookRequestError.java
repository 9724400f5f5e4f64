// Stand-in for the Facebook SDK 3.x (a sign-in service: not rebuilt): why a request failed.
package com.facebook;

public final class FacebookRequestError {

    private final FacebookException exception;

    FacebookRequestError(FacebookException exception) {
        this.exception = exception;
    }

    public FacebookException getException() {
        return exception;
    }
}
