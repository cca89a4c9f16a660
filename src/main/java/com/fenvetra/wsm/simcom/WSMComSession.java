package com.fenvetra.wsm.simcom;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The SimCom client for communicating with a simulation.
 *
 */
public class WSMComSession {
	private final SCSession scSession;
	private final SDSession sdSession;
	private List<String> subscribedVariables = new LinkedList<String>();
	private Thread dataStreamThread;
	private final SimulationDataStream dataStream;
	private volatile WSMSimulationState state;
	
	/**
	 * Constructs a new SimCom session object and connects to the simulation server at the specified host and port.
	 * @param hostName Name of the server
	 * @param port Port of the server
	 * @throws IOException
	 * @throws UnknownHostException
	 * @throws WSMComException
	 */
	public WSMComSession(String hostName, int port) throws IOException, UnknownHostException, WSMComException {
		// Make SCS session and connect sending HELLO SCS packet
		scSession = new SCSession(hostName, port);
		// The SCS connection must be up first, because the SDS session needs the session id it
		// obtains.
		scSession.connectToSimulation();

		try {
			// Make SDS session
			sdSession = new SDSession(hostName, port, scSession.getSessionId());
			// The state listener is registered before the stream thread starts, so no state update is
			// missed.
			dataStream = new SimulationDataStream(sdSession);
			// Initial state
			state = scSession.getSimulationState();
		
			// Listen for state changes
			dataStream.addNewSimulationStateListener(new SimulationDataStream.NewSimulationStateListener() {
				public void newState(WSMSimulationState s) {
					// Written from the data stream thread; volatile, so callers see the latest state.
					state = s;
				}
			});
		
			// Connect input SDS connection sending HELLO SDS packet
			sdSession.connectToSimulation();
		} catch (IOException | WSMComException e) {
			// The SCS session is already connected; close it rather than leave it out of reach.
			scSession.close();
			throw e;
		}
			
		// Start reading the SDS stream before subscribing to variables
		dataStreamThread = new Thread(dataStream);
		dataStreamThread.start();
	}
	

	//////////////////////////////////////
	/// Session
	//////////////////////////////////////

	/**
	 * Closes all network connections.  No session object methods should be called after this method is called.
	 */
	public void close() throws IOException {
		scSession.close();
		sdSession.close();
		// Set locally after both closes; if scSession.close throws, the SDS session stays open and
		// the state is left unchanged.
		state = WSMSimulationState.MM_SIMULATION_DISCONNECTED;
	}
	
	/**
	 * Obtain the simulation state
	 * 
	 * @return the state
	 */
	public WSMSimulationState getSimulationState() {
		// Reflects the last state pushed by the stream, or the initial state fetched at
		// construction.
		return state;
	}
	
	/**
	 * Is this session still connected to the simulation?
	 * 
	 * @return true if connected
	 */
	public boolean isConnected() {
		return state != WSMSimulationState.MM_SIMULATION_DISCONNECTED;
	}
	

	 ////////////////////////////////
	// info
	///////////////////////////////
	
	/**
	 * Gets the name of the model
	 * @return Name of the simulation model
	 * @throws IOException
	 * @throws WSMComException
	 */
	public String getModelName() throws IOException, WSMComException {
		// Calls on scSession are serialized on its monitor, so request and reply pairs from
		// different threads do not interleave.
		synchronized(scSession) {
			return scSession.getModelName();
		}
	}
	
	/**
	 * Returns the names (using Mathematica syntax) of all variables in the scheduled system
	 * @return The variable names
	 * @throws IOException
	 * @throws WSMComException
	 */
	public List<String> getVariableNames() throws IOException, WSMComException {
		synchronized(scSession) {
			return scSession.getVariableNames();
		}
	}
	
	/**
	 * Returns the descriptions of all variables in the scheduled system, in the same order as the variable names
	 * @return The variable descriptions
	 * @throws IOException
	 * @throws WSMComException
	 */
	public List<String> getVariableDescriptions() throws IOException, WSMComException {
		synchronized(scSession) {
			return scSession.getVariableDescriptions();
		}
	}
	
	 ////////////////////////////////
	// Variables
	///////////////////////////////
	
	/**
	 * Returns the names (using Mathematica syntax) of all state variables in the scheduled system
	 * @return The state variable names
	 * @throws IOException
	 * @throws WSMComException
	 */
	public List<String> getStateVariableNames() throws IOException, WSMComException 
	{
		synchronized(scSession) {
			return scSession.getStateVariableNames();
		}
	}

	/**
	 * Returns the names (using Mathematica syntax) of all state derivative variables in the scheduled system
	 * @return The state derivative variable names
	 * @throws IOException
	 * @throws WSMComException
	 */
	public List<String> getStateDerivativeVariableNames() throws IOException, WSMComException 
	{
		synchronized(scSession) {
			return scSession.getStateDerivativeVariableNames();
		}
	}

