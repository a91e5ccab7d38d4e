/*
 * Carries a client query to the server, runs it there and pages its result back through
 * ResultCommand. The client-side constructor captures the query's language, candidate class,
 * subclass flag, six query strings and parameters in travelling form. write and read move these
 * across, and the server's newResult rebuilds and executes an equivalent query. The aggregate flag
 * is set when the server builds the query and travels back only in the response.
 */
package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.Query;

import kodo.query.AbstractQuery;
import kodo.query.KodoQuery;
import kodo.query.KodoQuerySPI;
import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Runs a client query on the server and pages its result. The server's
 * query gets the client query's language, candidates, declarations,
 * filter, ordering and result; it returns rows as arrays when the client
 * packs them into a result class. It reads its whole result at once, so
 * no datastore connection stays open between the client's page requests.
 */
class QueryResultCommand
    extends ResultCommand
{
    private String _language = null;
    private Class _candidate = null;
    private boolean _subs = true;
    /**
     * Holds imports, parameters, variables, filter, ordering and result in that order; newResult
     * reads them by these indexes.
     */
    private String[] _strings = null;
    /**
     * True only when the client query has both a result expression and a result class.
     */
    private boolean _packed = false;
    private HashMap _params = null;
    private boolean _aggregate = false;

    public QueryResultCommand()
    {
        super((byte) 19);
    }

    public QueryResultCommand(ClientQuery query, Class candidate, Map params)
    {
        this();
        AbstractQuery q = query;
        _language = query.getLanguage();
        _candidate = candidate;
        _subs = q.hasSubclasses();
        _strings = new String[]{ q.getImports(), q.getParameters(),
            q.getVariables(), q.getFilter(), q.getOrdering(), q.getResult() };
        _packed = q.getResult() != null && q.getResultClass() != null;
        if (params != null) {
            _params = new HashMap();
            Map.Entry entry;
            for (Iterator itr = params.entrySet().iterator(); itr.hasNext();) {
                entry = (Map.Entry) itr.next();
                // Persistent parameter values become ObjectReferences, so only their ids travel.
                _params.put(entry.getKey(),
                    ObjectReference.toWire(entry.getValue()));
            }
        }
    }

    /**
     * Whether the query result is an aggregate. Valid after the
     * initializing response.
     */
    public boolean isAggregate()
    {
        return _aggregate;
    }

    protected Result newResult(KodoPersistenceManagerSPI pm)
    {
        Query query = pm.newQuery(_language, null);
        query.setClass(_candidate);
        query.setCandidates(pm.getExtent(_candidate, _subs));
        query.setIgnoreCache(true);
        // Imports, parameters and variables are declared only when sent; filter, ordering and
        // result are set even when null.
        if (_strings[0] != null)
            query.declareImports(_strings[0]);
        if (_strings[1] != null)
            query.declareParameters(_strings[1]);
        if (_strings[2] != null)
            query.declareVariables(_strings[2]);
        query.setFilter(_strings[3]);
        query.setOrdering(_strings[4]);
        query.setResult(_strings[5]);
        // Rows come back as Object[], so that Result can convert each element through
        // ObjectReference.toWire.
        if (_packed)
            query.setResultClass(Object[].class);
        ((KodoQuery) query).getFetchConfiguration().setFetchBatchSize(-1);

        Map params = new HashMap();
        if (_params != null) {
            Map.Entry entry;
            for (Iterator itr = _params.entrySet().iterator();
                itr.hasNext();) {
                entry = (Map.Entry) itr.next();
                // Parameter references are resolved to this persistence manager's instances before
                // execution.
                params.put(entry.getKey(), ObjectReference.fromWire
                    (entry.getValue(), pm, pm.getFetchConfiguration()));
            }
        }
        // Read before execution and sent back in the response, not in the request.
        _aggregate = ((KodoQuerySPI) query).isAggregate();
        Object res = query.executeWithMap(params);
        List list;
        // A List result is paged as it is, any other collection is copied into a list, and a
        // single value such as an aggregate becomes a one-element list, so Result always pages a
        // List.
        if (res instanceof List)
            list = (List) res;
        else if (res instanceof Collection)
            list = new ArrayList((Collection) res);
        else
            list = Collections.singletonList(res);
        // The query is kept so that closing the Result closes the query's results.
        return new Result(list, query);
    }

    protected void read(ObjectInput in) throws Exception
    {
        super.read(in);
        // Fields are read in the same order that write sends them.
        _language = (String) in.readObject();
        _candidate = (Class) in.readObject();
        _subs = in.readBoolean();
        _strings = (String[]) in.readObject();
        _packed = in.readBoolean();
        _params = (HashMap) in.readObject();
    }

    protected void write(ObjectOutput out) throws Exception
    {
        super.write(out);
        out.writeObject(_language);
        out.writeObject(_candidate);
        out.writeBoolean(_subs);
        out.writeObject(_strings);
        out.writeBoolean(_packed);
        out.writeObject(_params);
    }

    protected void readResponse(ObjectInput in) throws Exception
    {
        super.readResponse(in);
        _aggregate = in.readBoolean();
    }

    protected void writeResponse(ObjectOutput out) throws Exception
    {
        super.writeResponse(out);
        out.writeBoolean(_aggregate);
    }
}
