/*
 * Unchecked exception holding only a message; no cause is kept with it.
 */
package de.evmevex.delivery.misc;

public class NoSuchPacketException extends RuntimeException {
	
	public NoSuchPacketException(String message) {
		super(message);
	}
}
