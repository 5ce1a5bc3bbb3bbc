/*
 * Accepts only ApplicationMessage resources whose string payload is null or zero-length, and
 * rejects every other resource, null included.
 */
package com.lanratec.eid.sdk.backend.filters;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;

public class PayloadEmptyFilter<Resource> extends Filter<Resource> {

   // Matches application messages whose payload is missing or empty.
   @Override
   public final boolean contains(Resource resource) {
      if (resource == null) {
         return false;
      }

      if (!(resource instanceof ApplicationMessage)) {
         return false;
      }

      ApplicationMessage message = (ApplicationMessage) resource;
      // The null check must come before the length call below, or a missing payload would throw a
      // NullPointerException.
      if (message.getPayloadAsString() == null) {
         return true;
      }

      return message.getPayloadAsString().length() == 0;
   }

   @Override
   public Filter<Resource> intersect(Filter<Resource> filter) {
      // Adds no behaviour and defers entirely to the base class intersection.
      return super.intersect(filter);
   }

   @Override
   public String toString() {
      return "NullFilter";
   }
}
