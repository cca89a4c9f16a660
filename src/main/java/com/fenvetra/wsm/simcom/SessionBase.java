/*
 * Shared socket transport for the sessions. connectToSimulation opens the socket and buffered
 * streams, sends the subclass's hello packet and reads the session id from the reply. After that,
 * sendPacket writes a header followed by any payload, and receivePacket reads one whole packet
 * back. Both use the streams created in connectToSimulation, so they need it to have run first.
 */
package com.fenvetra.wsm.simcom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public abstract class SessionBase {
	private String hostName;
    private int port;
    private int sessionId;
    private Socket socket;
    private BufferedInputStream inBuffer;
    private BufferedOutputStream outBuffer;
    
    public SessionBase(final String hostName, final int port) {
        this.hostName = hostName;
        this.port = port;
        this.socket = null;
        // A value of -1 means no id is known, either before connecting or when the reply held no
        // integer.
        this.sessionId = -1;
    }
    
    public abstract void sendHelloPacket() throws IOException, WSMComException;
    
    /**
     * Does nothing before a connection is made, and swallows any IOException raised while closing.
     */
    public void close() throws IOException {
        try {
            if (this.socket != null) {
                this.outBuffer.close();
                this.inBuffer.close();
                this.socket.close();
            }
        }
        catch (IOException ex) {}
    }
    
    /**
     * The payload is written only when the header length is positive, and the single flush sends
     * header and payload together.
     */
    public void sendPacket(final WSMComPacket packet) throws IOException {
        this.outBuffer.write(packet.header().packHeader());
        if (packet.header().length() > 0L) {
            this.outBuffer.write(packet.payload());
        }
        this.outBuffer.flush();
    }
    
    /**
     * Reads the payload in pieces of at most 8192 bytes until the header length is reached, so a
     * length of 20000 takes at least three reads of 8192, 8192 and 3616 bytes. End of stream
     * before that raises WSMComException. The version is checked only after the payload has been
     * consumed, which leaves the stream at a packet boundary.
     */
    public WSMComPacket receivePacket() throws IOException, WSMComException {
        final WSMComHeader header = this.receiveHeader();
        byte[] payload = null;
        final long length = header.length();
        if (length > 0L) {
            // A length above Integer.MAX_VALUE is rejected because no byte array can hold it.
            if (length > Integer.MAX_VALUE) {
                throw new WSMComException("Failed to receive packet");
            }
            final byte[] chunk = new byte[(int)Math.min(length, 8192L)];
            final ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
            long bytesRead = 0L;
            do {
                final int c = this.inBuffer.read(chunk, 0, (int)Math.min(chunk.length, length - bytesRead));
                if (c == -1) {
                    throw new WSMComException("Failed to receive packet");
                }
                received.write(chunk, 0, c);
                bytesRead += c;
            } while (bytesRead < length);
            payload = received.toByteArray();
        }
        if (header.protocolVersion() != WSMComPacket.protocolVersion) {
            throw new WSMComException("Incompatible protocol version");
        }
        if (header.packetType() == WSMComHeader.MMPacketType.MM_CMD_ERROR) {
            // An error reply becomes an exception carrying the server text, empty if it has none.
            throw new WSMComException(payload == null ? "" : new String(payload));
        }
        return new WSMComPacket(header, payload);
    }
    
    public int getSessionId() {
        return sessionId;
    }
    
    /**
     * A reply of {17} gives session id 17 once the braces are stripped; any packet type other than
     * a reply raises WSMComException with no message.
     */
    public void connectToSimulation() throws UnknownHostException, IOException, WSMComException {
        this.socket = new Socket(this.hostName, this.port);
        this.inBuffer = new BufferedInputStream(this.socket.getInputStream());
        this.outBuffer = new BufferedOutputStream(this.socket.getOutputStream());
        this.sendHelloPacket();
        final WSMComPacket reply = this.receivePacket();
        if (reply.header().packetType() == WSMComHeader.MMPacketType.MM_CMD_REPLY) {
            String idString = reply.payloadAsString();
            idString = idString.replace("{", "");
            idString = idString.replace("}", "");
            try {
                this.sessionId = Integer.parseInt(idString);
            }
            catch (NumberFormatException e) {
            	sessionId = -1;
            }
        }
        else {
            throw new WSMComException();
        }
    }
    
    protected WSMComHeader receiveHeader() throws IOException, WSMComException {
        final byte[] buffer = new byte[WSMComHeader.size];
        // A header may arrive in pieces, so reads go on until all 8 bytes are in.
        for (int n = 0; n < buffer.length; ) {
            final int c = this.inBuffer.read(buffer, n, buffer.length - n);
            if (c == -1) {
                throw new WSMComException("Failed to receive packet");
            }
            n += c;
        }
        return new WSMComHeader(buffer);
    }
}
