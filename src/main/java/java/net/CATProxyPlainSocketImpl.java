/*
 * Redirects outgoing TCP connections bound for configured server hosts, sending them either
 * through a gateway or straight to a server port, and first writes a short header that names the
 * real destination. The static fields are filled once, when the class is loaded, from the system
 * properties CATNoProxify, CATProxify and CATProxyGateway; after that the connect methods only
 * read them. Each connect path looks up a server index with needProxification, and a negative
 * index means the superclass connects normally. On a match, the socket dials the gateway and sends
 * the host and ports, or dials the server and sends only the requested port, with every port
 * written least-significant byte first.
 */
package java.net;

import java.io.IOException;
import java.util.StringTokenizer;

/**
* Socket subclassed to proxify through a gateway.
*/
@SuppressWarnings("Duplicates")
class CATProxyPlainSocketImpl extends PlainSocketImpl {
	
	// List of nbServer server
	private static int nbServer;
	/**
	 * serverPort, serverHost and serverAddr are parallel arrays indexed by server; only the first
	 * nbServer entries are valid, and each array is sized to the full token count, so rejected
	 * tokens leave trailing slots unused.
	 */
	private static int[] serverPort;
	private static String[] serverHost;
	/**
	 * Left unset for entries parsed while MODIFPLE is false and a gateway exists, because the
	 * gateway is dialled instead of the server.
	 */
	private static InetAddress[] serverAddr;
	
	// List of direct connections
	private static int nbDirectPort;
	/**
	 * Only the first nbDirectPort entries are valid; the array stays null when CATNoProxify is
	 * absent, which is harmless because every loop is bounded by nbDirectPort, which is then 0.
	 */
	private static int[] directPort;
	
	// Gateway info
	private static boolean gwExist;
	/**
	 * gwPort and gwAddr are meaningful only while gwExist is true.
	 */
	private static int gwPort;
	private static InetAddress gwAddr;
	
	private static final boolean debugOn = false;
	
	// Default port for servers.
	private static final int defaultServerPort = 12872;
	// Default port for gateway.
	private static final int defaultGatewayPort = 18271;
	
	/* CATDebug :
	 * Enable multiple server and multiple ports feature.
	 * Which lead in the code to resolve the host before connection.
	 */
	public static boolean MODIFPLE = true;
	
	/**
	* Static constructor. Its role is to initialize the list
	* of destination (both for server and direct connections)
	* and to store the gateway info.
	*/
	static {
			// Runs once per class load, before any instance can connect, so properties changed
			// later have no effect on routing.
			CATProxyPlainSocketImpl.initTargets();
	}
	
