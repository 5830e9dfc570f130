package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Scope: an OAuth scope that a client asks for.
 */
public final class Scope
{
}
