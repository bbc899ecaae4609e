/*
 * Carries a client's session id, version and url as card 0; write and read use the same field
 * order, so the body round-trips.
 */
package de.evmevex.delivery.codec.packets;

import de.evmevex.delivery.codec.MergedByteBuf;
import de.evmevex.delivery.codec.Packet;

/**
 * The body is an int followed by two length-prefixed strings. The read order must stay session,
 * version, url.
 */
public class ClientRegisterPacket implements Packet {
	
	private int session;
	private String version;
	private String url;
	
	/**
	 * The decoder calls this through newInstance, then read fills the fields.
	 */
	public ClientRegisterPacket() {
	}
	
	public ClientRegisterPacket(int session, String version, String url) {
		this.session = session;
		this.version = version;
		this.url = url;
	}
	
	@Override
	public void write(MergedByteBuf buf) {
		// session is boxed to a non-null Integer here, so its 4 bytes are always written.
		buf.writeNextInteger(session);
		buf.writeNextString(version);
		buf.writeNextString(url);
	}
	
	@Override
	public void read(MergedByteBuf buf) {
		session = buf.readNextInteger();
		version = buf.readNextString();
		url = buf.readNextString();
	}
	
	public int getSession() {
		return session;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getURL() {
		return url;
	}
}
