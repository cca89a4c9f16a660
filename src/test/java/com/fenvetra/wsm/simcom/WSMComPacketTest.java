/*
 * Checks that packHeader and WSMComHeader's byte-array constructor round-trip every field,
 * including a length above the signed 32-bit range, and that an undefined type byte gives
 * MM_UNKNOWN. It also checks that payloadAsDouble gives back exactly the doubles mkSDSInput
 * stored.
 */
package com.fenvetra.wsm.simcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WSMComPacketTest {
	@Test
	public void headerRoundTripKeepsFieldsAndLargeLength() {
		WSMComHeader header = new WSMComHeader(1, WSMComHeader.MMPacketType.MM_SDS_OUTPUT_DATA, 7, 2, 0xFFFFFFF0L);
		WSMComHeader read = new WSMComHeader(header.packHeader());
		assertEquals(1, read.protocolVersion());
		assertEquals(WSMComHeader.MMPacketType.MM_SDS_OUTPUT_DATA, read.packetType());
		assertEquals(7, read.field1());
		assertEquals(2, read.field2());
		assertEquals(0xFFFFFFF0L, read.length());
		assertEquals(WSMComHeader.MMPacketType.MM_UNKNOWN, new WSMComHeader(new byte[] {1, 42, 0, 0, 0, 0, 0, 0}).packetType());
	}

	@Test
	public void inputDoublesComeBack() {
		double[] values = {1.5, -2.25, 1e300};
		WSMComPacket packet = WSMComPacket.mkSDSInput(values);
		// Three doubles at 8 bytes each.
		assertEquals(24L, packet.header().length());
		assertArrayEquals(values, packet.payloadAsDouble(), 0.0);
	}
}