	/**
	* Initialize target info.
	* by parsing properties.
	*/
	private static void initTargets() {
			
			StringTokenizer tokens;
			String token;
			
			CATProxyPlainSocketImpl.nbDirectPort = 0;
			CATProxyPlainSocketImpl.nbServer = 0;
			CATProxyPlainSocketImpl.gwExist = false;
			
			// Property CATNoProxify
			
			token = System.getProperty("CATNoProxify");
			if ((token != null) &&
							(token.length() > 0)) {
					// Comma-separated ports, e.g. "80,443" gives directPort {80,443} with
					// nbDirectPort 2.
					tokens = new StringTokenizer(token, ",");
					
					CATProxyPlainSocketImpl.directPort = new int[tokens.countTokens()];
					
					while (tokens.hasMoreTokens()) {
							token = tokens.nextToken();
							
							try {
									// A bad token is reported and skipped without advancing the
									// count, so the next valid port reuses its slot: "80,x,443"
									// yields {80,443,0} with nbDirectPort 2.
									CATProxyPlainSocketImpl.directPort[CATProxyPlainSocketImpl.nbDirectPort] = Integer.parseInt(token);
									CATProxyPlainSocketImpl.nbDirectPort++;
							} catch (Exception e) {
									System.out.println("*** CorbaProxy.initTargets ***");
									System.out.println("Invalid port number >" + token + "< in CATNoProxify");
							}
					}
					
			}
			
			// Property CATProxify
			
			token = System.getProperty("CATProxify");
			// The gateway and the servers are read only when CATProxify is non-empty; otherwise
			// nbServer stays 0 and every connection goes direct.
			if ((token != null) &&
							(token.length() != 0)) {
					
					// Property CATProxyGateway
					
					token = System.getProperty("CATProxyGateway");
					if ((token != null) &&
									(token.length() > 0)) {
							// Accepts "host" (default gateway port) or "host:port".
							int col = token.indexOf(':');
							
							try {
									
									if (col == -1) {
											CATProxyPlainSocketImpl.gwAddr = InetAddress.getByName(token);
											CATProxyPlainSocketImpl.gwPort = defaultGatewayPort;
									} else {
											String host = token.substring(0, col);
											String port = token.substring(col + 1);
											
											CATProxyPlainSocketImpl.gwAddr = InetAddress.getByName(host);
											CATProxyPlainSocketImpl.gwPort = Integer.parseInt(port);
									}
									
									// Set only after both the lookup and the port parse succeed;
									// on any failure gwExist stays false and matched servers are
									// then dialled directly.
									CATProxyPlainSocketImpl.gwExist = true;
							} catch (Exception e) {
									System.out.println("*** CorbaProxy.initTargets ***");
									System.out.println("Invalid gateway host >" + token + "< in CATProxyGateway");
							}
					}
					
					// Re-read because token now holds the gateway property.
					token = System.getProperty("CATProxify");
					tokens = new StringTokenizer(token, ",");
					
					CATProxyPlainSocketImpl.serverAddr = new InetAddress[tokens.countTokens()];
					CATProxyPlainSocketImpl.serverHost = new String[tokens.countTokens()];
					CATProxyPlainSocketImpl.serverPort = new int[tokens.countTokens()];
					
					while (tokens.hasMoreTokens()) {
							token = tokens.nextToken();
							
							int col = token.indexOf(':');
							
							try {
									// In this branch the port is split off first, e.g. "srv:2000"
									// gives host "srv" and port 2000, and a bare "srv" gets
									// defaultServerPort; a lookup failure throws into the catch,
									// so the entry is dropped.
									if (CATProxyPlainSocketImpl.MODIFPLE) {
                                            int port = defaultServerPort;
                                            if (col != -1) {
													port = Integer.parseInt(token.substring(col + 1));
													token = token.substring(0, col);
											}

                                            CATProxyPlainSocketImpl.serverAddr[CATProxyPlainSocketImpl.nbServer] = InetAddress.getByName(token);
                                            // The name is stored as written, so
                                            // needProxification(String) matches only this
                                            // spelling, ignoring case.
                                            CATProxyPlainSocketImpl.serverHost[CATProxyPlainSocketImpl.nbServer] = token;
                                            CATProxyPlainSocketImpl.serverPort[CATProxyPlainSocketImpl.nbServer] = port;

                                    } else if (col == -1) {
											// With a gateway, resolution is optional: the resolved
											// host name is stored when lookup works, otherwise the
											// name as typed.
											if (CATProxyPlainSocketImpl.gwExist) {
												try {
													CATProxyPlainSocketImpl.serverHost[CATProxyPlainSocketImpl.nbServer] = InetAddress.getByName(token).getHostName();
												} catch (UnknownHostException e) {
													CATProxyPlainSocketImpl.serverHost[CATProxyPlainSocketImpl.nbServer] = token;
												}
											} else {
												// Without a gateway the server must resolve; an
												// UnknownHostException here skips the entry.
												CATProxyPlainSocketImpl.serverAddr[CATProxyPlainSocketImpl.nbServer] = InetAddress.getByName(token);
												CATProxyPlainSocketImpl.serverHost[CATProxyPlainSocketImpl.nbServer] = CATProxyPlainSocketImpl.serverAddr[CATProxyPlainSocketImpl.nbServer].getHostName();
											}
											
											CATProxyPlainSocketImpl.serverPort[CATProxyPlainSocketImpl.nbServer] = defaultServerPort;
									} else {
											String Host = token.substring(0, col);
											String Port = token.substring(col + 1);
											
											if (CATProxyPlainSocketImpl.gwExist) {
												try {
													CATProxyPlainSocketImpl.serverHost[CATProxyPlainSocketImpl.nbServer] = InetAddress.getByName(Host).getHostName();
												} catch (UnknownHostException e) {
													CATProxyPlainSocketImpl.serverHost[CATProxyPlainSocketImpl.nbServer] = Host;
												}
											} else {
												CATProxyPlainSocketImpl.serverAddr[CATProxyPlainSocketImpl.nbServer] = InetAddress.getByName(Host);
												CATProxyPlainSocketImpl.serverHost[CATProxyPlainSocketImpl.nbServer] = CATProxyPlainSocketImpl.serverAddr[CATProxyPlainSocketImpl.nbServer].getHostName();
											}
											
											// If this parse fails, serverHost for this slot is
											// already written, but nbServer is not advanced, so
											// the next token overwrites it.
											CATProxyPlainSocketImpl.serverPort[CATProxyPlainSocketImpl.nbServer] = Integer.parseInt(Port);
									}
									
									// Advanced only after every field of the entry has been
									// stored, keeping the first nbServer slots complete.
									CATProxyPlainSocketImpl.nbServer++;
							} catch (Exception e) {
									System.out.println("*** CorbaProxy.initTargets ***");
									System.out.println("Invalid server host >" + token + "< in CATProxify (Exception "+ e.getMessage() +")");
							}
					}
					
			}
			
	}
	
