/*
 * Defines a predicate over resources that selects matching items from a list and can be combined
 * with another filter by intersection. It can also be offered as a server side filter string.
 * Subclasses supply only contains, which apply and intersect build on.
 */
package com.lanratec.eid.sdk.backend.filters;

import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class Filter<Resource> implements Loggable {

    public abstract boolean contains(Resource object);

    public Filter<Resource> intersect(Filter<Resource> f) {
        // A composite filter knows how to merge another filter into itself
        if (f instanceof CompositeFilter) {
            return f.intersect(this);
        }
        else {
            return new CompositeFilter<>(this, f);
        }
    }

    public final List<Resource> apply(List<Resource> list) {
        BackendLogger.INSTANCE.d(new StringBuilder().append("Applying filter ").append(getLogTag()).toString());
        // A new list is filled instead of removing from the input, so the caller's list stays
        // unchanged and kept items retain their order.
        List<Resource> objects = new LinkedList<Resource>();
        Iterator<Resource> iterator = list.iterator();
        while (iterator.hasNext()) {
            Resource item = iterator.next();
            if (contains(item)) {
                objects.add(item);
            }
        }
        return objects;
    }

    public String convertToServerSideFilterString() {
        // By default no server side form exists, so null is returned.
        return null;
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }
}
