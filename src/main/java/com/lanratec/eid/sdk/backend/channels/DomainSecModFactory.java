/*
 * Builds DomainSecMod as a DomainSecModImpl over the root store from RootStoreFactory; the context
 * argument is accepted but not used.
 */
package com.lanratec.eid.sdk.backend.channels;

import android.content.Context;

import com.lanratec.eid.sdk.backend.security.RootStoreFactory;

/**
 * Creates instances of DomainSecMod.
 */
public final class DomainSecModFactory
{
    private DomainSecModFactory(  ) {}

    public static DomainSecMod create( Context context )
    {
        return new DomainSecModImpl( RootStoreFactory.get() );
    }
}
