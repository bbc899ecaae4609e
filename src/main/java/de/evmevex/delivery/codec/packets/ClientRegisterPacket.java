package de.evmevex.delivery.codec.packets;

import de.evmevex.delivery.codec.MergedByteBuf;
import de.evmevex.delivery.codec.Packet;

/**
 * The body is an int followed by two length-prefixed strings. The read order must stay user,
 * version, url.
 */
public class ClientRegisterPacket implements Packet {
	
	private int user;
	private String version;
	private String url;
	
	public ClientRegisterPacket() {
	}
	
	/**
	 * The session argument is stored as user.
	 */
	public ClientRegisterPacket(int session, String version, String url) {
		this.user = session;
		this.version = version;
		this.url = url;
	}
	
	@Override
	public void write(MergedByteBuf buf) {
		buf.writeNextInteger(user);
		buf.writeNextString(version);
		buf.writeNextString(url);
	}
	
	@Override
	public void read(MergedByteBuf buf) {
		user = buf.readNextInteger();
		version = buf.readNextString();
		url = buf.readNextString();
	}
	
	public int getUser() {
		return user;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getURL() {
		return url;
	}
}
