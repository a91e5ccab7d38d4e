package kodo.jdbc.runtime;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * Row that remembers, per foreign key, the instance whose id was set in it or used in its
 * where conditions, so that rows can be ordered by their dependencies.
 */
public class FKTrackingRow
    extends RowImpl
{
    /**
     * Fixed at construction. When false, both maps stay null and the getters always return null.
     */
    private final boolean _trackFKs;
    private Map _fkSet = null;
    private Map _fkWhere = null;

    public FKTrackingRow(Table table, int action, boolean trackFKs) {
        super(table, action);
        _trackFKs = trackFKs;
    }

    public boolean isTrackingFKs() {
        return _trackFKs;
    }

    /**
     * The instance whose id was set for the given key, or null.
     */
    public KodoStateManager getForeignKeySet(ForeignKey fk) {
        return (_fkSet == null) ? null : (KodoStateManager) _fkSet.get(fk);
    }

    /**
     * The instance whose id the given key was compared with, or null.
     */
    public KodoStateManager getForeignKeyWhere(ForeignKey fk) {
        return (_fkWhere == null) ? null : (KodoStateManager) _fkWhere.get(fk);
    }

    public void setForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        if (_trackFKs) {
            if (_fkSet == null)
                _fkSet = new HashMap();
            // The map is created on first use, so a row that sets no keys allocates nothing. A
            // later call for the same key replaces the recorded instance.
            _fkSet.put(fk, sm);
        }
        super.setForeignKey(fk, sm);
    }

    public void whereForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        if (_trackFKs) {
            if (_fkWhere == null)
                _fkWhere = new HashMap();
            // The same rules apply as for set keys, kept in a separate map, so a key may hold both
            // a set and a where instance.
            _fkWhere.put(fk, sm);
        }
        super.whereForeignKey(fk, sm);
    }
}
