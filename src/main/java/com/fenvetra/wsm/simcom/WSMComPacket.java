package com.fenvetra.wsm.simcom;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

/**
 * A collection of data that is transferred in one piece between the two sides of the SimCom protocol connection
 */
public class WSMComPacket {
	/**
	 * Written into the version byte of every header built by the factory methods below.
	 */
	public static final int protocolVersion = 1;
	private	final WSMComHeader header_; 
	private final byte[] payload_;
	
	/**
	 * Construct a packet without payload
	 * @param header The header for this packet with the specified type
	 */
	public WSMComPacket(WSMComHeader header) {
		header_ = header;
		// Packets built this way have a null payload, so the payload conversions below throw if
		// called on them.
		payload_ = null;
	}
	
	/**
	 * Construct a packet with a data payload
	 * @param header The header for this packet with the specified type
	 * @param payload The payload data for this packet
	 */
	public WSMComPacket(WSMComHeader header, byte[] payload) {
		header_ = header;
		payload_ = payload;
	}
	
	/**
	 * The packet header
	 * @return the header
	 */
	public WSMComHeader header() {return header_;}
	
	/**
	 * The raw payload data
	 * @return the payload bytes
	 */
	public byte[] payload() {return payload_;};
	
	/**
	 * The payload transmogrified into a string
	 * @return the payload as a string
	 */
	public String payloadAsString() {return new String(payload_);};
	
	
	/**
	 * The payload transmogrified into a double
	 * @return the payload as little endian doubles
	 */
	public double[] payloadAsDouble() {
		ByteBuffer buf = ByteBuffer.wrap(payload_);
		// Must be set before asDoubleBuffer, because the view takes its byte order from the buffer
		// at creation time.
		buf.order(ByteOrder.LITTLE_ENDIAN);
		DoubleBuffer dbuf = buf.asDoubleBuffer();
		// Integer division, so up to 7 trailing bytes that do not fill a whole double are ignored.
		double[] values = new double[payload_.length/8];
		dbuf.get(values);
		return values;
	};
	


	public String toString()
	{
		return getClass().getName() + "(" + 
			header_.toString() + ")";
	}
	
	// Packet constructors
	
	/**
	 * Construct a HELLO SCS packet
	 */
	public static WSMComPacket mkHelloSCS() {
		WSMComHeader header = new WSMComHeader(protocolVersion, WSMComHeader.MMPacketType.MM_HELLO_SCS, 0, 0, 0);
		return new WSMComPacket(header);
	}
	
	
	/**
	 * Construct a HELLO SDS packet
	 * 
	 * @param associatedSessionID
	 * @throws WSMComException
	 */
	public static WSMComPacket mkHelloSDS(int associatedSessionID) throws WSMComException {
		try {
			// Payload is the session id in braces; for example id 42 gives "{42}", which is 4
			// bytes.
			String payloadString = "{" + String.valueOf(associatedSessionID) + "}";
			byte[] payload = payloadString.getBytes("ASCII");
			
			WSMComHeader header = new WSMComHeader(protocolVersion, WSMComHeader.MMPacketType.MM_HELLO_SDS, 0, 0, payload.length);
			
			return new WSMComPacket(header, payload);
		} catch (UnsupportedEncodingException e) {
			throw new WSMComException("Failed to create HELLO SDS packet");
		}
	}
	
	/**
	 * Construct a HELLO SDS packet
	 * 
	 * @param subscription
	 * @throws WSMComException
	 */
	public static WSMComPacket mkHelloSDS(String[] subscription) throws WSMComException {
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append("{");
			boolean isFirst = true;
			for (int idx = 0; idx < subscription.length; idx++) {
				String varName = subscription[idx];
				if (!isFirst)
					buffer.append(", ");

				// Names are quoted but not escaped, so a name containing a quote yields malformed
				// text; an empty array gives "{}".
				buffer.append("\"").append(varName).append("\"");
				isFirst = false;
			}
			buffer.append("}");
			String payloadString = buffer.toString();
			// Characters outside ASCII are replaced while encoding, and the header length counts
			// the encoded bytes.
			byte[] payload = payloadString.getBytes("ASCII");
			
			WSMComHeader header = new WSMComHeader(protocolVersion, WSMComHeader.MMPacketType.MM_HELLO_SDS, 0, 0, payload.length);
			
			return new WSMComPacket(header, payload);
		} catch (UnsupportedEncodingException e) {
			throw new WSMComException("Failed to create HELLO SDS packet");
		}
	}
	
	public static WSMComPacket mkSDSInput(double[] inputData) {
		// Eight bytes per double, little endian; three values give a 24-byte payload.
		byte[] payload = new byte[inputData.length*8];
		ByteBuffer buffer = ByteBuffer.wrap(payload);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		for (double doubleVal: inputData)
			buffer.putDouble(doubleVal);
		
		WSMComHeader header = new WSMComHeader(protocolVersion, WSMComHeader.MMPacketType.MM_SDS_INPUT_DATA, 0, 0, payload.length);
		return new WSMComPacket(header, payload);
	}
	
	public static WSMComPacket mkCmd(byte[] payload) {
		// The length comes from the array, so a null payload throws here.
		WSMComHeader header = new WSMComHeader(protocolVersion, WSMComHeader.MMPacketType.MM_CMD, 0, 0, payload.length);
		return new WSMComPacket(header, payload);
	}
}
