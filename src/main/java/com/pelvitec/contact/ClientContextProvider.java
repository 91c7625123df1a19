package com.pelvitec.contact;

/**
 * Gives the client context once it is built (ItemFactory asks for it lazily).
 */
public interface ClientContextProvider {
    ClientContext getClientContext();
}
