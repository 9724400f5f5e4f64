// Stand-in for Google Play Services (not rebuilt): thrown when the services are not on the device.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