	/**
	 * Returns the names (using Mathematica syntax) of all algebraic variables in the scheduled system
	 * @return The algebraic variable names
	 * @throws IOException
	 * @throws WSMComException
	 */
	public List<String> getAlgebraicVariableNames() throws IOException, WSMComException 
	{
		synchronized(scSession) {
			return scSession.getAlgebraicVariableNames();
		}
	}

	/**
	 * Returns the names (using Mathematica syntax) of all parameter variables in the scheduled system
	 * @return The parameter variable names
	 * @throws IOException
	 * @throws WSMComException
	 */
	public List<String> getParameterNames() throws IOException, WSMComException 
	{
		synchronized(scSession) {
			return scSession.getParameterNames();
		}
	}
	
	/**
	 * Returns the names (using Mathematica syntax) of all input variables in the scheduled system
	 * @return The input variable names
	 * @throws IOException
	 * @throws WSMComException
	 */
	public List<String> getInputVariableNames() throws IOException, WSMComException 
	{
		synchronized(scSession) {
			return scSession.getInputVariableNames();
		}
	}

	/**
	 * Returns the names (using Mathematica syntax) of all output variables in the scheduled system
	 * @return The output variable names
	 * @throws IOException
	 * @throws WSMComException
	 */
	public List<String> getOutputVariableNames() throws IOException, WSMComException 
	{
		synchronized(scSession) {
			return scSession.getOutputVariableNames();
		}
	}
	


	/**
	 * Returns the values for the variables listed in varNames.
	 * Note that all simulation values are double values.
	 * @param varNames The variables to return values for.
	 * @return The values of the variables specified by varNames
	 * @throws IOException
	 * @throws WSMComException
	 */
	public List<Double> getVariableValues(String[] varNames) throws IOException, WSMComException {
		synchronized(scSession) {
			return scSession.getVariableValues(varNames);
		}		
	}
	
	/**
	 * Returns the values for the variables listed in varNames.
	 * Note that all simulation values are double values.
	 * @param varNames The variables to return values for.
	 * @return The values of the variables specified by varNames
	 * @throws IOException
	 * @throws WSMComException
	 */
	public List<Double> getVariableValues(List<String> varNames) throws IOException, WSMComException {
		synchronized(scSession) {
			return scSession.getVariableValues(varNames);
		}
	}
	
	/**
	 * Returns the time of the simulation
	 * @return The current simulation time
	 * @throws IOException
	 * @throws WSMComException
	 */
	public double getTime() throws IOException, WSMComException {
		synchronized(scSession) {
			return scSession.getTime();
		}
	}

	/**
	 * Returns the stop time of the simulation
	 * @return The required simulation time
	 * @throws IOException
	 * @throws WSMComException
	 */
	public double getStopTime() throws IOException, WSMComException {
		synchronized(scSession) {
			return scSession.getStopTime();
		}
	}
	
	
	 ////////////////////////////////
	// Parameters and Input Variables
	///////////////////////////////
	
	/**
	 * Set the parameter value of parameterName to parameterValue
	 * @param parameterName The name of the parameter
	 * @param parameterValue The value for the parameter
	 * @throws IOException
	 * @throws WSMComException
	 */
	public void setParameterValue(String parameterName, double parameterValue) throws IOException, WSMComException {
		synchronized(scSession) {
			scSession.setParameterValue(parameterName, parameterValue);
		}
	}
	/**
	 * Sets multiple parameters values
	 * @param varValues The map from variable name to variable values.
	 * @throws IOException
	 * @throws WSMComException
	 */
	public void setParameterValue(Map<String, Double> varValues) throws IOException, WSMComException {
		synchronized(scSession) {
			scSession.setParameterValues(varValues);
		}
	}
	
	/**
	 * Set the input value of variableName to variableValue
	 * @param variableName The name of the input variable
	 * @param variableValue The value for the input variable
	 * @throws IOException
	 * @throws WSMComException
	 */
	public void setInputValue(String variableName, double variableValue) throws IOException, WSMComException {
		synchronized(scSession) {
			scSession.setInputValue(variableName, variableValue);
		}
	}
	
	/**
	 * Sets multiple input values 
	 * @param varValues The map from variable name to variable values.
	 * @throws IOException
	 * @throws WSMComException
	 */
	public void setInputValue(Map<String, Double> varValues) throws IOException, WSMComException {
		synchronized(scSession) {
			scSession.setInputValues(varValues);
		}
	}
	
	 ////////////////////////////////
	// Transport
	///////////////////////////////
	
	/**
	 * Starts the simulation.
	 * @throws IOException
	 * @throws WSMComException
	 */
	public void startSimulation() throws IOException, WSMComException {
		synchronized(scSession) {
			scSession.startSimulation();
		}
	}

