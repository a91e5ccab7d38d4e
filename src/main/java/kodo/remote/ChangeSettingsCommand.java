/*
 * Remote command that ships a PersistenceManagerFlags object and, on execution, applies those
 * settings to the target persistence manager through synch.
 */
package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Command to change PersistenceManager settings.
 *
 */
class ChangeSettingsCommand
    extends PersistenceManagerCommand
{
    private PersistenceManagerFlags _flags = null;

    /**
     * This package-private no-argument form leaves the flags null, so read must fill them before
     * execute is called.
     */
    ChangeSettingsCommand()
    {
        super((byte) 2);
    }

    public ChangeSettingsCommand(PersistenceManagerFlags pmFlags)
    {
        this();
        _flags = pmFlags;
    }

    public PersistenceManagerFlags getPersistenceManagerFlags()
    {
        return _flags;
    }

    public void execute(KodoPersistenceManagerSPI pm)
    {
        _flags.synch(pm);
    }

    protected void read(ObjectInput in) throws Exception
    {
        _flags = (PersistenceManagerFlags) in.readObject();
    }

    protected void write(ObjectOutput out) throws Exception
    {
        out.writeObject(_flags);
    }
}