	/**
	* Constructs an instance of the class.
	*/
	CATProxyPlainSocketImpl() {
			super(false);
	}
	
	/**
	* Connects this socket to the specified host and port
	* using a gateway.
	*/
	protected void connect(String host, int port) throws UnknownHostException, IOException {
			
			try {
					connectToHost(host, port);
			} catch (IOException e) {
					
					// Closes the partly opened underlying socket before the same exception is
					// rethrown, so a failed gateway or server dial does not leave it open.
					super.close();
					
					throw e;
			}
			
	}
	
	private void connectToHost(String host, int port) throws UnknownHostException, IOException {
			
			// A non-negative value is the index into the server arrays; -1 means connect to the
			// requested host unchanged.
			int i = needProxification(host, port);
			
			if (i < 0) {
					
					super.connect(host, port);
			} else {
					
					if (CATProxyPlainSocketImpl.gwExist) {
							
							super.connect(CATProxyPlainSocketImpl.gwAddr, CATProxyPlainSocketImpl.gwPort);
							
							// Disables Nagle's algorithm so the short header written next is not
							// held back.
							super.setOption(SocketOptions.TCP_NODELAY, Boolean.TRUE);
							
							// Send real destination
							
							byte[] hostBytes = CATProxyPlainSocketImpl.serverHost[i].getBytes();
							
							// Layout is one length byte, the host bytes, four bytes of server
							// port, then four bytes of requested port; for host "srv" that is 3 +
							// 1 + 4 + 4 = 12 bytes.
							byte msg[] = new byte[hostBytes.length + 1 + 4 + 4];
							
							// Only the low eight bits of the length are sent, so the field can
							// express 0 to 255 bytes.
							msg[0] = (byte)(hostBytes.length & 0x000000FF);
							
							try {
									System.arraycopy(hostBytes, 0, msg, 1, hostBytes.length);
							} catch (Exception e) {
									System.out.println("*** CorbaProxy.connectToHost ***");
									System.out.println("Hostname >" + CATProxyPlainSocketImpl.serverHost[i] + "< streaming error");
									e.printStackTrace();
									
									throw new IOException();
							}
							
							// Little-endian: server port 12872 (0x3248) becomes 0x48, 0x32, 0x00,
							// 0x00.
							msg[hostBytes.length + 1] = (byte)(CATProxyPlainSocketImpl.serverPort[i] & 0x000000FF);
							msg[hostBytes.length + 2] = (byte)((CATProxyPlainSocketImpl.serverPort[i] & 0x0000FF00) >> 8);
							msg[hostBytes.length + 3] = (byte)((CATProxyPlainSocketImpl.serverPort[i] & 0x00FF0000) >> 16);
							msg[hostBytes.length + 4] = (byte)((CATProxyPlainSocketImpl.serverPort[i] & 0xFF000000 ) >> 24);
							
							msg[hostBytes.length + 5] = (byte)(port & 0x000000FF);
							msg[hostBytes.length + 6] = (byte)((port & 0x0000FF00) >> 8);
							msg[hostBytes.length + 7] = (byte)((port & 0x00FF0000) >> 16);
							msg[hostBytes.length + 8] = (byte)((port & 0xFF000000) >> 24);
							super.getOutputStream().write(msg);
					} else {
							
							// Without a gateway the server itself is dialled and needs only the
							// requested port, e.g. 2000 (0x07D0) is sent as 0xD0, 0x07, 0x00,
							// 0x00.
							super.connect(CATProxyPlainSocketImpl.serverAddr[i], CATProxyPlainSocketImpl.serverPort[i]);
							
							super.setOption(SocketOptions.TCP_NODELAY, Boolean.TRUE);
							
							// Send real destination port
							
							byte msg[] = new byte[4];
							
							msg[0] = (byte)(port & 0x000000FF);
							msg[1] = (byte)((port & 0x0000FF00) >> 8);
							msg[2] = (byte)((port & 0x00FF0000) >> 16);
							msg[3] = (byte)((port & 0xFF000000) >> 24);
							
							super.getOutputStream().write(msg);
						}
			}
	}
	
