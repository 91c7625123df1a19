package com.pelvitec.sync.listeners;

/**
 * Declares no members of its own beyond those of Listenable.
 */
public interface Watchable extends Listenable {
// empty interface
}
