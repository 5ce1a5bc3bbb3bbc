/*
 * Fans each onNext, onComplete and onError out to every link. The links live in a
 * CopyOnWriteArrayList, so a delivery loop walks a snapshot: subscribing during one does not
 * disturb it, and the new link misses that value. Links are never removed; unsubscribe only flips
 * a flag that deliver checks.
 */
package com.lanratec.eid.sdk.backend.tasks;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every value it is given on to its subscribers, on a subscriber's Handler when it gave one,
 * else on the calling thread.
 */
public class Publisher<S, T> extends Observable<S, T> implements Observer<S, T> {
  private final List<Link> links = new CopyOnWriteArrayList<>();

  @Override
  public Subscription subscribe(Observer<? super S, ? super T> observer, Handler handler) {
    Link link = new Link(observer, handler);
    links.add(link);
    return link;
  }

  @Override
  public void onNext(final S value) {
    for (final Link link : links) {
      // The value is captured in the lambda, so a value posted to a Handler is still delivered
      // after this loop has returned.
      link.deliver(() -> link.observer.onNext(value));
    }
  }

  @Override
  public void onComplete(final T result) {
    for (final Link link : links) {
      link.deliver(() -> link.observer.onComplete(result));
    }
  }

  @Override
  public void onError(final Throwable error) {
    for (final Link link : links) {
      link.deliver(() -> link.observer.onError(error));
    }
  }

  private final class Link implements Subscription {
    private final Observer<? super S, ? super T> observer;
    private final Handler handler;
    /**
     * Volatile, so an unsubscribe on one thread is seen by a publishing thread.
     */
    private volatile boolean active = true;

    Link(Observer<? super S, ? super T> observer, Handler handler) {
      this.observer = observer;
      this.handler = handler;
    }

    void deliver(Runnable delivery) {
      // The flag is checked when the event is dispatched, not when a posted runnable runs, so an
      // unsubscribe after the post still gets that delivery.
      if (!active) {
        return;
      }
      if (handler == null) {
        delivery.run();
      } else {
        // Posts queue in order on the handler's thread, so one subscriber sees its events in the
        // order they were published.
        handler.post(delivery);
      }
    }

    @Override
    public void unsubscribe() {
      active = false;
    }

    @Override
    public void resubscribe() {
      active = true;
    }
  }
}
