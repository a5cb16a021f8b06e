/*
 * Stand-in for the real CAT proxy server and its gateway, which can't be had here.
 *
 *   java stubs/CATProxyServer.java server [port]    (12872 by default)
 *   java stubs/CATProxyServer.java gateway [port]   (18271 by default)
 *
 * server: reads the 4-byte little-endian destination port, connects to that
 * port on this machine and relays both ways.
 * gateway: reads the length byte, the server host name, the 4-byte
 * little-endian server port and destination port, connects to that server at
 * that port, sends it the destination port and relays both ways.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CATProxyServer {

	public static void main(String[] args) throws IOException {
		boolean gateway = args[0].equals("gateway");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : gateway ? 18271 : 12872;
		try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				Socket client = listener.accept();
				new Thread(() -> serve(client, gateway)).start();
			}
		}
	}

	static void serve(Socket client, boolean gateway) {
		try (client) {
			InputStream in = client.getInputStream();
			Socket target;
			if (gateway) {
				String server = new String(in.readNBytes(in.read()));
				target = new Socket(server, readPort(in));
				target.getOutputStream().write(in.readNBytes(4));
			} else {
				target = new Socket(InetAddress.getLoopbackAddress(), readPort(in));
			}
			try (target) {
				Thread up = new Thread(() -> relay(in, target));
				up.start();
				relay(target.getInputStream(), client);
				up.join();
			}
		} catch (IOException | InterruptedException e) {
			System.err.println("CATProxyServer: " + e);
		}
	}

	static int readPort(InputStream in) throws IOException {
		return ByteBuffer.wrap(in.readNBytes(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** Copies until the source closes, then closes the other side's output. */
	static void relay(InputStream from, Socket to) {
		try {
			OutputStream out = to.getOutputStream();
			from.transferTo(out);
			to.shutdownOutput();
		} catch (IOException e) {
			System.err.println("CATProxyServer: " + e);
		}
	}
}
