package com.lanratec.eid.sdk.backend.protocols;

/**
 * Callback interface that allows/informs to the caller about a successful/failed completion
 */
public interface AsyncTaskCallback
{
    /**
     * Event is raised when an asynchronous task has ended successfully
     *
     * @param result Result
     */
    void onTaskCompleted(Object result);

    /**
     * Event is raised when an asynchronous task has ended with an error
     *
     * @param errorDescription Error Description
     */
    void onError(String errorDescription);
}
