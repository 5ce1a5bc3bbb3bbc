package com.lanratec.eid.sdk.backend.tasks;

import android.os.Handler;

public abstract class Observable<S, T> {
  public Subscription subscribe(Observer<S, ? super T> observer) {
    return this.subscribe(observer, null);
  }

  public abstract Subscription subscribe(Observer<? super S, ? super T> observer, Handler handler);

  // Forwards intermediate values and errors to the returned observable and runs the task with the final result.
  public <U> Observable<S, U> flatMap(final Task<T, S, U> task) {
    final Publisher<S, U> publisher = new Publisher<>();
    // Subscribed before this observable can complete, so the task's values, its final U result and
    // errors all reach the returned publisher, not only this observable's values.
    task.getObservable().subscribe(publisher);
    subscribe(new Observer<S, T>() {
      public void onNext(S nextValue) {
        publisher.onNext(nextValue);
      }

      public void onComplete(T value) {
        // The task's input comes only from this completion.
        task.execute(value);
      }

      public void onError(Throwable error) {
        publisher.onError(error);
      }
    });
    return publisher;
  }
}
