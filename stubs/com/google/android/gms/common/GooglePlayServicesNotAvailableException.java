/*
 * Stand-in for Google Play Services (not served by any registry).
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
