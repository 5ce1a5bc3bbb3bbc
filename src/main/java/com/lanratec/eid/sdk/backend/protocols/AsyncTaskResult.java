package com.lanratec.eid.sdk.backend.protocols;

/**
 * Result of an asynchronous task
 *
 * @param <T> Result class
 */
public class AsyncTaskResult<T>
{
    /**
     * Each constructor sets only one of result and error and leaves the other null. Both are null
     * when a null argument picks the Exception constructor.
     */
    private T result;

    private Exception error;

    /**
     * Gets the result
     *
     * @return Result
     */
    public T getResult()
    {
        return this.result;
    }

    /**
     * Gets any exception thrown during the running of the asynchronous task
     *
     * @return Exception
     */
    public Exception getError()
    {
        return this.error;
    }

    /**
     * Creates an instance of the object
     *
     * @param result Result
     */
    public AsyncTaskResult(final T result)
    {
        this.result = result;
    }

    /**
     * Creates an instance of the object
     *
     * @param error Exception
     */
    public AsyncTaskResult(final Exception error)
    {
        this.error = error;
    }
}
