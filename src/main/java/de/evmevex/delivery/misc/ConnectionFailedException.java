/*
 * Unchecked exception with just a message; throwing it needs no throws clause.
 */
package de.evmevex.delivery.misc;

public class ConnectionFailedException extends RuntimeException {
	
	public ConnectionFailedException(String message) {
		super(message);
	}
}
