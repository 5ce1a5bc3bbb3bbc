package com.lanratec.eid.sdk.backend.assets;

import com.lanratec.eid.sdk.backend.assets.AssetRequest.Action;
import com.lanratec.eid.sdk.backend.filters.Filter;

import java.util.EnumSet;

/**
 * {@link Filter} implementation to filter a collection of {@link AssetRequest} by {@link Action}.
 */
public class ActionFilter extends Filter<AssetRequest> {

	private final EnumSet<Action> actions;

	/**
	 * Creates a new action filter.
	 *
	 * @param action The action to be included in the filter.
	 */
	public ActionFilter(Action action) {
		// EnumSet.of rejects a null action with a NullPointerException, so a filter always holds
		// at least one action.
		this.actions = EnumSet.of(action);
	}

	/**
	 * Creates a new action filter.
	 *
	 * @param action  The first action to be included in the filter.
	 * @param actions Any additional action to be included in the filter.
	 */
	public ActionFilter(Action action, Action... actions) {
		// Repeated actions collapse into one entry, so passing the same action twice matches the
		// same requests as passing it once.
		this.actions = EnumSet.of(action, actions);
	}

	@Override
	public boolean contains(AssetRequest item) {
        return actions.contains(item.getAction());
	}

	/**
	 * Returns a string representation of this action filter.
	 *
	 * @return a string representation of this action filter.
	 */
	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
		sb.append("{");
        boolean first = true;
        // An EnumSet iterates in enum declaration order, not argument order, so the text is the
        // same however the actions were passed, e.g. "{A, B}".
        for (Action action : actions) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(action.toString());
        }
		sb.append("}");
        return sb.toString();
	}
}
