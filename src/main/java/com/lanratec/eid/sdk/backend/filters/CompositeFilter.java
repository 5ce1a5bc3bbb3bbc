/*
 * Combines filters into one that passes only what all of them pass, testing them in insertion
 * order and stopping at the first refusal.
 */
package com.lanratec.eid.sdk.backend.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The intersection of its filters: an item passes when every filter contains it.
 */
public class CompositeFilter<Resource> extends Filter<Resource> {

    private final List<Filter<Resource>> filters = new ArrayList<>();

    @SafeVarargs
    public CompositeFilter(Filter<Resource>... filters) {
        this.filters.addAll(Arrays.asList(filters));
    }

    @Override
    public boolean contains(Resource object) {
        // With no filters the loop does not run and every item passes.
        for (Filter<Resource> filter : filters) {
            if (!filter.contains(object)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Filter<Resource> intersect(Filter<Resource> f) {
        // A new filter holding the old list plus f, so this one is left unchanged.
        CompositeFilter<Resource> result = new CompositeFilter<>();
        result.filters.addAll(filters);
        result.filters.add(f);
        return result;
    }

    /** The server can apply only one filter: the first that has a server-side form. */
    @Override
    public String convertToServerSideFilterString() {
        for (Filter<Resource> filter : filters) {
            String serverSide = filter.convertToServerSideFilterString();
            if (serverSide != null) {
                return serverSide;
            }
        }
        // Null when no filter has a server-side form.
        return null;
    }
}
