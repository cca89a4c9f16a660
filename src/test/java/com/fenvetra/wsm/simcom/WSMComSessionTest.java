/*
 * Runs WSMComSession against an in-process SimulationServer, with a fresh server and session for
 * each test. The tests expect the SpringMass model to start at mass.s 1, mass.v 0, mass.m 1 and
 * spring.c 4, so that with no force mass.s follows cos(2t) and a run stops at time 10. runToEnd
 * starts a run and blocks until MM_SIMULATION_NOT_STARTED comes back, so values read afterwards
 * are the final ones.
 */
package com.fenvetra.wsm.simcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import simserver.SimulationServer;

/**
 * Runs the session jobs against the stand-in server, started in-process.
 */
public class WSMComSessionTest {
	private SimulationServer server;
	private WSMComSession session;

	@Before
	public void connect() throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reports.
		server = new SimulationServer(0);
		session = new WSMComSession("localhost", server.getPort());
	}

	@After
	public void disconnect() throws Exception {
		session.close();
		server.close();
	}

	/** Starts a run and waits for it to reach the stop time. */
	private void runToEnd() throws Exception {
		final CountDownLatch ended = new CountDownLatch(1);
		SimulationDataStream.NewSimulationStateListener listener = state -> {
			if (state == WSMSimulationState.MM_SIMULATION_NOT_STARTED) {
				ended.countDown();
			}
		};
		session.addNewSimulationStateListener(listener);
		session.startSimulation();
		// Fails the test if the run has not ended within 30 seconds.
		assertTrue(ended.await(30, TimeUnit.SECONDS));
		// Removed so that several runs in one test do not pile up listeners.
		session.removeNewSimulationStateListener(listener);
	}

	private double value(String name) throws Exception {
		return session.getVariableValues(new String[] {name}).get(0);
	}

	@Test
	public void connectAndFollowState() throws Exception {
		assertEquals(WSMSimulationState.MM_SIMULATION_NOT_STARTED, session.getSimulationState());
		assertTrue(session.isConnected());
		session.close();
		assertFalse(session.isConnected());
	}

	@Test
	public void modelAndVariableLists() throws Exception {
		assertEquals("SpringMass", session.getModelName());
		assertEquals(Arrays.asList("mass.s", "mass.v"), session.getStateVariableNames());
		assertEquals(Arrays.asList("der(mass.s)", "der(mass.v)"), session.getStateDerivativeVariableNames());
		// spring.f plus the 15 mass.shape variables.
		assertEquals(16, session.getAlgebraicVariableNames().size());
		assertEquals(Arrays.asList("mass.m", "spring.c"), session.getParameterNames());
		assertEquals(Arrays.asList("F"), session.getInputVariableNames());
		assertEquals(Arrays.asList("y"), session.getOutputVariableNames());
		// 2 states, 2 derivatives, 16 algebraic, 2 parameters, 1 input and 1 output make 24.
		assertEquals(24, session.getVariableNames().size());
		assertEquals(session.getVariableNames().size(), session.getVariableDescriptions().size());
	}

	@Test
	public void valuesAndTimes() throws Exception {
		// Initial state: spring.f is -spring.c times mass.s, so -4 times 1.
		assertEquals(Arrays.asList(1.0, 0.0, -4.0), session.getVariableValues(new String[] {"mass.s", "mass.v", "spring.f"}));
		assertEquals(Arrays.asList(4.0, 1.0), session.getVariableValues(Arrays.asList("spring.c", "y")));
		assertEquals(0.0, session.getTime(), 0.0);
		assertEquals(10.0, session.getStopTime(), 0.0);
	}

	@Test
	public void parametersAndInputs() throws Exception {
		session.setParameterValue("spring.c", 9);
		runToEnd();
		assertEquals(10.0, session.getTime(), 0.0);
		// With spring.c 9 and mass 1 the frequency is 3, so mass.s is cos(3t), and cos(30) at t =
		// 10.
		assertEquals(Math.cos(30), value("mass.s"), 1e-3);

		// Values set earlier stay in force across runs, so spring.c goes back to 4 explicitly.
		session.setParameterValue(Collections.singletonMap("spring.c", 4.0));
		session.setInputValue(Collections.singletonMap("F", 2.0));
		runToEnd();
		// A force of 2 moves the rest point to 2/4 = 0.5; starting at 1, mass.s swings around it
		// with amplitude 0.5 at frequency 2, giving 0.5 + 0.5cos(20) at t = 10.
		assertEquals(0.5 + 0.5 * Math.cos(20), value("mass.s"), 1e-3);
	}

	@Test
	public void transportAndStateListeners() throws Exception {
		BlockingQueue<WSMSimulationState> states = new LinkedBlockingQueue<WSMSimulationState>();
		session.addNewSimulationStateListener(states::add);
		session.startSimulation();
		// Each transport command must yield one state callback; poll returns null after 10
		// seconds, which fails the assertion.
		assertEquals(WSMSimulationState.MM_SIMULATION_RUNNING, states.poll(10, TimeUnit.SECONDS));
		session.suspendSimulation();
		assertEquals(WSMSimulationState.MM_SIMULATION_SUSPENDED, states.poll(10, TimeUnit.SECONDS));
		double suspendedAt = session.getTime();
		assertTrue(suspendedAt < session.getStopTime());
		// Time must not advance while suspended.
		Thread.sleep(100);
		assertEquals(suspendedAt, session.getTime(), 0.0);
		session.continueSimulation();
		assertEquals(WSMSimulationState.MM_SIMULATION_RUNNING, states.poll(10, TimeUnit.SECONDS));
		session.stopSimulation();
		assertEquals(WSMSimulationState.MM_SIMULATION_NOT_STARTED, states.poll(10, TimeUnit.SECONDS));
		session.restartSimulation();
		assertEquals(WSMSimulationState.MM_SIMULATION_RUNNING, states.poll(10, TimeUnit.SECONDS));
		// initializeSimulation on a running simulation goes back to not started with time reset to
		// 0.
		session.initializeSimulation();
		assertEquals(WSMSimulationState.MM_SIMULATION_NOT_STARTED, states.poll(10, TimeUnit.SECONDS));
		assertEquals(0.0, session.getTime(), 0.0);
		assertEquals(WSMSimulationState.MM_SIMULATION_NOT_STARTED, session.getSimulationState());
	}

	@Test
	public void dataStream() throws Exception {
		BlockingQueue<Map<String, Double>> data = new LinkedBlockingQueue<Map<String, Double>>();
		SimulationDataStream.NewSimulationDataListener listener = data::add;
		session.addNewDataListener(listener);
		session.subscribeVariables(Arrays.asList("mass.s", "mass.v"));
		runToEnd();
		// Steps of 0.01 over 10 seconds give far more than 100 data sets, so this is a loose lower
		// bound.
		assertTrue(data.size() > 100);
		for (Map<String, Double> d : data) {
			// Each set holds Time plus exactly the subscribed names.
			assertEquals(new HashSet<String>(Arrays.asList("Time", "mass.s", "mass.v")), d.keySet());
			double t = d.get("Time");
			// mass.s = cos(2t) and its derivative mass.v = -2sin(2t).
			assertEquals(Math.cos(2 * t), d.get("mass.s"), 1e-6);
			assertEquals(-2 * Math.sin(2 * t), d.get("mass.v"), 1e-6);
		}

		data.clear();
		// With no subscriptions, sets still arrive but carry only Time.
		session.clearSubscriptions();
		runToEnd();
		assertFalse(data.isEmpty());
		for (Map<String, Double> d : data) {
			assertEquals(Collections.singleton("Time"), d.keySet());
		}

		data.clear();
		// A removed listener gets nothing from the next run.
		session.removeNewDataListener(listener);
		runToEnd();
		assertTrue(data.isEmpty());

		// Two listeners that remove themselves from within newData; the stream goes on.
		for (int idx = 0; idx < 2; ++idx) {
			// Each listener removes itself on its first call, so the run must deliver exactly two
			// sets in all and keep going after removals made during delivery.
			session.addNewDataListener(new SimulationDataStream.NewSimulationDataListener() {
				public void newData(Map<String, Double> d) {
					data.add(d);
					session.removeNewDataListener(this);
				}
			});
		}
		runToEnd();
		assertEquals(2, data.size());
	}

	@Test
	public void rawCommand() throws Exception {
		// The reply text comes back unparsed, braces included.
		assertEquals("{10.0}", session.sendRawCmd("getStopTime()"));
	}

	@Test
	public void errorReplies() throws Exception {
		try {
			session.getVariableValues(new String[] {"mass.s", "mass.x"});
			fail();
		} catch (WSMComException e) {
			// One unknown name fails the whole request, though mass.s is known.
			assertEquals("Unknown variable: mass.x", e.getMessage());
		}
		try {
			session.sendRawCmd("jump()");
			fail();
		} catch (WSMComException e) {
			assertEquals("Unknown command: jump", e.getMessage());
		}
		// After error replies the session still answers commands.
		assertEquals(0.0, session.getTime(), 0.0);
	}

	@Test
	public void simpleDataSession() throws Exception {
		// A second connection bound to mass.s; each row it receives is time followed by mass.s,
		// hence length 2.
		SimpleSDSession simple = new SimpleSDSession("localhost", server.getPort(), new String[] {"mass.s"});
		simple.connectToSimulation();
		// The run is started through the command session, since the simple session only carries
		// data.
		session.startSimulation();
		for (int idx = 0; idx < 10; ++idx) {
			double[] values = simple.receiveData();
			assertEquals(2, values.length);
			assertEquals(Math.cos(2 * values[0]), values[1], 1e-6);
		}
		// One value, which ends up in the model's input F.
		simple.sendData(new double[] {2});
		long deadline = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds because the input reaches the model asynchronously.
		while (value("F") != 2.0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertEquals(2.0, value("F"), 0.0);
		simple.close();

		try {
			// An unknown column makes connectToSimulation throw with the server's error text.
			new SimpleSDSession("localhost", server.getPort(), new String[] {"mass.x"}).connectToSimulation();
			fail();
		} catch (WSMComException e) {
			assertEquals("Unknown variable: mass.x", e.getMessage());
		}
	}
}
