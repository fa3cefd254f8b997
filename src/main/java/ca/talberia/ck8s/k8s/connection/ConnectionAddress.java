/*
 * Immutable pairing of a network address and a port; the constructor rejects a null address with
 * NullPointerException, but the port is stored as given.
 */
package ca.talberia.ck8s.k8s.connection;

import java.net.InetAddress;

import static java.util.Objects.requireNonNull;

public class ConnectionAddress
{
    private final InetAddress address;
    private final int port;

    public ConnectionAddress(InetAddress address, int port)
    {
        this.address = requireNonNull(address, "address is null");
        this.port = port;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public int getPort()
    {
        return port;
    }
}
