/*
 * Gives one random ID on any thread; Play services refuses this call on the main thread.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Play services' advertising ID client, an ad service: one random ID, made once.
 */
public class AdvertisingIdClient
{
    private static final Info info = new Info(UUID.randomUUID().toString());

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
    {
        return info;
    }

    public static final class Info
    {
        private final String id;

        Info(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }
    }
}
