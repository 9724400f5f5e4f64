// Stand-in for the Facebook SDK 3.x (a sign-in service: not rebuilt): the states of a session.
package com.facebook;

/**
 * Fewer states than the real SDK, which also has OPENING and the token-loaded states.
 */
public enum SessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
