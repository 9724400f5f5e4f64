// Stand-in for the Facebook SDK 3.x (a sign-in service: not rebuilt): how a request is sent.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
