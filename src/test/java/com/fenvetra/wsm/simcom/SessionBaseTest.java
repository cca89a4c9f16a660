/*
 * Plays the server on a free local port: it reads 8 bytes from the client, then sends the reply
 * header in two writes 200 ms apart, so SCSession must gather all 8 header bytes before it takes
 * its session id from the payload {42}.
 */
package com.fenvetra.wsm.simcom;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SessionBaseTest {
	@Test
	public void headerInPieces() throws Exception {
		try (final ServerSocket peer = new ServerSocket(0)) {
			Thread thread = new Thread(() -> {
				try (Socket socket = peer.accept()) {
					new DataInputStream(socket.getInputStream()).readFully(new byte[8]);
					OutputStream out = socket.getOutputStream();
					// Version 1, packet type 4 and two zero fields; the little-endian length 4
					// comes in the second write.
					out.write(new byte[] {1, 4, 0, 0});
					out.flush();
					Thread.sleep(200);
					out.write(new byte[] {4, 0, 0, 0, '{', '4', '2', '}'});
					out.flush();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			thread.start();
			SCSession session = new SCSession("localhost", peer.getLocalPort());
			session.connectToSimulation();
			assertEquals(42, session.getSessionId());
			session.close();
			thread.join();
		}
	}
}
