package kodo.event;

/**
 * Provider sending events over TCP sockets to the other virtual
 * machines listed in {@link #setAddresses}.
 */
public class TCPRemoteCommitProvider
    implements RemoteCommitProvider
{
    private String _addresses = null;

    /**
     * The peers to send to, as a list of host[:port] separated by ';'.
     */
    public String getAddresses()
    {
        return _addresses;
    }

    /**
     * The peers to send to, as a list of host[:port] separated by ';'.
     */
    public void setAddresses(String addresses)
    {
        _addresses = addresses;
    }

    public void setRemoteCommitEventManager(RemoteCommitEventManager mgr)
    {
        throw new UnsupportedOperationException("#7");
    }

    public void broadcast(RemoteCommitEvent event)
    {
        throw new UnsupportedOperationException("#7");
    }

    public void close()
    {
        throw new UnsupportedOperationException("#7");
    }
}
