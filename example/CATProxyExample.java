import java.io.IOException;
import java.net.CATProxySocketImplFactory;
import java.net.Socket;

/**
 * Connects to HOST PORT through the CAT proxy, sends what it reads from
 * standard input and prints what comes back.
 */
public class CATProxyExample {

	public static void main(String[] args) throws IOException {
		// The factory can be set only once per JVM, and only before any socket is created.
		Socket.setSocketImplFactory(new CATProxySocketImplFactory());
		try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
			System.in.transferTo(socket.getOutputStream());
			// Half-closing lets the peer see end of input.
			socket.shutdownOutput();
			socket.getInputStream().transferTo(System.out);
		}
	}
}
