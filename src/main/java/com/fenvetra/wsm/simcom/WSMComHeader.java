package com.fenvetra.wsm.simcom;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The SimCom packet header with type and size information about the payload
 */
public class WSMComHeader {
	/**
	 * Fixed wire size of the header in bytes: version, type and two reserved fields at one byte
	 * each, then a four-byte little endian payload length.
	 */
	public static final int size = 8;
	
	private final int protocolVersion_;
	private final MMPacketType packetType_;
	private final int field1_;
	private final int field2_;
	/**
	 * Held as long so the full unsigned 32-bit range read from the wire stays non-negative.
	 */
	private final long length_;
	

	/**
	 * The Mathematica session command packet types
	 */
	public enum MMPacketType
	{
		MM_UNKNOWN(0),
		MM_HELLO_SCS(1),
		MM_HELLO_SDS(2),
		MM_CMD(3),
		MM_CMD_REPLY(4),
		MM_CMD_ERROR(5),
		MM_SDS_OUTPUT_DATA(6),
		MM_SDS_OUTPUT_DATA_END(7),
		MM_SDS_INPUT_DATA(8);
		
	    private final int code;

	    MMPacketType(int code){
	    	this.code = code;
	    }

	    public int getCode() { 
	    	return code; 
	    }
	    
	    
	    private static final Map<Integer, MMPacketType> lookUp = new HashMap<Integer, MMPacketType>();
	    static{
	        for(MMPacketType pt : EnumSet.allOf(MMPacketType.class)){
	            lookUp.put(pt.getCode(), pt);
	        }
	    }

	    /**
	     * Instance method, so it needs an existing constant to call it; unmapped codes come back
	     * as MM_UNKNOWN rather than null.
	     */
	    public MMPacketType get(int code){
	    	MMPacketType type = lookUp.get(code);
	    	if (type == null)
	    		return MM_UNKNOWN;
	    	else
	    		return type;
	    }
	};
	
	
	/**
	 * Construct a header from raw binary data
	 * @param data the raw header bytes
	 */
	WSMComHeader(byte[] data)
	{
		LittleEndianBuffer buf = new LittleEndianBuffer(data);
		protocolVersion_ = buf.getUByte(0);
		int packetTypeByte = buf.getUByte(1);
		field1_ = buf.getUByte(2);
		field2_ = buf.getUByte(3);
		// Bytes 4..7, least significant first; for example 10 00 00 00 reads as 16.
		length_ = buf.getUInt32(4);
		
		// Codes with no matching constant, including 0, become MM_UNKNOWN, so an unexpected type
		// byte never throws here.
		packetType_ = getPacketType(packetTypeByte);
	}
	
	/**
	 * Construct a header with the specified field values
	 */
	WSMComHeader(int protocolVersion, MMPacketType packetType, int field1, int field2, long length)
	{
		protocolVersion_ = protocolVersion;
		packetType_ = packetType;
		field1_ = field1;
		field2_ = field2;
		length_ = length;
	}
	
	public String toString()
	{
		return getClass().getName() + "(" + 
			String.valueOf(protocolVersion_) + ", " + 
			packetType_.toString() + ", " + 
			String.valueOf(field1_) + ", " +
			String.valueOf(field2_) + ", " + 
			String.valueOf(length_) + ")";
	}


	/**
	 * Pack the header into a byte array
	 * 
	 * @return the packed header bytes
	 */
	public byte[] packHeader() {
		byte[] data = new byte[size];
		LittleEndianBuffer buf = new LittleEndianBuffer(data);
		buf.putUByte(0, protocolVersion_);
		// Each byte field keeps only its low 8 bits, so a value such as 256 is written as 0.
		buf.putUByte(1, packetType_.getCode());
		buf.putUByte(2, field1_);
		buf.putUByte(3, field2_);
		// Only the low 32 bits of the length are written; larger values wrap.
		buf.putUInt32(4, length_);
		return data;
	}
	
	/**
	 * Accessor for the protocol version
	 * @return the version number of the SimCom protocol packet
	 */
	public int protocolVersion() { return protocolVersion_; }
	
	/**
	 * Accessor for the packet type
	 * @return the type of the SimCom protocol packet
	 */
	public MMPacketType packetType() { return packetType_; }
	
	/**
	 * The first header field reserved for future use
	 * @return value of the field
	 */
	public int field1() { return field1_; }
	
	/**
	 * The second header field reserved for future use
	 * @return value of the field
	 */
	public int field2() { return field2_; }
	
	/**
	 * The size of the following payload
	 * @return the size of the packet payload in bytes
	 */
	public long length() { return length_; }

	
	// Private implementation details
	
	/**
	 * Get the packet type corresponding to the flag value extracted from a packet header
	 * @param flagValue the packet type code
	 * @return the matching packet type, or MM_UNKNOWN
	 */
	private MMPacketType getPacketType(int flagValue) {
		// Linear scan over the constants; this gives the same result as the enum's lookup map.
		for(MMPacketType packetType : MMPacketType.values()){
			if(packetType.getCode() == flagValue)
				return packetType;
		}
		return MMPacketType.MM_UNKNOWN;
	}
	
	/**
	 * Simple class to wrap the byte array and access multi-byte values in little endian format
	 */
	private class LittleEndianBuffer {
	
		private byte[] data_;
		
		LittleEndianBuffer(byte[] data)
		{
			data_ = data;
		}
		
		public void putUByte(int offset, int value) {
			data_[offset] = (byte)(value & 0xFF);
		}

		public int getUByte(int offset) {
			return data_[offset] & 0xFF;
		}

		public void putUInt32(int offset, long value) {
			data_[offset] = (byte)(value & 0xFF);
			data_[offset+1] = (byte)((value & 0xFF00) >> 8);
			data_[offset+2] = (byte)((value & 0xFF0000) >> 16);
			// The L suffix makes the mask a long; an int 0xFF000000 would be sign-extended and
			// also pick up bits 32 and above.
			data_[offset+3] = (byte)((value & 0xFF000000L) >> 24);
		}
		public long getUInt32(int offset) {
			int byte0 = getUByte(offset);
			int byte1 = getUByte(offset+1);
			int byte2 = getUByte(offset+2);
			int byte3 = getUByte(offset+3);
			// The shifted int can go negative when byte3 is 0x80 or more, so the mask restores the
			// unsigned value; for example FF FF FF FF gives 4294967295.
			return (byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24)) & 0xFFFFFFFFL;
		}
	}
}
