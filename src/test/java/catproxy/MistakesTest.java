/*
 * Sets up one bad port in CATNoProxify, an unresolvable host in CATProxify and a listed proxy port
 * that is closed, then captures what the first socket prints while it reads these settings. One
 * test checks the two messages and that the valid CATNoProxify port still connects directly; the
 * other checks that the closed proxy port makes connecting fail.
 */
package catproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bad entries are reported and skipped; the valid ones still work. */
class MistakesTest {

	static ServerSocket destination;
	static String printed;

	@BeforeAll
	static void setUp() throws Exception {
		destination = Wire.listen("127.0.0.1");
		int closedPort;
		try (ServerSocket gone = Wire.listen("127.0.0.1")) {
			closedPort = gone.getLocalPort();
		}
		System.setProperty("CATNoProxify", "abc," + destination.getLocalPort());
		System.setProperty("CATProxify", "nosuchhost.invalid,127.0.0.1:" + closedPort);
		Wire.install();
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			// The first socket reads the settings.
			new Socket().close();
		} finally {
			// Restored in finally so that a failure while reading the settings still leaves
			// System.out working.
			System.setOut(out);
		}
		printed = captured.toString();
	}

	@Test
	void badEntriesAreReportedAndSkipped() throws Exception {
		assertTrue(printed.contains("Invalid port number >abc< in CATNoProxify"), printed);
		assertTrue(printed.contains("Invalid server host >nosuchhost.invalid< in CATProxify"), printed);
		try (Socket client = new Socket("127.0.0.1", destination.getLocalPort());
				Socket accepted = destination.accept()) {
			client.getOutputStream().write(1);
			assertEquals(1, accepted.getInputStream().read());
		}
	}

	@Test
	void proxyPortWithNobodyListeningThrowsConnectException() throws Exception {
		// The destination listens, but the connection goes to the closed proxy port.
		try (ServerSocket reachable = Wire.listen("127.0.0.1")) {
			assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", reachable.getLocalPort()));
		}
	}
}
