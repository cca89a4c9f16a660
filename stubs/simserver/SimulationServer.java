/*
 * Stand-in for the simulation server, written from this client's calls; it is not the real server.
 * It speaks the SimCom protocol as com.fenvetra.wsm.simcom writes and reads it, and simulates one
 * model, SpringMass, for real: a mass on a spring, integrated with a fixed-step RK4.
 *
 * Start: java stubs/simserver/SimulationServer.java PORT   (PORT 0 picks a free one)
 */
package simserver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SimulationServer implements Closeable {
	// Packet types and simulation state codes of the protocol
	static final int HELLO_SCS = 1, CMD_REPLY = 4, CMD_ERROR = 5, OUTPUT_DATA = 6, INPUT_DATA = 8;
	static final int NOT_STARTED = 1, RUNNING = 2, SUSPENDED = 3;
	static final double STEP = 0.01, STOP_TIME = 10.0;
	static final String[] SHAPE = {"rvisobj[1]", "rvisobj[2]", "rvisobj[3]", "rxvisobj[1]", "rxvisobj[2]", "rxvisobj[3]",
		"ryvisobj[1]", "ryvisobj[2]", "ryvisobj[3]", "Form", "size[1]", "size[2]", "size[3]", "Material", "Extra"};
	/** Every variable of the model, in order, with its kind. */
	static final Map<String, String> KINDS = new LinkedHashMap<String, String>();
	static {
		KINDS.put("mass.s", "state");
		KINDS.put("mass.v", "state");
		KINDS.put("der(mass.s)", "derivative");
		KINDS.put("der(mass.v)", "derivative");
		KINDS.put("spring.f", "algebraic");
		for (String name : SHAPE) {
			KINDS.put("mass.shape." + name, "algebraic");
		}
		KINDS.put("mass.m", "parameter");
		KINDS.put("spring.c", "parameter");
		KINDS.put("F", "input");
		KINDS.put("y", "output");
	}

	private final ServerSocket serverSocket;
	private final AtomicInteger lastSessionId = new AtomicInteger();
	private final Map<Integer, CommandSession> commandSessions = new LinkedHashMap<Integer, CommandSession>();
	private final List<DataConnection> dataConnections = new CopyOnWriteArrayList<DataConnection>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	private volatile boolean closed;

	// The model; guarded by this
	private final Map<String, Double> parameters = new LinkedHashMap<String, Double>();
	private final Map<String, Double> inputs = new LinkedHashMap<String, Double>();
	private double time, s, v;
	private int state = NOT_STARTED;

	public static void main(String[] args) throws Exception {
		SimulationServer server = new SimulationServer(Integer.parseInt(args[0]));
		System.out.println("SimulationServer (stand-in) listening on localhost:" + server.getPort());
		Thread.currentThread().join();
	}

	public SimulationServer(int port) throws IOException {
		parameters.put("mass.m", 1.0);
		parameters.put("spring.c", 4.0);
		inputs.put("F", 0.0);
		initialize();
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		start(new Runnable() { public void run() { accept(); } });
		start(new Runnable() { public void run() { simulate(); } });
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		closed = true;
		synchronized (this) {
			notifyAll();
		}
		serverSocket.close();
		for (Socket socket : sockets) {
			socket.close();
		}
	}

	private static void start(Runnable r) {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		thread.start();
	}

	private void accept() {
		while (!closed) {
			try {
				final Socket socket = serverSocket.accept();
				sockets.add(socket);
				start(new Runnable() { public void run() { serve(socket); } });
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Serves one connection: its first packet tells a command connection from a data connection. */
	private void serve(Socket socket) {
		DataConnection data = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			Packet hello = Packet.read(in);
			int id = lastSessionId.incrementAndGet();
			if (hello.type == HELLO_SCS) {
				CommandSession session = new CommandSession();
				synchronized (commandSessions) {
					commandSessions.put(id, session);
				}
				out.write(packet(CMD_REPLY, 0, 0, text("{" + id + "}")));
				for (Packet p = Packet.read(in); p != null; p = Packet.read(in)) {
					out.write(command(session, new String(p.payload, StandardCharsets.US_ASCII)));
				}
				return;
			}
			// Otherwise a data connection: {N} names a command session, {"a", "b"} the columns
			String payload = new String(hello.payload, StandardCharsets.US_ASCII);
			if (payload.contains("\"") || payload.replaceAll("\\s", "").equals("{}")) {
				List<String> columns = parseList(payload);
				checkKnown(columns);
				data = new DataConnection(out, null, columns);
			} else {
				CommandSession session;
				synchronized (commandSessions) {
					session = commandSessions.get(Integer.parseInt(parseList(payload).get(0)));
				}
				if (session == null) {
					throw new IllegalArgumentException("Unknown session: " + payload);
				}
				data = new DataConnection(out, session, null);
			}
			out.write(packet(CMD_REPLY, 0, 0, text("{" + id + "}")));
			dataConnections.add(data);
			for (Packet p = Packet.read(in); p != null; p = Packet.read(in)) {
				if (p.type == INPUT_DATA) {
					setInputs(p.payload);
				}
			}
		} catch (RuntimeException e) {
			try {
				socket.getOutputStream().write(packet(CMD_ERROR, 0, 0, text(String.valueOf(e.getMessage()))));
			} catch (IOException ignored) {
			}
		} catch (IOException e) {
			// The peer went away
		} finally {
			dataConnections.remove(data);
			sockets.remove(socket);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Runs one command "name(arg)" and returns the whole reply packet. */
	private byte[] command(CommandSession session, String cmd) {
		int open = cmd.indexOf('(');
		String name = (open < 0 ? cmd : cmd.substring(0, open)).trim();
		String arg = open < 0 ? "" : cmd.substring(open + 1, Math.max(open + 1, cmd.lastIndexOf(')')));
		try {
			return packet(CMD_REPLY, 0, 0, text(reply(session, name, parseList(arg))));
		} catch (RuntimeException e) {
			return packet(CMD_ERROR, 0, 0, text(String.valueOf(e.getMessage())));
		}
	}

	private synchronized String reply(CommandSession session, String name, List<String> args) {
		switch (name) {
			case "getModelName": return list(Collections.singletonList("SpringMass"));
			case "getVariableNames": return list(new ArrayList<String>(KINDS.keySet()));
			case "getVariableDescriptions": {
				List<String> descriptions = new ArrayList<String>();
				for (Map.Entry<String, String> e : KINDS.entrySet()) {
					descriptions.add(e.getValue() + " variable " + e.getKey());
				}
				return list(descriptions);
			}
			case "getStateVariableNames": return list(names("state"));
			case "getStateDerivativeVariableNames": return list(names("derivative"));
			case "getAlgebraicVariableNames": return list(names("algebraic"));
			case "getParameterNames": return list(names("parameter"));
			case "getInputVariableNames": return list(names("input"));
			case "getOutputVariableNames": return list(names("output"));
			case "getVariableValues": {
				checkKnown(args);
				Map<String, Double> values = values();
				List<Double> result = new ArrayList<Double>();
				for (String arg : args) {
					result.add(values.get(arg));
				}
				return list(result);
			}
			case "getTime": return list(Collections.singletonList(time));
			case "getStopTime": return list(Collections.singletonList(STOP_TIME));
			case "getSimulationState": return list(Collections.singletonList(state));
			case "setParameterValues": setValues(parameters, "parameter", args); break;
			case "setInputValues": setValues(inputs, "input", args); break;
			case "setSubscription": {
				checkKnown(args);
				session.subscription = new Subscription(session.subscription.id + 1, args);
				return list(Collections.singletonList(session.subscription.id));
			}
			case "initializeSimulation": initialize(); setState(NOT_STARTED); break;
			case "startSimulation": {
				if (state == NOT_STARTED) {
					initialize();
				}
				setState(RUNNING);
				break;
			}
			case "suspendSimulation": if (state == RUNNING) setState(SUSPENDED); break;
			case "continueSimulation": if (state == SUSPENDED) setState(RUNNING); break;
			case "stopSimulation": setState(NOT_STARTED); break;
			case "restartSimulation": initialize(); setState(RUNNING); break;
			default: throw new IllegalArgumentException("Unknown command: " + name);
		}
		return "{}";
	}

	private static List<String> names(String kind) {
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, String> e : KINDS.entrySet()) {
			if (e.getValue().equals(kind)) {
				names.add(e.getKey());
			}
		}
		return names;
	}

	private static void checkKnown(List<String> names) {
		for (String name : names) {
			if (!KINDS.containsKey(name)) {
				throw new IllegalArgumentException("Unknown variable: " + name);
			}
		}
	}

	/** Sets values from a flat list of alternating name and value. */
	private static void setValues(Map<String, Double> target, String kind, List<String> args) {
		for (int idx = 0; idx + 1 < args.size(); idx += 2) {
			if (!target.containsKey(args.get(idx))) {
				throw new IllegalArgumentException("Not a " + kind + ": " + args.get(idx));
			}
			target.put(args.get(idx), Double.parseDouble(args.get(idx + 1)));
		}
	}

	private synchronized void setInputs(byte[] payload) {
		double[] values = new double[payload.length / 8];
		ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(values);
		List<String> names = new ArrayList<String>(inputs.keySet());
		for (int idx = 0; idx < values.length && idx < names.size(); ++idx) {
			inputs.put(names.get(idx), values[idx]);
		}
	}

	// The model

	private void initialize() {
		time = 0;
		s = 1;
		v = 0;
	}

	/** The value of every variable from the current state. */
	private Map<String, Double> values() {
		double m = parameters.get("mass.m"), c = parameters.get("spring.c"), f = -c * s;
		Map<String, Double> values = new LinkedHashMap<String, Double>();
		values.put("mass.s", s);
		values.put("mass.v", v);
		values.put("der(mass.s)", v);
		values.put("der(mass.v)", (inputs.get("F") + f) / m);
		values.put("spring.f", f);
		double[] shape = {s, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0.1, 0.1, 0.1, 0, 0};
		for (int idx = 0; idx < SHAPE.length; ++idx) {
			values.put("mass.shape." + SHAPE[idx], shape[idx]);
		}
		values.putAll(parameters);
		values.putAll(inputs);
		values.put("y", s);
		return values;
	}

	private double[] derivatives(double s, double v) {
		return new double[] {v, (inputs.get("F") - parameters.get("spring.c") * s) / parameters.get("mass.m")};
	}

	/** One RK4 step; the last step ends exactly at the stop time and ends the run. */
	private void step() {
		double h = Math.min(STEP, STOP_TIME - time);
		double[] k1 = derivatives(s, v);
		double[] k2 = derivatives(s + h / 2 * k1[0], v + h / 2 * k1[1]);
		double[] k3 = derivatives(s + h / 2 * k2[0], v + h / 2 * k2[1]);
		double[] k4 = derivatives(s + h * k3[0], v + h * k3[1]);
		s += h / 6 * (k1[0] + 2 * k2[0] + 2 * k3[0] + k4[0]);
		v += h / 6 * (k1[1] + 2 * k2[1] + 2 * k3[1] + k4[1]);
		time += h;
		if (STOP_TIME - time < 1e-9) {
			time = STOP_TIME;
			state = NOT_STARTED;
		}
		broadcast();
	}

	private void simulate() {
		try {
			while (true) {
				synchronized (this) {
					while (state != RUNNING && !closed) {
						wait();
					}
					if (closed) {
						return;
					}
					step();
				}
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			return;
		}
	}

	private void setState(int newState) {
		state = newState;
		notifyAll();
		broadcast();
	}

	/** Sends the current data set to every data connection; called holding this. */
	private void broadcast() {
		Map<String, Double> values = values();
		for (DataConnection data : dataConnections) {
			Subscription subscription = data.session == null ? new Subscription(0, data.columns) : data.session.subscription;
			ByteBuffer payload = ByteBuffer.allocate(8 * (subscription.columns.size() + 1)).order(ByteOrder.LITTLE_ENDIAN);
			payload.putDouble(time);
			for (String column : subscription.columns) {
				payload.putDouble(values.get(column));
			}
			try {
				data.out.write(packet(OUTPUT_DATA, subscription.id, state, payload.array()));
			} catch (IOException e) {
				dataConnections.remove(data);
			}
		}
	}

	// The wire

	static class Packet {
		final int type;
		final byte[] payload;

		Packet(int type, byte[] payload) {
			this.type = type;
			this.payload = payload;
		}

		/** Reads a header and its payload; null at the end of the stream. */
		static Packet read(DataInputStream in) throws IOException {
			byte[] header = new byte[8];
			try {
				in.readFully(header);
			} catch (EOFException e) {
				return null;
			}
			byte[] payload = new byte[ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
			in.readFully(payload);
			return new Packet(header[1] & 0xFF, payload);
		}
	}

	/** A whole packet, header and payload, for one write. */
	static byte[] packet(int type, int field1, int field2, byte[] payload) {
		ByteBuffer buffer = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) 1).put((byte) type).put((byte) field1).put((byte) field2).putInt(payload.length).put(payload);
		return buffer.array();
	}

	static byte[] text(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/** Formats {"a", "b"} for strings and {1.0, 2} for numbers. */
	static String list(List<?> items) {
		StringBuilder sb = new StringBuilder("{");
		for (Object item : items) {
			sb.append(sb.length() > 1 ? ", " : "").append(item instanceof String ? "\"" + item + "\"" : item);
		}
		return sb.append("}").toString();
	}

	/** Splits {"a", 1.5} into its items, quotes removed; commas within quotes stay. */
	static List<String> parseList(String s) {
		s = s.trim();
		if (s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1, s.length() - 1);
		}
		List<String> items = new ArrayList<String>();
		if (s.trim().isEmpty()) {
			return items;
		}
		StringBuilder item = new StringBuilder();
		boolean quoted = false;
		for (char c : (s + ",").toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				items.add(item.toString().trim());
				item.setLength(0);
			} else {
				item.append(c);
			}
		}
		return items;
	}

	static class Subscription {
		final int id;
		final List<String> columns;

		Subscription(int id, List<String> columns) {
			this.id = id;
			this.columns = columns;
		}
	}

	static class CommandSession {
		volatile Subscription subscription = new Subscription(0, Collections.<String>emptyList());
	}

	static class DataConnection {
		final OutputStream out;
		final CommandSession session;
		final List<String> columns;

		DataConnection(OutputStream out, CommandSession session, List<String> columns) {
			this.out = out;
			this.session = session;
			this.columns = columns;
		}
	}
}
