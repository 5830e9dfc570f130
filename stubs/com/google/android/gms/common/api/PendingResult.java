/*
 * Keeps only setResultCallback, without await or cancel; callbacks always run on the main looper.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Play services' PendingResult: the stand-in's answer reaches its callback on the
 * main thread.
 */
public abstract class PendingResult<R extends Result>
{
    public abstract void setResultCallback(ResultCallback<? super R> callback);

    /**
     * The stand-in's own: a result that is known already.
     */
    public static <R extends Result> PendingResult<R> of(final R result)
    {
        return new PendingResult<R>()
        {
            @Override
            public void setResultCallback(final ResultCallback<? super R> callback)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onResult(result);
                    }
                });
            }
        };
    }
}
