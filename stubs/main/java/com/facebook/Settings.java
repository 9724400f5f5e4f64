// Stand-in for the Facebook SDK 3.x (a sign-in service: not rebuilt): requests are logged once their
// behaviour is added.
package com.facebook;

import java.util.EnumSet;

public final class Settings {

    private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    static synchronized boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        return loggingBehaviors.contains(behavior);
    }
}
