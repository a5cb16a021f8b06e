package catproxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.CATProxySocketImplFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * What the tests share: a listening socket on a loopback address, the factory
 * installed as a program does, and the 4-byte little-endian ports of the header.
 */
class Wire {

	static ServerSocket listen(String addr) throws IOException {
		// Port 0 picks a free port.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(addr));
		// accept fails after 5 s instead of hanging the test.
		server.setSoTimeout(5000);
		return server;
	}

	static void install() throws IOException {
		Socket.setSocketImplFactory(new CATProxySocketImplFactory());
	}

	static int readPort(InputStream in) throws IOException {
		// For example, 4242 (0x1092) arrives as 92 10 00 00. A stream ending before 4 bytes makes
		// getInt throw.
		return ByteBuffer.wrap(in.readNBytes(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
}
