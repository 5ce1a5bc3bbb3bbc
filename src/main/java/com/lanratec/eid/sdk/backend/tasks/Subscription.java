/*
 * Publisher's links implement it by toggling a flag, so resubscribe resumes later deliveries.
 */
package com.lanratec.eid.sdk.backend.tasks;

/**
 * The link between an observer and what it subscribed to; while unsubscribed, nothing reaches it.
 */
public interface Subscription {
  void unsubscribe();

  void resubscribe();
}
