// Stand-in for the Facebook SDK 3.x (a sign-in service: not rebuilt): what the SDK may log.
package com.facebook;

public enum LoggingBehavior {
    REQUESTS
}
