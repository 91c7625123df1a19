/*
 * Process-wide static table mapping a type byte to its RecordCodec; registering a byte again
 * replaces the earlier codec, and an unregistered byte looks up as null.
 */
package com.pelvitec.report;

import com.pelvitec.report.codec.RecordCodec;

import java.util.HashMap;
import java.util.Map;

public final class BlockRegistry
{

    private static Map registry = new HashMap();

    public static void register( RecordCodec codec, byte codecType )
    {
        registry.put( codecType, codec );
    }

    public static RecordCodec lookup( byte codecType )
    {
        return (RecordCodec) registry.get( codecType );
    }

}
