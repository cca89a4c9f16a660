/*
 * Background reader that turns packets from an SDSession into listener calls. run loops on
 * receivePacket. Each output-data packet is decoded into a name-to-value map for the data
 * listeners, and the state number in its header field2 is compared with the last one seen, so
 * state listeners fire only on a change. Other packet types are skipped. The loop ends only
 * through an exception, and any IOException or WSMComException, including an error reply or a
 * subscription mismatch, is reported as MM_SIMULATION_DISCONNECTED.
 */
package com.fenvetra.wsm.simcom;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SimulationDataStream implements Runnable {
	private SDSession session;
    private final Set<NewSimulationDataListener> newDataListenerSet;
    private final Set<NewSimulationStateListener> newSimulationStateListenerSet;
    /**
     * Last state seen, written only by the constructor and run; starting at
     * MM_SIMULATION_NOT_STARTED means the first packet carrying any other state fires a notice.
     */
    private WSMSimulationState simulationState;
    
    public SimulationDataStream(final SDSession session) {
        this.session = session;
        this.newDataListenerSet = new HashSet<NewSimulationDataListener>();
        this.newSimulationStateListenerSet = new HashSet<NewSimulationStateListener>();
        this.simulationState = WSMSimulationState.MM_SIMULATION_NOT_STARTED;
    }
    
    /**
     * Listeners are kept in a set, so adding the same one twice registers it once.
     */
    public void addNewDataListener(final NewSimulationDataListener listener) {
        synchronized (this.newDataListenerSet) {
            this.newDataListenerSet.add(listener);
        }
    }
    
    public void removeNewDataListener(final NewSimulationDataListener listener) {
        synchronized (this.newDataListenerSet) {
            this.newDataListenerSet.remove(listener);
        }
    }
    
    public void addNewSimulationStateListener(final NewSimulationStateListener listener) {
        synchronized (this.newSimulationStateListenerSet) {
            this.newSimulationStateListenerSet.add(listener);
        }
    }
    
    public void removeNewSimulationStateListener(final NewSimulationStateListener listener) {
        synchronized (this.newSimulationStateListenerSet) {
            this.newSimulationStateListenerSet.remove(listener);
        }
    }
    
    /**
     * Blocks on the socket and returns only when reading fails. Data listeners hear about a packet
     * before any state change it carries. An unchecked exception thrown by a listener leaves run
     * without a disconnect notice.
     */
    @Override
    public void run() {
        try {
            while (true) {
                final WSMComPacket packet = this.session.receivePacket();
                switch (packet.header().packetType()) {
                    case MM_SDS_OUTPUT_DATA: {
                        final Map<String, Double> data = this.session.handleOutputDataPacket(packet);
                        this.fireNewDataListener(data);
                        final WSMSimulationState newState = WSMSimulationState.get(packet.header().field2());
                        if (newState != this.simulationState) {
                            this.fireNewSimulationStateListener(newState);
                            this.simulationState = newState;
                        }
                        continue;
                    }
                }
            }
        }
        catch (IOException ex) {
            this.fireNewSimulationStateListener(WSMSimulationState.MM_SIMULATION_DISCONNECTED);
        }
        catch (WSMComException ex) {
            this.fireNewSimulationStateListener(WSMSimulationState.MM_SIMULATION_DISCONNECTED);
        }
    }
    
    private void fireNewDataListener(final Map<String, Double> data) {
        synchronized (this.newDataListenerSet) {
            // Listeners run on the reader thread while the set is locked; adding or removing a
            // listener from inside a callback on another thread blocks until it returns. A copy is
            // walked, so a callback may add or remove listeners itself.
            for (final NewSimulationDataListener listener : new HashSet<NewSimulationDataListener>(this.newDataListenerSet)) {
                listener.newData(data);
            }
        }
    }
    
    /**
     * Locks and copies the set the same way fireNewDataListener does.
     */
    private void fireNewSimulationStateListener(final WSMSimulationState state) {
        synchronized (this.newSimulationStateListenerSet) {
            for (final NewSimulationStateListener listener : new HashSet<NewSimulationStateListener>(this.newSimulationStateListenerSet)) {
                listener.newState(state);
            }
        }
    }

    public interface NewSimulationDataListener
    {
    	/**
    	 * Receives a new map built for each packet.
    	 */
    	void newData(final Map<String, Double> data);
    }
    
    public interface NewSimulationStateListener
    {
        void newState(final WSMSimulationState state);
    }
}
