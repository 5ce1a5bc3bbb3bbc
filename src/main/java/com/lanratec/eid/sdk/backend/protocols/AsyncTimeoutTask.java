/*
 * Waits in the background for the number of milliseconds given as the first parameter, then ends
 * with an empty result, so it can serve as a timeout.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.os.AsyncTask;

/**
 * Asynchronous task with timeout opportunity
 */
public class AsyncTimeoutTask extends AsyncTask<Integer, Object, AsyncTaskResult<Object>>
{

    private static AsyncTaskResult<Object> doInBackgroundImpl(final Integer... params)
    {
        try
        {
            // The first parameter is required: with no parameters this throws
            // ArrayIndexOutOfBoundsException, and a negative value makes sleep throw
            // IllegalArgumentException, which is not caught.
            Thread.sleep(params[0].intValue());
        }
        catch (InterruptedException e)
        {
            // Interrupted: finish early
        }
        // Both result and error stay null, so an interrupted wait and a full wait look the same to
        // the caller.
        return new AsyncTaskResult<Object>(null);
    }

    @Override
    protected AsyncTaskResult<Object> doInBackground(final Integer... params)
    {
        return doInBackgroundImpl(params);
    }

}
