/*
 * Matches asset requests whose token is in a set fixed at construction. It gives a server side
 * filter string only when it holds exactly one token, and prints its tokens in braces.
 */
package com.lanratec.eid.sdk.backend.filters;

import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.utils.Token;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TokenFilter extends Filter {

    /**
     * Duplicate tokens passed in collapse here, and iteration follows HashSet order, so printed
     * order is not fixed.
     */
    private final Set<Token> tokens = new HashSet<>();

    public TokenFilter(Token... tokens) {
        this.tokens.addAll(Arrays.asList(tokens));
    }

    @Override
    public boolean contains(Object o) {
        // The raw-typed override casts, so any non-AssetRequest argument throws
        // ClassCastException.
        return contains((AssetRequest) o);
    }

    public boolean contains(AssetRequest object) {
        return tokens.contains(object.getToken());
    }

    @Override
    public String convertToServerSideFilterString() {
        // Only a single token can be expressed as a server side filter
        if (tokens.size() != 1) {
            return null;
        }
        else {
            return tokens.iterator().next().asString();
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // The separator precedes every token but the first, so tokens A and B print as "{A, B}"
        // and an empty set prints "{}".
        boolean first = true;
        Iterator<Token> iterator = tokens.iterator();
        while (iterator.hasNext()) {
            Token token = iterator.next();
            if (first) {
                first = false;
            }
            else {
                builder.append(", ");
            }
            builder.append(token.asString());
        }
        builder.append("}");
        return builder.toString();
    }
}