	/**
	 * Stops the simulation
	 * @throws IOException
	 * @throws WSMComException
	 */
	public void stopSimulation() throws IOException, WSMComException {
		synchronized(scSession) {
			scSession.stopSimulation();
		}
	}
	
	/**
	 * Suspends the simulation
	 * @throws IOException 
	 * @throws WSMComException 
	 */
	public void suspendSimulation() throws IOException, WSMComException {
		synchronized(scSession) {
			scSession.suspendSimulation();
		}
	}
	
	/**
	 * Continues the simulation.
	 * @throws IOException
	 * @throws WSMComException
	 */
	public void continueSimulation() throws IOException, WSMComException {
		synchronized(scSession) {
			scSession.continueSimulation();
		}
	}
	

	
	/**
	 * Initializes the simulation.
	 * @throws IOException
	 * @throws WSMComException
	 */
	public void initializeSimulation() throws IOException, WSMComException {
		synchronized(scSession) {
			scSession.initializeSimulation();
		}
	}
	
	/**
	 * Restarts the simulation
	 * @throws IOException
	 * @throws WSMComException
	 */
	public void restartSimulation() throws IOException, WSMComException {
		synchronized(scSession) {
			scSession.restartSimulation();
		}
	}
	
	/**
	 * Send an unparsed command to the scheduler agent.
	 * @param cmd
	 * @return the reply payload as a string
	 * @throws WSMComException 
	 * @throws IOException 
	 */
	public String sendRawCmd(String cmd) throws WSMComException, IOException {
		synchronized(scSession) {
			WSMComPacket reply = scSession.sendRawCmd(cmd);
			// A reply with no payload makes this throw.
			return reply.payloadAsString();
		}
	}
	
	
	////////////////////////////////
	// Consumers
	///////////////////////////////
	/**
	 * Adds a new data listener
	 * @param listener the listener to be called for each set of received data items
	 */
	public void addNewDataListener(SimulationDataStream.NewSimulationDataListener listener) {
		// Listeners are held by the data stream and called from its reading thread.
		dataStream.addNewDataListener(listener);
	}
	
	/**
	 * Removes a new data listener
	 * @param listener the listener to be removed
	 */
	public void removeNewDataListener(SimulationDataStream.NewSimulationDataListener listener) {
		dataStream.removeNewDataListener(listener);
	}
	
	/**
	 * Adds a new simulation state listener
	 * @param listener the listener to be called for each new state of the simulation
	 */
	public void addNewSimulationStateListener(SimulationDataStream.NewSimulationStateListener listener) {
		dataStream.addNewSimulationStateListener(listener);
	}
	

	/**
	 * Removes a new simulation state listener
	 * @param listener the listener to be removed
	 */
	public void removeNewSimulationStateListener(SimulationDataStream.NewSimulationStateListener listener) {
		dataStream.removeNewSimulationStateListener(listener);
	}
	

	 ////////////////////////////////
	// Subscriptions
	///////////////////////////////
	/**
	 * Cancels all currently active subscriptions.
	 * @throws WSMComException
	 * @throws IOException
	 */
	public void clearSubscriptions() throws IOException, WSMComException {
		synchronized(scSession) {
			// Sends an empty list, so the server and the SDS session both register a subscription
			// with no variables.
			subscribedVariables.clear();
			int subscriptionID = scSession.setSubscription(subscribedVariables);
			// The id returned by the server must be registered so incoming data frames can be
			// mapped to variable names.
			sdSession.registerSubscription(subscriptionID, subscribedVariables);
		}
	}
	
	/**
	 * Subscribes to a single additional variable.
	 * @param variable
	 * @throws com.fenvetra.wsm.simcom.WSMComException
	 * @throws IOException
	 */
	public void subscribeVariable(String variable) throws IOException, WSMComException {
		synchronized(scSession) {
			subscribedVariables.add(variable);
			int subscriptionID = scSession.setSubscription(subscribedVariables);
			// registerSubscription keeps a copy, so later changes to the shared list do not alter
			// this subscription.
			sdSession.registerSubscription(subscriptionID, subscribedVariables);
		}
	}
	
	/**
	 * Subscribes to a list of additional variables, keeping the current subscriptions.
	 * @param variables
	 * @throws com.fenvetra.wsm.simcom.WSMComException
	 * @throws IOException
	 */
	public void subscribeVariables(List<String> variables) throws IOException, WSMComException {
		synchronized(scSession) {
			// Duplicates are not filtered; a name added twice appears twice in the subscription.
			subscribedVariables.addAll(variables);
			int subscriptionID = scSession.setSubscription(subscribedVariables);
			sdSession.registerSubscription(subscriptionID, subscribedVariables);
		}
	}

}
