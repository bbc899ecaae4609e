/*
 * Wraps a Netty ByteBuf with sequential helpers that packets use to write their fields and read
 * them back; reads must mirror writes field for field. Each writer returns without writing
 * anything when its argument is null, so that field adds no bytes to the wire.
 */
package de.evmevex.delivery.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MergedByteBuf {
	
	private final ByteBuf buffer;
	
	MergedByteBuf(ByteBuf wrapped) {
		this.buffer = wrapped;
	}
	
	public void writeNextBoolean(Boolean b) {
		if (b == null) {
			return;
		}
		buffer.writeBoolean(b);
	}
	
	public boolean readNextBoolean() {
		return buffer.readBoolean();
	}
	
	public void writeNextInteger(Integer i) {
		if (i == null) {
			return;
		}
		buffer.writeInt(i);
	}
	
	public int readNextInteger() {
		return buffer.readInt();
	}
	
	public void writeNextLong(Long l) {
		if (l == null) {
			return;
		}
		buffer.writeLong(l);
	}
	
	public Long readNextLong() {
		return buffer.readLong();
	}
	
	public void writeNextString(String str) {
		if (str == null) {
			return;
		}
		// Length prefix is the encoded byte count, matching readNextString
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		buffer.writeInt(bytes.length);
		buffer.writeBytes(bytes);
	}
	
	/**
	 * Reads a 4-byte length, then that many UTF-8 bytes; a negative length, or one larger than
	 * what is readable (for example 5 with 3 bytes left), throws before the array is allocated.
	 */
	public String readNextString() {
		int length = buffer.readInt();
		if (length < 0 || length > buffer.readableBytes()) {
			throw new IndexOutOfBoundsException("String length " + length + " exceeds readable bytes " + buffer.readableBytes());
		}
		byte[] bytes = new byte[length];
		buffer.readBytes(bytes, 0, length);
		return new String(bytes, StandardCharsets.UTF_8);
	}
	
	/**
	 * Joins the entries with "@", so ["a","b"] is sent as "a@b"; a null or empty list is sent as
	 * "0". The joined text goes out as one length-prefixed string.
	 */
	public void writeNextStringList(List<String> newList) {
		// An empty list is sent as the single marker entry "0"
		if (newList == null || newList.isEmpty()) {
			newList = new ArrayList<>();
			newList.add("0");
		}
		String finalOut = "";
		Iterator<String> iterator = newList.iterator();
		while (iterator.hasNext()) {
			finalOut = finalOut + iterator.next() + "@";
		}
		
		// Drops the trailing "@" left by the loop, so "a@b@" becomes "a@b".
		finalOut = finalOut.substring(0, finalOut.length() - 1);
		writeNextString(finalOut);
	}
	
	public List<String> readNextStringList() {
		String s = readNextString();
		// Arrays.asList returns a fixed-size list, so callers can't add to a non-empty result; the
		// "0" marker instead yields a new, growable empty list.
		List<String> list = Arrays.asList(s.split("@"));
		if (list.size() == 1 && list.contains("0")) {
			return new ArrayList<>();
		}
		return list;
	}
	
	public ByteBuf getBuffer() {
		return buffer;
	}
}
