/*
 * Blocks the thread execute runs on for the given milliseconds, then completes with null; an
 * interrupt reports onError instead and skips completion.
 */
package com.lanratec.eid.sdk.backend.protocols;

import com.lanratec.eid.sdk.backend.tasks.Task;

/**
 * Waits the given number of milliseconds, then completes: AsyncTimeoutTask on the Task API.
 */
public class TimeoutTask extends Task<Integer, Object, Object> {

    @Override
    public void execute(Integer milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            getPublisher().onError(e);
            return;
        }
        getPublisher().onComplete(null);
    }
}
