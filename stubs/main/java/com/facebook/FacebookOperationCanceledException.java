// Stand-in for the Facebook SDK 3.x (a sign-in service: not rebuilt): the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
