/*
 * Client for the command channel of a simulation server. Every query or action is written as the
 * text name(argument), sent as one ASCII command packet, and answered by one reply packet read
 * through SessionBase. getStringList parses reply text such as {1.5, 2} with ArrayParser, and the
 * typed methods convert the resulting strings. Lists sent to the server use the same brace syntax.
 * The socket must be opened with connectToSimulation first, and each call sends its request and
 * then blocks until the reply arrives.
 */
package com.fenvetra.wsm.simcom;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SCSession extends SessionBase {
	/**
	 * Only stores host and port; no connection is made until connectToSimulation.
	 */
	public SCSession(final String hostName, final int port) throws UnknownHostException, IOException, WSMComException {
        super(hostName, port);
    }
    
    /**
     * Takes the first element of the reply list; an empty list such as {} raises WSMComException.
     */
    public String getModelName() throws IOException, WSMComException {
        final List<String> list = getStringList("getModelName");
        if (list.isEmpty()) {
            throw new WSMComException("Failed to parse reply");
        }
        return list.get(0);
    }
    
    /**
     * Returns the reply elements in server order, with quotes removed and escapes kept as sent.
     */
    public List<String> getVariableNames() throws IOException, WSMComException {
        return this.getStringList("getVariableNames");
    }
    
    public List<String> getVariableDescriptions() throws IOException, WSMComException {
        return this.getStringList("getVariableDescriptions");
    }
    
    public List<String> getStateVariableNames() throws IOException, WSMComException {
        return this.getStringList("getStateVariableNames");
    }
    
    public List<String> getStateDerivativeVariableNames() throws IOException, WSMComException {
        return this.getStringList("getStateDerivativeVariableNames");
    }
    
    public List<String> getAlgebraicVariableNames() throws IOException, WSMComException {
        return this.getStringList("getAlgebraicVariableNames");
    }
    
    public List<String> getParameterNames() throws IOException, WSMComException {
        return this.getStringList("getParameterNames");
    }
    
    public List<String> getInputVariableNames() throws IOException, WSMComException {
        return this.getStringList("getInputVariableNames");
    }
    
    public List<String> getOutputVariableNames() throws IOException, WSMComException {
        return this.getStringList("getOutputVariableNames");
    }
    
    /**
     * Copies the list into an array and defers to the array form.
     */
    public List<Double> getVariableValues(final List<String> varNames) throws IOException, WSMComException {
        return this.getVariableValues(varNames.toArray(new String[varNames.size()]));
    }
    
    /**
     * Builds a quoted list such as {"x", "y"} for names x and y, with the names written verbatim,
     * and converts each reply element with Double.parseDouble, so {1.5, 2} yields [1.5, 2.0]. A
     * non-numeric element throws NumberFormatException, and an empty array sends {}.
     */
    public List<Double> getVariableValues(final String[] varNames) throws IOException, WSMComException {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        boolean isFirst = true;
        for (final String s : varNames) {
            if (!isFirst) {
                buffer.append(", ");
            }
            isFirst = false;
            buffer.append("\"" + s + "\"");
        }
        buffer.append("}");
        final List<String> strValues = this.getStringList("getVariableValues", buffer.toString());
        final List<Double> values = new LinkedList<Double>();
        for (final String s : strValues) {
            values.add(Double.parseDouble(s));
        }
        return values;
    }
    
    /**
     * Parses the first reply element as a double; an empty reply raises WSMComException.
     */
    public double getTime() throws IOException, WSMComException {
        final List<String> list = getStringList("getTime");
        if (list.isEmpty()) {
            throw new WSMComException("Failed to parse reply");
        }
        return Double.parseDouble(list.get(0));
    }
    
    /**
     * Same reply handling as getTime.
     */
    public double getStopTime() throws IOException, WSMComException {
        final List<String> list = this.getStringList("getStopTime");
        if (list.isEmpty()) {
            throw new WSMComException("Failed to parse reply");
        }
        return Double.parseDouble(list.get(0));
    }
    
    /**
     * The first reply element must be an integer, which WSMSimulationState.get maps to a state;
     * otherwise Integer.parseInt throws NumberFormatException.
     */
    public WSMSimulationState getSimulationState() throws IOException, WSMComException {
        final List<String> list = getStringList("getSimulationState");
        if (list.isEmpty()) {
            throw new WSMComException("Failed to parse reply");
        }
        return WSMSimulationState.get(Integer.parseInt(list.get(0)));
    }
    
    /**
     * Wraps the single pair in a map and sends it through setParameterValues.
     */
    public void setParameterValue(final String parameterName, final double parameterValue) throws IOException, WSMComException {
        final HashMap<String, Double> varValues = new HashMap<String, Double>();
        varValues.put(parameterName, parameterValue);
        this.setParameterValues(varValues);
    }
    
    /**
     * Sends names and values interleaved in one flat list, so a map {p=1.0, q=2.5} becomes {"p",
     * 1.0, "q", 2.5}, with pair order following the map's iteration. The reply is read and
     * discarded; an error reply surfaces as WSMComException from receivePacket.
     */
    public void setParameterValues(final Map<String, Double> varValues) throws IOException, WSMComException {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        boolean isFirst = true;
        for (final Map.Entry<String, Double> e : varValues.entrySet()) {
            if (!isFirst) {
                buffer.append(", ");
            }
            buffer.append("\"" + e.getKey() + "\"");
            buffer.append(", ");
            buffer.append(e.getValue());
            isFirst = false;
        }
        buffer.append("}");
        this.sendCmd("setParameterValues", buffer.toString());
    }
    
    /**
     * Single-pair form of setInputValues.
     */
    public void setInputValue(final String variableName, final double variableValue) throws IOException, WSMComException {
        final HashMap<String, Double> varValues = new HashMap<String, Double>();
        varValues.put(variableName, variableValue);
        this.setInputValues(varValues);
    }

    /**
     * Uses the same flat name, value format as setParameterValues. Each value is unboxed to
     * double, so a null value throws NullPointerException, and String.valueOf writes small values
     * in forms such as 1.0E-5.
     */
    public void setInputValues(final Map<String, Double> varValues) throws IOException, WSMComException {
        boolean isFirst = true;
        final StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        final Set<Map.Entry<String, Double>> s = varValues.entrySet();
        final Iterator<Map.Entry<String,Double>> it = s.iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Double> entry = it.next();
            final String varName = entry.getKey();
            final double varValue = entry.getValue();
            if (!isFirst) {
                buffer.append(", ");
            }
            buffer.append("\"");
            buffer.append(varName);
            buffer.append("\", ");
            buffer.append(String.valueOf(varValue));
            isFirst = false;
        }
        buffer.append("}");
        this.sendCmd("setInputValues", buffer.toString());
    }
    
    /**
     * Sends the names as a quoted list and returns the first reply element as an integer, which
     * SDSession.registerSubscription takes as its id. An unparsable or empty reply raises
     * WSMComException, and a non-integer element throws NumberFormatException.
     */
    public int setSubscription(final String[] variables) throws IOException, WSMComException {
        boolean isFirst = true;
        final StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        for (int idx = 0; idx < variables.length; ++idx) {
            final String varName = variables[idx];
            if (!isFirst) {
                buffer.append(", ");
            }
            buffer.append("\"").append(varName).append("\"");
            isFirst = false;
        }
        buffer.append("}");
        final WSMComPacket reply = this.sendCmd("setSubscription", buffer.toString());
        final ArrayParser parser = new ArrayParser();
        if (!parser.parse(reply.payloadAsString())) {
            throw new WSMComException("Failed to parse reply");
        }
        final List<String> list = parser.document();
        if (list.isEmpty()) {
            throw new WSMComException("Failed to parse reply");
        }
        return Integer.parseInt(list.get(0));
    }
    
    /**
     * List form of setSubscription, building the same request and reading the reply the same way.
     */
    public int setSubscription(final List<String> variables) throws IOException, WSMComException {
        boolean isFirst = true;
        final StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        final Iterator<String> it = variables.iterator();
        while (it.hasNext()) {
            final String varName = it.next();
            if (!isFirst) {
                buffer.append(", ");
            }
            buffer.append("\"").append(varName).append("\"");
            isFirst = false;
        }
        buffer.append("}");
        final WSMComPacket reply = this.sendCmd("setSubscription", buffer.toString());
        final ArrayParser parser = new ArrayParser();
        if (!parser.parse(reply.payloadAsString())) {
            throw new WSMComException("Failed to parse reply");
        }
        final List<String> list = parser.document();
        if (list.isEmpty()) {
            throw new WSMComException("Failed to parse reply");
        }
        return Integer.parseInt(list.get(0));
    }
    
    /**
     * The control commands send name() with no argument and ignore the reply text.
     */
    public void startSimulation() throws IOException, WSMComException {
        sendCmd("startSimulation");
    }
    
    public void stopSimulation() throws IOException, WSMComException {
        sendCmd("stopSimulation");
    }
    
    public void suspendSimulation() throws IOException, WSMComException {
        sendCmd("suspendSimulation");
    }
    
    public void continueSimulation() throws IOException, WSMComException {
        sendCmd("continueSimulation");
    }
    
    public void initializeSimulation() throws IOException, WSMComException {
        sendCmd("initializeSimulation");
    }
    
    /**
     * Package-private, unlike the other control commands.
     */
    void restartSimulation() throws IOException, WSMComException {
        sendCmd("restartSimulation");
    }
    
    /**
     * Starts the handshake with the command-session hello packet; connectToSimulation reads the
     * reply.
     */
    @Override
    public void sendHelloPacket() throws IOException {
        sendPacket(WSMComPacket.mkHelloSCS());
    }
    
    /**
     * Sends cmd exactly as given, without the name(argument) wrapping, and returns the reply
     * packet unparsed.
     */
    public WSMComPacket sendRawCmd(final String cmd) throws IOException, WSMComException {
        final byte[] payload = cmd.getBytes("ASCII");
        final WSMComPacket cmdPacket = WSMComPacket.mkCmd(payload);
        sendPacket(cmdPacket);
        return receivePacket();
    }
    
    /**
     * An empty argument gives the text cmd().
     */
    public WSMComPacket sendCmd(final String cmd) throws IOException, WSMComException {
        return this.sendCmd(cmd, new String());
    }
    
    /**
     * getBytes encodes characters outside ASCII as question marks. receivePacket turns an error
     * reply into WSMComException, so a returned packet is never an error reply.
     */
    public WSMComPacket sendCmd(final String cmd, final String arg) throws IOException, WSMComException {
        final StringBuffer sb = new StringBuffer();
        sb.append(cmd).append("(").append(arg).append(")");
        final String cmdString = sb.toString();
        final byte[] payload = cmdString.getBytes("ASCII");
        final WSMComPacket cmdPacket = WSMComPacket.mkCmd(payload);
        sendPacket(cmdPacket);
        return receivePacket();
    }
    
    private List<String> getStringList(final String cmd) throws IOException, WSMComException {
        return this.getStringList(cmd, new String());
    }
    
    /**
     * Raises WSMComException when the reply is not a brace list; {} yields an empty list, which
     * callers needing one value check themselves.
     */
    private List<String> getStringList(final String cmd, final String arg) throws IOException, WSMComException {
        final WSMComPacket reply = sendCmd(cmd, arg);
        final ArrayParser parser = new ArrayParser();
        if (!parser.parse(reply.payloadAsString())) {
            throw new WSMComException("Failed to parse reply.");
        }
        return parser.document();
    }
}
