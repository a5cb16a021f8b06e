/*
 * With two hosts listed, each with its own proxy port and no gateway, checks that a connection to
 * either host reaches that host's proxy, and that the proxy receives the 4-byte little-endian
 * destination port first, followed by the written data.
 */
package catproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Listed servers, no gateway: each connection goes to its server's proxy port. */
class ServerProxyTest {

	static ServerSocket proxy1;
	static ServerSocket proxy2;

	@BeforeAll
	static void setUp() throws Exception {
		proxy1 = Wire.listen("127.0.0.1");
		proxy2 = Wire.listen("127.0.0.2");
		System.setProperty("CATProxify", "127.0.0.1:" + proxy1.getLocalPort() + ",127.0.0.2:" + proxy2.getLocalPort());
		Wire.install();
	}

	@Test
	void sendsDestinationPortThenDataToEachServersProxyPort() throws Exception {
		try (Socket client = new Socket("127.0.0.1", 4242);
				Socket accepted = proxy1.accept()) {
			client.getOutputStream().write("hello".getBytes());
			InputStream in = accepted.getInputStream();
			// Without a gateway, no length byte or host name comes before the port.
			assertEquals(4242, Wire.readPort(in));
			assertEquals("hello", new String(in.readNBytes(5)));
		}
		try (Socket client = new Socket("127.0.0.2", 4343);
				Socket accepted = proxy2.accept()) {
			assertEquals(4343, Wire.readPort(accepted.getInputStream()));
		}
	}
}
