/*
 * Converts between the simulation's integer state codes and enum constants: a static map filled
 * once from every constant lets get resolve a code, and any code with no constant, such as 4,
 * yields MM_UNKNOWN instead of null.
 */
package com.fenvetra.wsm.simcom;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of the simulation
 */
public enum WSMSimulationState
{
	MM_UNKNOWN(0),
	MM_SIMULATION_NOT_STARTED(1), 
	MM_SIMULATION_RUNNING(2), 
	MM_SIMULATION_SUSPENDED(3),
	/**
	 * The session sets this state after close, and isConnected checks for it.
	 */
	MM_SIMULATION_DISCONNECTED(100);

    private static final Map<Integer, WSMSimulationState> lookUp = new HashMap<Integer, WSMSimulationState>();
    private final int code;
    static{
        for(WSMSimulationState ss : EnumSet.allOf(WSMSimulationState.class)){
            lookUp.put(ss.getCode(), ss);
           }
       }
    WSMSimulationState(int code){
    	this.code = code;
    }
    public int getCode() {
    	return code; 
    }


    public static WSMSimulationState get(int code) {
    	WSMSimulationState type = lookUp.get(code);
    	if (type == null)
    		return WSMSimulationState.MM_UNKNOWN;
    	else
    		return type;
    }

};
