package pl.cyralia.ms;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Chooses the stand-in server's port before Robolectric creates the app, whose URLs read their
 * settings once, and points the app's three services at it.
 */
public class GminyTestRunner extends RobolectricTestRunner {

	static {
		// Port 0 asks the system for a free port. The socket closes at the end of this block,
		// which frees the port for the server.
		try (ServerSocket free = new ServerSocket(0)) {
			String url = "http://127.0.0.1:" + free.getLocalPort();
			// Runs once, when the runner class loads, before Robolectric creates the app that
			// reads these properties.
			System.setProperty("standin.port", "" + free.getLocalPort());
			System.setProperty("gminy.baseUrl", url);
			System.setProperty("gminy.weatherUrl", url + "/weather");
			System.setProperty("gminy.transportUrl", url + "/transport");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public GminyTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}
}
