/*
 * connect always succeeds and posts onConnected to the main looper. The failed listener, APIs and
 * scopes are dropped, so onConnectionFailed never runs.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' client, a sign-in service: connect() signs the local player in and
 * calls onConnected on the main thread; disconnect() signs out.
 */
public abstract class GoogleApiClient
{
    public abstract void connect();
    public abstract void disconnect();
    public abstract boolean isConnected();
    public abstract boolean isConnecting();

    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private ConnectionCallbacks connectionCallbacks;

        public Builder(Context context)
        {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            return this;
        }

        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addScope(Scope scope)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            final ConnectionCallbacks callbacks = connectionCallbacks;

            return new GoogleApiClient()
            {
                private boolean connected = false;
                private boolean connecting = false;

                @Override
                public void connect()
                {
                    connecting = true;
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            connecting = false;
                            connected = true;
                            // Without addConnectionCallbacks this throws, while Play services
                            // allows a client with no callbacks.
                            callbacks.onConnected(null);
                        }
                    });
                }

                @Override
                public void disconnect()
                {
                    connected = false;
                }

                @Override
                public boolean isConnected()
                {
                    return connected;
                }

                @Override
                public boolean isConnecting()
                {
                    return connecting;
                }
            };
        }
    }
}
