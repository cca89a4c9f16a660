/*
 * Drives one WSMComSession from start to finish: it prints the model name and variable lists, sets
 * spring.c, subscribes to mass.s and mass.v, and starts a run. It then blocks until a state
 * listener sees MM_SIMULATION_NOT_STARTED, prints the final time and mass.s, and shows the error
 * text that an unknown name brings back. The data count and the end signal are shared with the
 * listener callbacks through an AtomicInteger and a CountDownLatch.
 */
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.fenvetra.wsm.simcom.WSMComException;
import com.fenvetra.wsm.simcom.WSMComSession;
import com.fenvetra.wsm.simcom.WSMSimulationState;
import com.fenvetra.wsm.utils.AnimationShapeVariables;
import com.fenvetra.wsm.utils.ComponentReference;

/**
 * Connects to a simulation server, lists its model, runs it once and prints what it receives.
 * Usage: java -cp target/classes examples/SimulationClientExample.java HOST PORT
 */
public class SimulationClientExample {
	public static void main(String[] args) throws Exception {
		// args[0] is the host and args[1] the port; too few arguments throw
		// ArrayIndexOutOfBoundsException and a non-numeric port throws NumberFormatException.
		WSMComSession session = new WSMComSession(args[0], Integer.parseInt(args[1]));
		System.out.println("Model: " + session.getModelName());
		System.out.println("States: " + session.getStateVariableNames());
		System.out.println("Derivatives: " + session.getStateDerivativeVariableNames());
		System.out.println("Algebraic: " + session.getAlgebraicVariableNames());
		System.out.println("Parameters: " + session.getParameterNames());
		System.out.println("Inputs: " + session.getInputVariableNames());
		System.out.println("Outputs: " + session.getOutputVariableNames());
		System.out.println("Animation shapes: " + AnimationShapeVariables.findAnimationShapes(session.getVariableNames()));
		System.out.println("Top-level variables: " + ComponentReference.extractTopLevelItems(session.getVariableNames()));

		session.setParameterValue("spring.c", 9);
		session.subscribeVariables(Arrays.asList("mass.s", "mass.v"));
		final AtomicInteger dataSets = new AtomicInteger();
		final CountDownLatch finished = new CountDownLatch(1);
		session.addNewDataListener(data -> dataSets.incrementAndGet());
		session.addNewSimulationStateListener(state -> {
			System.out.println("State: " + state + " after " + dataSets.get() + " data sets");
			// A run that has reached its end reports MM_SIMULATION_NOT_STARTED again, which
			// releases main.
			if (state == WSMSimulationState.MM_SIMULATION_NOT_STARTED) {
				finished.countDown();
			}
		});
		session.startSimulation();
		// On timeout await only returns false, so main goes on and prints whatever time the run
		// has reached.
		finished.await(60, TimeUnit.SECONDS);
		System.out.println("Time: " + session.getTime() + ", mass.s: " + session.getVariableValues(new String[] {"mass.s"}));

		try {
			// mass.x is not a model variable, so the error reply arrives as a WSMComException.
			session.getVariableValues(new String[] {"mass.x"});
		} catch (WSMComException e) {
			System.out.println("Server says: " + e.getMessage());
		}
		session.close();
	}
}
