/*
 * Data stream session whose hello packet carries the subscribed variable names directly, with
 * plain double arrays going both ways: receiveData returns a packet's payload without checking it,
 * and sendData wraps values in an input packet.
 */
package com.fenvetra.wsm.simcom;

import java.io.IOException;
import java.net.UnknownHostException;

public class SimpleSDSession extends SessionBase {
    private String[] subscription;
    
    public SimpleSDSession(final String hostName, final int port, final String[] subscription) throws UnknownHostException, IOException, WSMComException {
        super(hostName, port);
        this.subscription = subscription;
    }
    
    @Override
    public void sendHelloPacket() throws IOException, WSMComException {
        sendPacket(WSMComPacket.mkHelloSDS(this.subscription));
    }
    
    public double[] receiveData() throws IOException, WSMComException {
        final WSMComPacket packet = receivePacket();
        return packet.payloadAsDouble();
    }
    
    public void sendData(final double[] data) throws IOException {
        final WSMComPacket packet = WSMComPacket.mkSDSInput(data);
        sendPacket(packet);
    }
}
