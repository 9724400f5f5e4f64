// Stand-in for Google Play Services (not rebuilt): thrown when the user can repair the services.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
