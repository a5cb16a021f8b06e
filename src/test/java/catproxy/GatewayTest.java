/*
 * Sends through a gateway to a listed host and checks what the gateway receives first: a length
 * byte, the host name, the server's proxy port and the destination port, then the payload.
 */
package catproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** With a gateway: it gets the server's name, its proxy port and the destination port. */
class GatewayTest {

	static ServerSocket gateway;

	@BeforeAll
	static void setUp() throws Exception {
		gateway = Wire.listen("127.0.0.1");
		System.setProperty("CATProxify", "localhost");
		System.setProperty("CATProxyGateway", "127.0.0.1:" + gateway.getLocalPort());
		Wire.install();
	}

	@Test
	void sendsServerNameDefaultProxyPortAndDestinationPort() throws Exception {
		try (Socket client = new Socket("localhost", 4242);
				Socket accepted = gateway.accept()) {
			client.getOutputStream().write("hello".getBytes());
			InputStream in = accepted.getInputStream();
			// 9 is the byte length of "localhost".
			assertEquals(9, in.read());
			assertEquals("localhost", new String(in.readNBytes(9)));
			// localhost was listed without a port, so the default 12872 is expected.
			assertEquals(12872, Wire.readPort(in));
			assertEquals(4242, Wire.readPort(in));
			assertEquals("hello", new String(in.readNBytes(5)));
		}
	}
}
