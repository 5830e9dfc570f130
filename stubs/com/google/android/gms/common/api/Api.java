package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api: an API that a client adds.
 */
public final class Api
{
}
