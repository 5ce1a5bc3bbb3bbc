/*
 * Callbacks receiving an Observable's intermediate values, final result, or error.
 */
package com.lanratec.eid.sdk.backend.tasks;

public interface Observer<T, S> {
  void onNext(T value);
  
  void onComplete(S result);
  
  void onError(Throwable error);
}
