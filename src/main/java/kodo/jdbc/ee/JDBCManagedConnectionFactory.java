package kodo.jdbc.ee;

import java.io.PrintWriter;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import kodo.jdbc.conf.JDBCConfigurationImpl;

/**
 * Connector (JCA) managed connection factory; its configuration is copied into each
 * connection factory it creates.
 */
public class JDBCManagedConnectionFactory
    extends JDBCConfigurationImpl
    implements ManagedConnectionFactory
{
    private PrintWriter _logWriter = null;

    /**
     * A connection factory whose connections the given manager manages.
     */
    public Object createConnectionFactory(ConnectionManager cm)
        throws ResourceException {
        // This configuration goes to the new factory together with the manager that will manage
        // its connections.
        return new JDBCConnectionFactory(this, cm);
    }

    /**
     * A connection factory for use outside an application server.
     */
    public Object createConnectionFactory()
        throws ResourceException {
        // No connection manager is passed, since none exists outside an application server.
        return new JDBCConnectionFactory(this, null);
    }

    /**
     * Not supported: the connection factories hand out persistence
     * managers themselves and never ask their connection manager for a
     * managed connection.
     */
    public ManagedConnection createManagedConnection(Subject subject,
        ConnectionRequestInfo info)
        throws ResourceException {
        throw new NotSupportedException("createManagedConnection");
    }

    /**
     * Always null: no managed connection of this factory exists to match.
     */
    public ManagedConnection matchManagedConnections(Set connections,
        Subject subject, ConnectionRequestInfo info)
        throws ResourceException {
        return null;
    }

    public void setLogWriter(PrintWriter out)
        throws ResourceException {
        _logWriter = out;
    }

    public PrintWriter getLogWriter()
        throws ResourceException {
        return _logWriter;
    }
}
