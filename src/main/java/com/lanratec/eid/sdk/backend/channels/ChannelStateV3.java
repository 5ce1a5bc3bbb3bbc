/*
 * Serializes and rebuilds a version-3 channel state made of a token, a domain, two wrapped keys, a
 * chain hash and two registration ids. write emits a leading 3 and then the fields in a fixed
 * order, and readChannel consumes the fields in that same order, so the two must change together.
 * fromDomain, read and bind pack their arguments into an Object array for dispatch. dispatch
 * switches on a value computed from its three int parameters to call createEmpty or readChannel,
 * or to return the constant 3.
 */
package com.lanratec.eid.sdk.backend.channels;

import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;

import java.io.IOException;

/**
 * Channel state V3, including the Firebase registration.
 */
public class ChannelStateV3 extends ChannelState
{
    private int version = 3;

    public ChannelStateV3(Token token, Domain domain, byte[] wrappedChannelKey, byte[] masterWrappedChannelKey, byte[] chainHash, String gcmRegistrationId, String fcmRegistrationId)
    {
        super( token, domain, wrappedChannelKey, masterWrappedChannelKey, chainHash, gcmRegistrationId, fcmRegistrationId );
    }

    static ChannelState fromDomain( Domain domain )
    {
        // The one-element array matches what createEmpty expects, with the Domain at args[0].
        return (ChannelState) dispatch( new Object[] { domain }, 615643483 * -125283619, -615643483 * 475710474, (int) System.currentTimeMillis() );
    }

    static ChannelState read( AuthenticatedInputStream in, IndexedMap<Token, Domain> domainMap ) throws IOException
    {
        // The array order (stream, then map) must stay as it is, because readChannel casts args[0]
        // and args[1] in that order.
        return (ChannelState) dispatch( new Object[] { in, domainMap }, -1379988399 * 747609450, 1379988399 * -520870904, (int) System.currentTimeMillis() );
    }

    @Override
    public void write( AuthenticatedOutputStream out ) throws IOException
    {
        // This leading 3 is the version marker, and readChannel starts at the token bytes without
        // reading it.
        out.write( 3 );

        out.write( token.asBytes() );
        out.write( domain.getToken().asBytes() );

        // A state built by createEmpty has null keys, so it cannot be written until both wrapped
        // keys are set.
        if ( wrappedChannelKey == null )
            throw new IllegalStateException( "No use writing a channel state without valid key" );

        out.write( wrappedChannelKey );

        if ( masterWrappedChannelKey == null )
            throw new IllegalStateException( "No use writing channel without valid master key" );

        out.write( masterWrappedChannelKey );
        out.write( chainHash );

        // Null ids are written as empty strings, so the stream does not tell null apart from
        // empty.
        out.write( ( gcmRegistrationId != null ) ? gcmRegistrationId : "" );
        out.write( ( fcmRegistrationId != null ) ? fcmRegistrationId : "" );
    }

    @Override
    public ChannelState upgrade()
    {
        // V3 is the current layout, so upgrading returns the same instance.
        return this;
    }

    @Override
    protected final int bind()
    {
        // The unboxing only succeeds when dispatch takes its default branch and returns the
        // Integer 3; the other branches return a ChannelState.
        return ((Integer) dispatch( new Object[] { this }, 313307005 * 177482562, -313307005 * 177482562, System.identityHashCode( this ) )).intValue();
    }

    private static Object createEmpty(Object[] args) {
        Domain domain = (Domain) args[0];
        // Null keys, hash and ids mark an empty state, which write rejects as it is.
        return new ChannelStateV3(emptyToken, domain, null, null, null, null, null);
    }

    @SuppressWarnings("unchecked")
    private static Object readChannel(Object[] args) {
        try {
            AuthenticatedInputStream input = (AuthenticatedInputStream) args[0];
            IndexedMap<Token, Domain> domainMap = (IndexedMap) args[1];
            // Java evaluates the arguments left to right, so the reads follow write's order:
            // token, domain token, both keys, chain hash, then the two ids. The domain is looked
            // up by its token in domainMap.
            return new ChannelStateV3(
                new Token(input.readBytes()),
                domainMap.get(Token.wrap(input.readBytes())),
                input.readBytes(),
                input.readBytes(),
                input.readBytes(),
                input.readString(),
                input.readString()
            );
        } catch (Throwable th) {
            // Any failure, including an IOException from the stream, propagates unchanged rather
            // than wrapped.
            throw sneakyThrow(th);
        }
    }

    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        Object obj;
        // Result 1 builds an empty state, 2 reads one from a stream, and any other value returns
        // the version number.
        switch (-55 * key1 + -55 * key2 + 56 * (key2 | ~(key1 | seed)) + -56 * ~(key1 | key2) + 56 * (key1 | ~(~seed | key2))) {
            case 1:
                obj = createEmpty(args);
                break;
            case 2:
                obj = readChannel(args);
                break;
            default:
                // version number of this channel state
                obj = 3;
                break;
        }
        return obj;
    }

    // rethrows checked exceptions from methods that don't declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
