package kodo.jdbc.runtime;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.graph.DepthFirstAnalysis;
import com.belridex.graph.Edge;
import com.belridex.graph.Graph;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.Indicator;
import kodo.jdbc.meta.Mapping;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.sql.AbstractRowManager;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.runtime.JDOState;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

import serp.util.Localizer;

/**
 * Default update manager implementation.
 *
 */
public class UpdateManagerImpl
    implements UpdateManager, Configurable {

    private static final Localizer _loc = Localizer.forPackage
        (UpdateManagerImpl.class);

    // set during configuration
    private JDBCConfiguration _conf = null;
    private boolean _batch = false;
    private boolean _constraints = false;
    private SQLComparator _sqlComparator = null;

    public void setConfiguration(Configuration conf) {
	_conf = (JDBCConfiguration) conf;
        DBDictionary dict = _conf.getDBDictionaryInstance();
        // Batching is on only when both the statement batch limit and the batch parameter limit
        // are nonzero; a zero in either turns it off for every flush.
        _batch = dict.getBatchLimit() != 0 && dict.getBatchParameterLimit() 
            != 0;
        if (_batch) {
            // The license check and the SQL comparator are needed only on the batching path, so an
            // unbatched configuration never builds a comparator and _sqlComparator stays null.
            _conf.getLicense().assertCapabilities(192);
            _sqlComparator = new SQLComparator(dict);
        }
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    public Collection flush(Collection states, JDBCStoreManager store)
        throws SQLException {
        // The connection is closed in the finally block whatever happens in the flush, and a
        // failure on close is swallowed so it cannot hide the flush result or exception.
        Connection conn = store.getJDBCConnection();
        try {
            PreparedStatementManager psMgr = new PreparedStatementManager
                (_conf.getDBDictionaryInstance(), conn,
                store.getPersistenceManager());
            return flush(states, store, psMgr);
        } finally {
            try {
                conn.close();
            } catch (SQLException se) {
            }
        }
    }

    /**
     * Flushes the given dirty states.
     *
     * @param store the store managing all persistent states
     * @param psMgr the object that will cache and execute SQL
     * @return the collection of exceptions from flushing
     */
    private Collection flush(Collection states, JDBCStoreManager store,
        PreparedStatementManager psMgr) throws SQLException {
        // create row manager
        boolean fks = _conf.getForeignKeyConstraints();
        boolean autoInc = _conf.getAutoIncrementConstraints();
        AbstractRowManager rowMgr;
        // The cheaper row manager is chosen only when no batching, foreign key or auto-increment
        // ordering is needed, since nothing will then be sorted or put into a dependency graph.
        if (!_batch && !fks && !autoInc)
            rowMgr = new NoFKOrBatchRowManager(psMgr);
        else
            rowMgr = new StandardRowManager(fks, autoInc);

        // buffer of places where custom mappings have hooked in to the
        // inserts, updates, and deletes; they are executed after the
        // other rows have been flushed
        Collection customMappings = new LinkedList();

        KodoStateManager sm;
        for (Iterator itr = states.iterator(); itr.hasNext();) {
            sm = (KodoStateManager) itr.next();
            // A new object that was already flushed in this transaction is treated as an update
            // below, not inserted a second time.
            if (sm.getJDOState() == JDOState.PNEW && !sm.isFlushed()) {
                // insert the record
                insert(sm, (ClassMapping) sm.getMetaData(), rowMgr, store,
                    customMappings);
            } else if (sm.getJDOState() == JDOState.PNEWFLUSHEDDELETED
                || sm.getJDOState() == JDOState.PDELETED) {
                // delete the record
                delete(sm, (ClassMapping) sm.getMetaData(), rowMgr, store,
                    customMappings);
            } else if (sm.getJDOState() == JDOState.PDIRTY 
                || (sm.getJDOState() == JDOState.PNEW && sm.isFlushed())) {
                // update the record
                BitSet dirty = sm.getDirty();
                // Fields written by an earlier flush are removed from a copy of the dirty set; the
                // copy keeps the state manager's own bits untouched.
                if (sm.isFlushed()) {
                    // don't flush flush-updated fields
                    dirty = (BitSet) dirty.clone();
                    dirty.andNot(sm.getFlushed());
                }
                // An empty remaining dirty set means every dirty field was already flushed, so no
                // update rows are built.
                if (dirty.length() > 0) {
                    update(sm, dirty, (ClassMapping) sm.getMetaData(),
                        rowMgr, store, customMappings);
                }
            }
        }

        // perform delete and update operations before new inserts;
        // we do not perform any inserts yet b/c insert rows may be dependent
        // on delete rows and vice versa; see analyzeForeignKeys
        flush(rowMgr.getAllRowDeletes(), psMgr);

        // perform the secondary deletes
        flush(rowMgr.getSecondaryDeletes(), psMgr);

        // update all-row updates ahead of everything else
        flush(rowMgr.getAllRowUpdates(), psMgr);

        // analyze foreign keys for circular dependencies
        Collection inserts = rowMgr.getInserts();
        Collection updates = rowMgr.getUpdates();
        Collection deletes = rowMgr.getDeletes();

        // rows in dependency graphs are flushed in graph order; all other
        // rows are flushed normally
        Graph[] graphs = new Graph[2];
        // Both graph slots start null and are only filled when a dependency is found; flushGraph
        // does nothing with a null graph.
        analyzeForeignKeys(inserts, updates, deletes, rowMgr, graphs, fks, 
            autoInc);
        // Order matters: dependent inserts go first, then the plain inserts and updates, then the
        // graph mixing deletes with re-inserts and updates, then plain deletes; rows that sit in a
        // graph are skipped by the plain flushes.
        flushGraph(graphs[0], psMgr);
        flush(inserts, psMgr);
        flush(updates, psMgr);
        flushGraph(graphs[1], psMgr);
        flush(deletes, psMgr);
        flush(rowMgr.getSecondaryUpdates(), psMgr);

        // flush updates and return
        Collection exceps = psMgr.flush();

        // now execute the custom mappings
        for (Iterator itr = customMappings.iterator(); itr.hasNext();) 
            ((CustomMapping) itr.next()).execute(store);
        // Custom mappings run only after the prepared statement manager has flushed, so they see
        // the rows already written.
        return exceps;
    }

    /**
     * Inserts the given record.
     */
    private void insert(KodoStateManager sm, ClassMapping mapping,
        RowManager rowMgr, JDBCStoreManager store,
        Collection customMappings) throws SQLException {
        // A null answer means the mapping does both a custom insert and the standard row insert;
        // TRUE means the custom insert replaces the standard one entirely; FALSE skips the custom
        // path.
        Boolean custom = mapping.isCustomInsert(sm);
        if (custom != Boolean.FALSE)
            mapping.insert(sm, store);
        if (custom == Boolean.TRUE)
            return;

        // insert the fields
        FieldMapping[] fields = mapping.getMappedFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (!checkCustomInsert(fields[i], sm, customMappings))
                fields[i].insert(sm, rowMgr);

        // insert the super row if there is one; otherwise, insert the
        // version indicator row first, then the class indicator row
        ClassMapping superMapping = mapping.getNonVirtualPCSuperclassMapping();
        if (superMapping == null) {
            Indicator ind = mapping.getVersionIndicator();
            if (ind != null && !checkCustomInsert(ind, sm, customMappings))
                ind.insert(sm, rowMgr);
            ind = mapping.getClassIndicator();
            if (ind != null && !checkCustomInsert(ind, sm, customMappings))
                ind.insert(sm, rowMgr);
        } else {
            // Superclass rows are built recursively before this mapping's own class-level insert,
            // so a hierarchy is filled from the least derived mapping upward.
            insert(sm, superMapping, rowMgr, store, customMappings);
        }

        mapping.insert(sm, rowMgr);
    }

    /**
     * If the given mapping has a custom insert, hook it in; return true
     * if the mapping handles the insert entirely on its own.
     */
    private boolean checkCustomInsert(Mapping mapping, KodoStateManager sm,
        Collection customMappings) {
        // Custom work is queued and not run here, so it executes after all rows are flushed; a
        // null answer queues it and still lets the caller write the standard row.
        Boolean custom = mapping.isCustomInsert(sm);
        if (custom != Boolean.FALSE)
            customMappings.add(new CustomMapping(CustomMapping.INSERT, sm, 
                mapping));
        return custom == Boolean.TRUE;
    }

    /**
     * Deletes the given record.
     */
    private void delete(KodoStateManager sm, ClassMapping mapping,
        RowManager rowMgr, JDBCStoreManager store,
        Collection customMappings) throws SQLException {
        // Same three-way rule as for inserts: null runs the custom and standard delete, TRUE only
        // the custom one.
        Boolean custom = mapping.isCustomDelete(sm);
        if (custom != Boolean.FALSE)
            mapping.delete(sm, store);
        if (custom == Boolean.TRUE)
            return;

        FieldMapping[] fields = mapping.getMappedFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (!checkCustomDelete(fields[i], sm, customMappings))
                fields[i].delete(sm, rowMgr);

        // delete the super row if there is one; otherwise, delete the
        // version indicator row first, then the class indicator row
        ClassMapping superMapping = mapping.getNonVirtualPCSuperclassMapping();
        if (superMapping == null) {
            Indicator ind = mapping.getVersionIndicator();
            if (ind != null && !checkCustomDelete(ind, sm, customMappings))
                ind.delete(sm, rowMgr);
            ind = mapping.getClassIndicator();
            if (ind != null && !checkCustomDelete(ind, sm, customMappings))
                ind.delete(sm, rowMgr);
        } else {
            delete(sm, superMapping, rowMgr, store, customMappings);
        }

        mapping.delete(sm, rowMgr);
    }

    /**
     * If the given mapping has a custom delete, hook it in; return true
     * if the mapping handles the delete entirely on its own.
     */
    private boolean checkCustomDelete(Mapping mapping, KodoStateManager sm,
        Collection customMappings) {
        Boolean custom = mapping.isCustomDelete(sm);
        if (custom != Boolean.FALSE)
            customMappings.add(new CustomMapping(CustomMapping.DELETE, sm, 
                mapping));
        return custom == Boolean.TRUE;
    }

    /**
     * Updates the given record.
     */
    private void update(KodoStateManager sm, BitSet dirty,
        ClassMapping mapping, RowManager rowMgr, JDBCStoreManager store,
        Collection customMappings) throws SQLException {
        // Same three-way rule as for inserts: null runs the custom and standard update, TRUE only
        // the custom one.
        Boolean custom = mapping.isCustomUpdate(sm);
        if (custom != Boolean.FALSE)
            mapping.update(sm, store);
        if (custom == Boolean.TRUE)
            return;

        FieldMapping[] fields = mapping.getMappedFieldMappings();
        // Only fields whose index is set in the dirty set get update rows.
        for (int i = 0; i < fields.length; i++)
            if (dirty.get(fields[i].getIndex()) 
                && !checkCustomUpdate(fields[i], sm, customMappings))
                fields[i].update(sm, rowMgr);

        ClassMapping superMapping = mapping.getNonVirtualPCSuperclassMapping();
        if (superMapping == null) {
            Indicator ind = mapping.getVersionIndicator();
            if (ind != null && !checkCustomUpdate(ind, sm, customMappings))
                ind.update(sm, rowMgr);
            ind = mapping.getClassIndicator();
            if (ind != null && !checkCustomUpdate(ind, sm, customMappings))
                ind.update(sm, rowMgr);
        } else {
            update(sm, dirty, superMapping, rowMgr, store, customMappings);
        }

        mapping.update(sm, rowMgr);
    }

    /**
     * If the given mapping has a custom update, hook it in; return true
     * if the mapping handles the update entirely on its own.
     */
    private boolean checkCustomUpdate(Mapping mapping, KodoStateManager sm,
        Collection customMappings) {
        Boolean custom = mapping.isCustomUpdate(sm);
        if (custom != Boolean.FALSE)
            customMappings.add(new CustomMapping(CustomMapping.UPDATE, sm, 
                mapping));
        return custom == Boolean.TRUE;
    }

    /**
     * Flushes the given collection of rows, skipping dependent rows.
     */
    private void flush(Collection rows, PreparedStatementManager psMgr)
        throws SQLException {
        if (rows.size() == 0)
            return;

        // if we're doing batching, sort the rows by SQL
        if (_batch && rows.size() > 2) {
            rows = new ArrayList(rows);
            Collections.sort((List) rows, _sqlComparator);
        }

        RowImpl row;
        for (Iterator rowitr = rows.iterator(); rowitr.hasNext();) {
            row = (RowImpl) rowitr.next();
            // Dependent rows belong to a dependency graph and are written by flushGraph in graph
            // order, so writing them here would emit them twice or out of order.
            if (!row.isDependent())
                psMgr.flush(row);
        }
    }

    /**
     * Build dependency graphs between insert, update and delete rows.
     * Graph 0 holds insert dependencies when no deleted object is
     * re-inserted; graph 1 holds all other dependencies.
     */
    private void analyzeForeignKeys(Collection inserts, Collection updates,
        Collection deletes, AbstractRowManager rowMgr, Graph[] graphs,
        boolean fkCons, boolean autoIncCons) {
        // This stays true unless some deleted object is also inserted in the same flush; only then
        // are updates pulled into the delete graph.
        boolean ignoreUpdates = true;
        Map insertMap = null;
        // The id map is built only when there are both deletes and inserts, since only then can a
        // delete be followed by a re-insert of the same object.
        if (!deletes.isEmpty() && !inserts.isEmpty()) {
            // maps object ids to the state managers of the inserted rows
            insertMap = new HashMap((int) (inserts.size() * 1.3));
            Iterator insertItr = inserts.iterator();
            VRow row;
            KodoStateManager sm;
            while (insertItr.hasNext()) {
                row = (VRow) insertItr.next();
                sm = row.getPrimaryKey();
                if (sm != null)
                    insertMap.put(sm.getObjectId(true, true), sm);
            }
        }

        Iterator deleteItr = deletes.iterator();
        VRow row;
        while (deleteItr.hasNext()) {
            row = (VRow) deleteItr.next();

            // add dependencies on inserts in this flush for rows that are
            // being deleted
            Row row2 = getInsertRow(insertMap, rowMgr, row, autoIncCons);
            if (row2 != null) {
                ignoreUpdates = false;
                // This edge carries no foreign key, so if it ends up in a cycle, flushGraph cannot
                // break it and throws the del-ins-cycle error.
                graphs[1] = addEdge(graphs[1], row, (VRow) row2, null);
            }

            // there's no need to examine foreign keys if there's no constraint
            if (!fkCons && !autoIncCons)
                continue;

            ForeignKey[] fks = row.getTable().getForeignKeys();
            for (int j = 0; j < fks.length; j++) {
                // Only non-deferred keys with delete action ACTION_EXCEPTION create an ordering
                // need between two deletes; any other key is left to the database.
                if (fks[j].getDeleteAction() != ForeignKey.ACTION_EXCEPTION || fks[j].isDeferred())
                    continue;

                // find delete row pointing at the row we're deleting
                KodoStateManager fkVal = row.getForeignKeySet(fks[j]);
                if (fkVal == null)
                    fkVal = row.getForeignKeyWhere(fks[j]);
                if (fkVal == null)
                    continue;

                // we should always have all rows in the row manager, so set
                // allowCreate to false
                row2 = rowMgr.getRow(fks[j].getPrimaryKeyTable(), Row.ACTION_DELETE, fkVal,
                    false);
                // The guard against row2 == row stops a self-referencing row from adding an edge
                // to itself.
                if (row2 != null && row2 != row)
                    graphs[1] = addEdge(graphs[1], row, (VRow) row2, fks[j]);
            }
        }

        if (fkCons || autoIncCons) {
            // When nothing is re-inserted, insert ordering is kept in its own graph, so it can be
            // flushed before the other inserts and updates.
            if (ignoreUpdates) {
                // add dependencies of inserts on other inserts
                graphs[0] = analyzeAgainstInserts(inserts, rowMgr, graphs[0]);
            } else {
                // add updates and inserts to the graph that also holds
                // the deletes
                graphs[1] = analyzeAgainstInserts(updates, rowMgr, graphs[1]);
                graphs[1] = analyzeAgainstInserts(inserts, rowMgr, graphs[1]);
            }
        }
    }

    /**
     * Return the insert row in this flush for the object of the given
     * delete row, or null if there is none or it can't be used.
     */
    private Row getInsertRow(Map insertMap, RowManager rowMgr,
        Row row, boolean autoInc) {
        if (insertMap == null)
            return null;
        KodoStateManager sm = row.getPrimaryKey();
        if (sm == null)
            return null;

        // The id is fetched with the first flag false here but true when building the insert map,
        // so a deleted object and its re-inserted copy can match under the same key.
        Object oid = sm.getObjectId(false, true);
        KodoStateManager nsm = (KodoStateManager) insertMap.get(oid);
        if (nsm == null)
            return null;

        Row ret = rowMgr.getRow(row.getTable(), Row.ACTION_INSERT, nsm, false);
        if (ret == null)
            return null;

        // if the base mapping's table has an auto-increment primary key
        // column, the insert row is not used
        if (autoInc) {
            ClassMapping mapping = (ClassMapping) nsm.getMetaData();
            // The walk goes to the least derived non-virtual mapping, whose table holds the
            // identity columns.
            while (mapping.getNonVirtualPCSuperclassMapping() != null)
                mapping = mapping.getNonVirtualPCSuperclassMapping();
            Column[] cols = mapping.getTable().getAutoIncrementColumns();
            // An auto-increment primary key means the re-inserted row gets a new id, so it is not
            // tied to the deleted row and null is returned.
            for (int i = 0; i < cols.length; i++)
                if (cols[i].isPrimaryKey())
                    return null;
            return ret;
        }
        return ret;
    }

    /**
     * Analyze the given rows to see if they have any dependencies
     * on insertions that need to be made in this flush. This would be
     * the case if, for example, a row is being inserted with a new object
     * which is also being inserted (this is the common use case of join
     * table entries with two new objects).
     */
    private Graph analyzeAgainstInserts(Collection rows, 
        AbstractRowManager rowMgr, Graph graph) {
        Iterator itr = rows.iterator();
        while (itr.hasNext()) {
            VRow row = (VRow) itr.next();
            ForeignKey[] fks = row.getTable().getForeignKeys();
            for (int j = 0; j < fks.length; j++) {
                // skip no-values
                if (row.getForeignKeySet(fks[j]) == null)
                    continue;

                boolean autoInc = false;
                Column[] pks = fks[j].getPrimaryKeyColumns();
                // The search stops at the first auto-increment primary key column.
                for (int k = 0; !autoInc && k < pks.length; k++)
                    if (pks[k].isAutoIncrement())
                        autoInc = true;

                // unless a primary key column is auto-increment, skip
                // deferred keys and keys with delete action ACTION_NONE
                if (!autoInc && (fks[j].getDeleteAction() == ForeignKey.ACTION_NONE
                    || fks[j].isDeferred()))
                    continue;

                // we should always have all rows in the row manager,
                // so set allowCreate to false
                Row row2 = rowMgr.getRow(fks[j].getPrimaryKeyTable(), Row.ACTION_INSERT,
                    row.getForeignKeySet(fks[j]), false);
                // When the referenced key is auto-increment, even a row pointing at itself gets an
                // edge, because its value is only known after the insert.
                if (row2 != null && (autoInc || row2 != row))
                    graph = addEdge(graph, (VRow) row2, row, fks[j]);
            }
        }

        return graph;
    }

    /**
     * Adds an edge between the rows, creating the graph if needed.
     */
    private Graph addEdge(Graph graph, VRow row1, VRow row2, ForeignKey fk) {
        // make sure graph is created
        if (graph == null)
            graph = new Graph();

        // mark the rows as being dependent, so that we make
        // sure not to flush them individually
        row1.setDependent(true);
        row2.setDependent(true);
        graph.addNode(row1);
        graph.addNode(row2);
        Edge edge = new Edge(row1, row2, true);
        edge.setUserObject(fk);
        graph.addEdge(edge);
        return graph;
    }

    /**
     * Flush the given graph, using update-insert-update when breaking
     * back edges.
     */
    private void flushGraph(Graph graph, PreparedStatementManager psMgr)
        throws SQLException {
        // sort the non-cyclic nodes
        if (graph == null)
            return;

        // only sort nodes by SQL if we don't need to do create-time identity
        // value support
        Comparator comp = (_conf.getAutoIncrementConstraints()) ? null 
            : _sqlComparator;
        DepthFirstAnalysis dfa = new DepthFirstAnalysis(graph);
        Collection nodes = dfa.getSortedNodes(comp);

        // for back edges, we need to create additional updates to null out
        // and change foreign keys
        Collection backs = dfa.getEdges(Edge.TYPE_BACK);
        Collection insertUpdates = null;
        Collection deleteUpdates = null;
        for (Iterator itr = backs.iterator(); itr.hasNext();) {
            Edge edge = (Edge) itr.next();
            ForeignKey fk = (ForeignKey) edge.getUserObject();
            // A back edge with no foreign key comes from a delete and re-insert of the same
            // object, which has no nullable column and cannot be broken.
            if (fk == null)
                throw new FatalInternalException(_loc.get("del-ins-cycle"));
            VRow row = (VRow) edge.getTo();
            RowImpl update;
            // A cycle aimed at a delete is broken by an update that nulls the key before the
            // delete; every other cycle is broken by inserting with a null key and setting it
            // afterwards.
            if (row.getAction() == Row.ACTION_DELETE) {
                row = (VRow) edge.getFrom();

                // create update to clear foreign key before deleting;
                // the only values in this row are the values in the where
                // clause, the primary key of the row being deleted
                update = new VRow(row.getTable(), Row.ACTION_UPDATE, null, false);
                row.copyInto(update, true);
                update.setForeignKey(fk, null);
                if (deleteUpdates == null)
                    deleteUpdates = new LinkedList();
                deleteUpdates.add(update);
            } else {
                // re-update after insert; load where clause from primary key
                // of original row, if it has been set
                update = new VRow(row.getTable(), Row.ACTION_UPDATE, null, true);
                if (row.getAction() == Row.ACTION_INSERT) {
                    // A new row with no primary key owner has nothing to put in the where clause
                    // of the later re-update.
                    if (row.getPrimaryKey() == null)
                        throw new FatalInternalException(_loc.get
                            ("ref-cycle"));
                    update.wherePrimaryKey(row.getPrimaryKey());
                } else {
                    row.copyInto(update, true);
                }

                update.setForeignKey(fk, row.getForeignKeySet(fk));
                // The original row is nulled only after its value is copied into the follow-up
                // update, so the value is not lost.
                row.setForeignKey(fk, null);

                if (insertUpdates == null)
                    insertUpdates = new LinkedList();
                insertUpdates.add(update);
            }
        }

        // update before deleting
        if (deleteUpdates != null)
            flush(deleteUpdates, psMgr);

        // insert or delete the sorted nodes, including the cyclic items
        // with null foreign keys
        for (Iterator itr = nodes.iterator(); itr.hasNext();)
            psMgr.flush((RowImpl) itr.next());

        // update after inserting
        if (insertUpdates != null)
            flush(insertUpdates, psMgr);
    }

    /**
     * Compares rows by their SQL.
     */
    private static class SQLComparator
        implements Comparator {

        private final DBDictionary _dict;

        public SQLComparator(DBDictionary dict) {
            _dict = dict;
        }

        /**
         * Rows compare by generated SQL text, which groups identical statements together for
         * batching.
         */
        public int compare(Object o1, Object o2) {
            return ((RowImpl) o1).getSQL(_dict).compareTo
                (((RowImpl) o2).getSQL(_dict));
        }
    }

    /**
     * Helper struct representing one of the times that we need to execute
     * a mapping's custom insert, update, or delete.
     */
    private static class CustomMapping {

        public static final int INSERT = 0;
        public static final int UPDATE = 1;
        /**
         * The DELETE value is 3, not 2; only the INSERT, UPDATE and DELETE constants are ever
         * used, and any other action does nothing.
         */
        public static final int DELETE = 3;

        private final int _action;
        private final KodoStateManager _sm;
        private final Mapping _mapping;

        public CustomMapping(int action, KodoStateManager sm,
            Mapping mapping) {
            _action = action;
            _sm = sm;
            _mapping = mapping;
        }

        public void execute(JDBCStoreManager store) throws SQLException {
            switch (_action) {
                case INSERT:
                    _mapping.insert(_sm, store);
                    break;
                case UPDATE:
                    _mapping.update(_sm, store);
                    break;
                case DELETE:
                    _mapping.delete(_sm, store);
                    break;
            }
        }
    }
}
