package com.pelvitec.Z7.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Listeners decode one event-id both as a CallbackType and as an IM callback (AccountRef), so each
 * id must map back to its own constant and to nothing in the other set; a missing id (0) maps to
 * neither.
 */
public class CallbackTypeTest {

    @Test
    public void eventIdsMapBackAndDoNotOverlap() {
        for (CallbackType type : CallbackType.values()) {
            assertEquals(type, CallbackType.fromId(type.getCode()));
            assertNull(AccountRef.fromId(type.getCode()));
        }
        for (AccountRef ref : AccountRef.values()) {
            assertEquals(ref, AccountRef.fromId(ref.getCode()));
            assertNull(CallbackType.fromId(ref.getCode()));
        }
        assertNull(CallbackType.fromId(0));
        assertNull(AccountRef.fromId(0));
    }
}
