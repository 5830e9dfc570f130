package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Result: what a call answers.
 */
public interface Result
{
    Status getStatus();
}
