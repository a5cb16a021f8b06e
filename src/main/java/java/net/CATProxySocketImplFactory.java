package java.net;

/**
 * Factory that produces CATProxyPlainSocketImpl objects
 */
public class CATProxySocketImplFactory implements SocketImplFactory {
    /**
     * Each socket gets its own new impl; none is shared.
     */
    public SocketImpl createSocketImpl() {
	return new CATProxyPlainSocketImpl();
    }
}
