/*
 * Receiving end of a data stream, linked to a command session by the id sent in its hello packet.
 * registerSubscription records, per subscription id, the variable names an output packet will
 * carry, with Time always first. handleOutputDataPacket reads the id from the packet header, looks
 * up the names and pairs them with the packet's doubles. Ids below the one just received are
 * forgotten, so a newer subscription replaces the older ones.
 */
package com.fenvetra.wsm.simcom;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SDSession extends SessionBase {
    private int associatedSessionId;
    private final Map<Integer, List<String>>  subscriptions;
    
    public SDSession(final String hostName, final int port, final int associatedSessionId) throws UnknownHostException, IOException, WSMComException {
        super(hostName, port);
        this.associatedSessionId = associatedSessionId;
        this.subscriptions = Collections.synchronizedMap(new HashMap<Integer, List<String>>());
    }
    
    @Override
    public void sendHelloPacket() throws IOException, WSMComException {
        sendPacket(WSMComPacket.mkHelloSDS(this.associatedSessionId));
    }
    
    /**
     * Id 0 needs no registration and maps a single value to Time. For example, names [a, b]
     * registered under 3 give [Time, a, b], and a packet with id 3 and payload [0.5, 1, 2] yields
     * {Time=0.5, a=1.0, b=2.0} and drops ids 1 and 2. A payload length that differs from the name
     * count raises WSMComException, and repeated names keep the last value.
     */
    public Map<String, Double> handleOutputDataPacket(final WSMComPacket packet) throws WSMComException {
        if (packet.header().packetType() != WSMComHeader.MMPacketType.MM_SDS_OUTPUT_DATA) {
            throw new WSMComException("Unexpected packet type");
        }
        final int subscriptionId = packet.header().field1();
        if (!this.subscriptions.containsKey(subscriptionId) && subscriptionId != 0) {
            throw new WSMComException("Unknown subscription");
        }
        // Drop subscriptions older than the one this packet belongs to.
        synchronized (this.subscriptions) {
            final Set<Integer> keys = this.subscriptions.keySet();
            final Iterator<Integer> it = keys.iterator();
            while (it.hasNext()) {
                final int key = it.next();
                if (key < subscriptionId) {
                    it.remove();
                }
            }
        }
        List<String> variables;
        if (subscriptionId == 0) {
            variables = new LinkedList<String>();
            variables.add("Time");
        }
        else {
            variables = this.subscriptions.get(subscriptionId);
        }
        final double[] values = packet.payloadAsDouble();
        if (values.length != variables.size()) {
            throw new WSMComException("Subscription does not match received data");
        }
        final Map<String, Double> dataSet = new HashMap<String, Double>(values.length);
        for (int idx = 0; idx < values.length; ++idx) {
            dataSet.put(variables.get(idx), values[idx]);
        }
        return dataSet;
    }
    
    public Map<String, Double> receiveSDSOutputDataPacket() throws IOException, WSMComException {
        final WSMComPacket packet = receivePacket();
        return this.handleOutputDataPacket(packet);
    }
    
    /**
     * Returns the payload doubles without checking the packet type or subscription.
     */
    public double[] receiveSDSOutputDataPacketAsArray() throws IOException, WSMComException {
        final WSMComPacket packet = receivePacket();
        return packet.payloadAsDouble();
    }
    
    /**
     * Copies the names, so later changes to the caller's list have no effect; registering an id
     * again replaces its names.
     */
    public void registerSubscription(final int subscriptionID, final List<String> variables) {
        final List<String> variablesCopy = new LinkedList<String>(variables);
        variablesCopy.add(0, "Time");
        this.subscriptions.put(subscriptionID, variablesCopy);
    }
}
