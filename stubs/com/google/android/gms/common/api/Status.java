/*
 * Holds only the code, without isSuccess.
 */
package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status: status code 0 is success.
 */
public final class Status
{
    private final int statusCode;

    public Status(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