	/**
	* In case of multiple server based on different name.
     */
	private int needProxification(String host, int port) {
			int i;
			
			// Direct ports are checked first, so a listed port bypasses redirection even when the
			// host matches a server.
			for (i = 0; i < CATProxyPlainSocketImpl.nbDirectPort; i++) {
					if (port == CATProxyPlainSocketImpl.directPort[i]) {
							return -1;
					}
			}
			
			// The loop has an empty body and stops at the first host that matches, ignoring case,
			// so with duplicate entries the earliest one wins.
			for (i = 0; (i < CATProxyPlainSocketImpl.nbServer) &&
							!host.equalsIgnoreCase(CATProxyPlainSocketImpl.serverHost[i]); i++) {
			}
			
			if (i >= CATProxyPlainSocketImpl.nbServer) {
					return -1;
			}
			
			return i;
	}
	
	/**
	* In case of multiple server based on different addr.
    */
	private int needProxification(InetAddress addr, int port) {
			int i;
			
			for (i = 0; i < CATProxyPlainSocketImpl.nbDirectPort; i++) {
					if (port == CATProxyPlainSocketImpl.directPort[i]) {
							return -1;
					}
			}
			
			// Compares resolved addresses; connectToAddress calls this only while MODIFPLE is
			// true, when every stored entry has an address.
			for (i = 0; (i < CATProxyPlainSocketImpl.nbServer) &&
							!addr.equals(CATProxyPlainSocketImpl.serverAddr[i]); i++) {
			}
			
			if (i >= CATProxyPlainSocketImpl.nbServer) {
					return -1;
			}
			
			return i;
	}
	
	/**
	* Connects this socket to the specified address and port
	* using a gateway.
     */
	protected void connect(InetAddress addr, int port) throws IOException {
			try {
					connectToAddress(addr, port, 0);
			} catch (IOException e) {
					
					super.close();
					
					throw e;
			}
			
	}
	
