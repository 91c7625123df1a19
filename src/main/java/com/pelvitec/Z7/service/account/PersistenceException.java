package com.pelvitec.Z7.service.account;

/**
 * Thrown by the persistence store when a record cannot be written.
 */
public class PersistenceException extends Exception {
}
