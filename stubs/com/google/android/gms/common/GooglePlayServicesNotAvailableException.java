package com.google.android.gms.common;

/**
 * Stand-in for Play services' exception: Play services are missing.
 */
public class GooglePlayServicesNotAvailableException extends Exception
{
}