    /**
     * Connects this socket to the specified address and port
     * using a gateway.
     *
     * @param   addr      the address
     * @param   port      the port
     * @param   timeout   the timeout value in milliseconds (ignored).
     * @throws  IOException
     *             If the connect fails
     */
	private void connectToAddress(InetAddress addr, int port, int timeout) throws IOException {
			
			// When MODIFPLE is true, matching uses the resolved address; otherwise the address is
			// turned back into a host name and routed through connectToHost.
			if (CATProxyPlainSocketImpl.MODIFPLE) {
					int i = needProxification(addr, port);
				  
					if (i < 0) {
							
							super.connect(addr, port);

                    } else {
							
							if (CATProxyPlainSocketImpl.gwExist) {
									
									// Sends the same gateway header as connectToHost: length byte,
									// host bytes, server port, requested port.
									super.connect(CATProxyPlainSocketImpl.gwAddr, CATProxyPlainSocketImpl.gwPort);
									
									super.setOption(SocketOptions.TCP_NODELAY, Boolean.TRUE);
									
									// Send real destination
									
									byte[] hostBytes = CATProxyPlainSocketImpl.serverHost[i].getBytes();
									
									byte msg[] = new byte[hostBytes.length + 1 + 4 + 4];
									
									msg[0] = (byte)(hostBytes.length & 0x000000FF);
									
									try {
											System.arraycopy(hostBytes, 0, msg, 1, hostBytes.length);
									} catch (Exception e) {
											System.out.println("*** CorbaProxy.connectToHost ***");
											System.out.println("Hostname >" + CATProxyPlainSocketImpl.serverHost[i] + "< streaming error");
											e.printStackTrace();
											
											throw new IOException();
									}
									
									msg[hostBytes.length + 1] = (byte)(CATProxyPlainSocketImpl.serverPort[i] & 0x000000FF);
									msg[hostBytes.length + 2] = (byte)((CATProxyPlainSocketImpl.serverPort[i] & 0x0000FF00) >> 8);
									msg[hostBytes.length + 3] = (byte)((CATProxyPlainSocketImpl.serverPort[i] & 0x00FF0000) >> 16);
									msg[hostBytes.length + 4] = (byte)((CATProxyPlainSocketImpl.serverPort[i] & 0xFF000000) >> 24);

									msg[hostBytes.length + 5] = (byte)(port & 0x000000FF);
									msg[hostBytes.length + 6] = (byte)((port & 0x0000FF00) >> 8);
									msg[hostBytes.length + 7] = (byte)((port & 0x00FF0000) >> 16);
									msg[hostBytes.length + 8] = (byte)((port & 0xFF000000) >> 24);
									super.getOutputStream().write(msg);
							} else {
									
									// Dials the server directly and sends only the 4-byte
									// requested port.
									super.connect(CATProxyPlainSocketImpl.serverAddr[i], CATProxyPlainSocketImpl.serverPort[i]);
									
									super.setOption(SocketOptions.TCP_NODELAY, Boolean.TRUE);
									
									// Send real destination port
									
									byte msg[] = new byte[4];
									
									msg[0] = (byte)(port & 0x000000FF);
									msg[1] = (byte)((port & 0x0000FF00) >> 8);
									msg[2] = (byte)((port & 0x00FF0000) >> 16);
									msg[3] = (byte)((port & 0xFF000000) >> 24);

									super.getOutputStream().write(msg);
							}
					}

			} else {
					try {
							// getHostName may perform a reverse lookup; an UnknownHostException is
							// rethrown as an IOException with no message.
							connectToHost(addr.getHostName(), port);
					} catch (UnknownHostException e) {
							throw new IOException();
					}
			}
	}
	
    /**
     * Connects this socket to the specified endpoint
     * using a gateway.
     *
     * @param   endpoint  the {@code SocketAddress}
     * @param   timeout   the timeout value in milliseconds (ignored).
     * @throws  IOException
     *             If the connect fails
     */
	protected void connect(SocketAddress endpoint, int timeout) throws IOException {
			// Only InetSocketAddress endpoints are handled; anything else is rejected as an
			// IllegalArgumentException.
			if (endpoint == null || !(endpoint instanceof InetSocketAddress))
					throw new IllegalArgumentException("unsupported address type");
			InetSocketAddress epoint = (InetSocketAddress) endpoint;

			// Routing needs a resolved InetAddress, so an unresolved endpoint fails here with its
			// host name as the message.
			if (epoint.isUnresolved())
					throw new UnknownHostException(epoint.getHostName());

			connectToAddress(epoint.getAddress(), epoint.getPort(), timeout);
	}
}
