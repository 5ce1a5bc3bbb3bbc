/*
 * Matches every resource, and intersecting it with another filter returns that filter itself, so
 * it acts as an identity.
 */
package com.lanratec.eid.sdk.backend.filters;

public class NullFilter<Resource> extends Filter<Resource> {

    @Override
    public final boolean contains(Resource t) {
        return (true);
    }

    @Override
    public Filter<Resource> intersect(Filter<Resource> f) {
        return (f);
    }

    @Override
    public String toString() {
        return "NullFilter";
    }
}
