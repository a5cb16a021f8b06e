/*
 * Checks that connections skip the proxy both to a host absent from CATProxify and to a listed
 * host on a port named in CATNoProxify, so each listener receives exactly the written bytes.
 */
package catproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Hosts not listed, and ports in CATNoProxify, connect straight to the destination. */
class DirectTest {

	static ServerSocket unlisted;
	static ServerSocket noProxifyPort;

	@BeforeAll
	static void setUp() throws Exception {
		unlisted = Wire.listen("127.0.0.1");
		noProxifyPort = Wire.listen("127.0.0.2");
		// 127.0.0.2 is listed with the default proxy port, where nobody listens.
		System.setProperty("CATProxify", "127.0.0.2");
		// The leading 1 is just another list entry.
		System.setProperty("CATNoProxify", "1," + noProxifyPort.getLocalPort());
		Wire.install();
	}

	@Test
	void connectsDirectlyWithNothingSentFirst() throws Exception {
		for (ServerSocket destination : new ServerSocket[] { unlisted, noProxifyPort }) {
			try (Socket client = new Socket(destination.getInetAddress(), destination.getLocalPort());
					Socket accepted = destination.accept()) {
				client.getOutputStream().write("direct".getBytes());
				client.shutdownOutput();
				// readAllBytes ends at shutdownOutput, so a port header sent ahead of the payload
				// would make the strings differ.
				assertEquals("direct", new String(accepted.getInputStream().readAllBytes()));
			}
		}
	}
}
