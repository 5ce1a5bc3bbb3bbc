/*
 * Subclasses implement execute(P) and report through getPublisher, while callers subscribe through
 * getObservable, which returns the same publisher under its Observable type. Each task owns one
 * publisher for its whole life.
 */
package com.lanratec.eid.sdk.backend.tasks;

import com.lanratec.eid.sdk.backend.utils.Loggable;

import java.util.concurrent.ExecutorService;

/**
 * A unit of work on parameter P that reports progress S and ends with a result U or an error, to
 * whoever subscribed to its observable.
 */
public abstract class Task<P, S, U> implements Loggable {
  private final Publisher<S, U> publisher = new Publisher<>();

  public abstract void execute(P parameter);

  /** Runs {@link #execute(Object)} on the executor. */
  public void execute(final P parameter, ExecutorService executor) {
    // Returns at once; the work and every event it publishes run on an executor thread, unless a
    // subscriber gave a Handler.
    executor.execute(() -> execute(parameter));
  }

  protected Publisher<S, U> getPublisher() {
    return publisher;
  }

  public Observable<S, U> getObservable() {
    return publisher;
  }

  @Override
  public String getLogTag() {
    // The log tag is the runtime class's simple name, so each subclass logs under its own name.
    return getClass().getSimpleName();
  }
}
