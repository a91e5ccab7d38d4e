/*
 * Runs a query whose filter text is raw SQL against the JDBC store, with datastore execution only.
 * Options a parsed query would use, such as candidates, result, imports, variables, ordering and
 * listeners, are rejected when given non-empty values. Execution goes through SQLExecutor. It
 * checks at construction whether the text starts with select. On each run it substitutes declared
 * parameter names with JDBC markers via substituteParams, prepares a plain or callable statement,
 * binds values in marker order and wraps the result set for the candidate mapping.
 */
package kodo.jdbc.query;

import com.belridex.rop.ResultObjectProvider;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCResultObjectProvider;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.ResultSetResult;
import kodo.jdbc.sql.SQLExceptions;
import kodo.meta.ClassMetaData;
import kodo.query.AbstractQuery;
import kodo.query.AggregateListener;
import kodo.query.FilterListener;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.util.FatalException;
import kodo.util.FatalInternalException;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * A native SQL query. To use, specify {@link #LANGUAGE} when creating the
 * query. When parameters are given on execution, the declared parameter
 * names in the SQL are replaced with JDBC parameter markers and the values
 * are bound to the prepared statement.
 */
public class SQLQuery
    extends AbstractQuery {

    public static final String LANGUAGE = "kodo.jdbc.SQL";

    private static final String EOL = System.getProperty("line.separator");
    /**
     * Resolves this class through the cached sqlQueryClass field, loading it by name with
     * findClass when the field is still null.
     */
    private static final Localizer _loc = Localizer.forPackage(
        SQLQuery.sqlQueryClass == null
        ? (sqlQueryClass = findClass("kodo.jdbc.query.SQLQuery"))
        : SQLQuery.sqlQueryClass);

    public SQLQuery(KodoPersistenceManager pm) {
        super(pm);
        // Construction fails unless the configured license grants the capability checked here.
        pm.getConfiguration().getLicense().assertCapabilities(8194);
    }

    public SQLQuery(KodoPersistenceManager pm, Object compiled) {
        super(pm, compiled);
        pm.getConfiguration().getLicense().assertCapabilities(8194);
    }

    public String getLanguage() {
        return LANGUAGE;
    }

    public void setCandidates(Collection coll) {
        throw new UnsupportedOptionException(_loc.get("sqlquery-nosupport"));
    }

    public void setResult(String result) {
        // Null or empty leaves the query unchanged; any other value throws.
        if (result != null && result.length() > 0)
            throw new UnsupportedOptionException(_loc.get("sqlquery-nosupport"));
    }

    public void setResultClass(Class resultClass) {
        if (resultClass != null)
            throw new UnsupportedOptionException(_loc.get("sqlquery-nosupport"));
    }

    public void declareImports(String imports) {
        if (imports != null && imports.length() > 0)
            throw new UnsupportedOptionException(_loc.get("sqlquery-nosupport"));
    }

    public void declareVariables(String variables) {
        if (variables != null && variables.length() > 0)
            throw new UnsupportedOptionException(_loc.get("sqlquery-nosupport"));
    }

    public void setOrdering(String ordering) {
        if (ordering != null && ordering.length() > 0)
            throw new UnsupportedOptionException(_loc.get("sqlquery-nosupport"));
    }

    public void registerListener(FilterListener listener) {
        throw new UnsupportedOptionException(_loc.get("sqlquery-nosupport"));
    }

    public void registerListener(AggregateListener listener) {
        throw new UnsupportedOptionException(_loc.get("sqlquery-nosupport"));
    }

    protected Executor newInMemoryExecutor(ClassMetaData meta, boolean subs) {
        // No in-memory execution: supportsInMemoryExecution reports false and this factory throws.
        throw new FatalInternalException();
    }

    protected Executor newDataStoreExecutor(ClassMetaData meta, boolean subs) {
        return new SQLExecutor(this, meta);
    }

    protected boolean supportsInMemoryExecution() {
        return false;
    }

    protected boolean supportsDataStoreExecution() {
        return true;
    }

    protected boolean bindParameters(Map params) {
        return true;
    }

    /**
     * Replace the declared parameters in <code>sql</code> with question marks.
     * Return the new SQL string, and fill <code>paramOrder</code> with a
     * list of the variable names in order.
     */
    static String substituteParams(String sql, Map paramTypes, List paramOrder)
        throws IOException {
        // use a stream tokenizer to pick out the parameter names
        StreamTokenizer tok = new StreamTokenizer(new StringReader(sql));
        // Space, tab, newline and carriage return become ordinary characters, so they are copied
        // to the output rather than skipped.
        tok.ordinaryChar(' ');
        tok.ordinaryChar('\t');
        tok.ordinaryChar('\n');
		tok.ordinaryChar('\r');
        tok.ordinaryChar('"');
        tok.ordinaryChar('-');
        tok.ordinaryChar('.');
        // Digits, '.' and '-' lose number parsing and digits then join the word characters, so
        // names like p1 stay single words.
        tok.ordinaryChars('0', '9');
        // names may hold digits and underscores; '/' is division, not a comment
        tok.wordChars('0', '9');
        tok.wordChars('_', '_');
        // Otherwise '/' would start a comment and the rest of the line would be dropped.
        tok.ordinaryChar('/');

        // quoted text is copied as it stands and never substituted
        tok.ordinaryChar('\'');
        // Holds the quote character currently open, or 0 outside quotes; ' and " are tracked
        // apart, so one inside the other is plain text.
        int quote = 0;

        // replace params in the SQL string and return it
        StringBuffer buf = new StringBuffer(sql.length());
        int nextToken;
        String type;
        while ((nextToken = tok.nextToken()) != StreamTokenizer.TT_EOF) {
            switch (nextToken) {
				// Opens a quote when none is open and closes it only on the same character; a
				// doubled '' inside a literal closes and reopens it, leaving the text quoted.
				case '\'':
				case '"':
					if (quote == 0)
						quote = nextToken;
					else if (quote == nextToken)
						quote = 0;
					buf.append((char) nextToken);
					break;

				case StreamTokenizer.TT_NUMBER:
					buf.append(tok.nval);
					break;

				case StreamTokenizer.TT_WORD:
					// A word is a parameter only outside quotes and only if it is a declared name.
					// Example: with id declared, "WHERE a = id AND b = 'id'" becomes "WHERE a = ?
					// AND b = 'id'" and paramOrder gets [id].
					type = (quote != 0) ? null : (String) paramTypes.get(tok.sval);
					if (type != null) {
						// A name used twice is added twice, so each marker gets its own binding.
						paramOrder.add(tok.sval);
						buf.append('?');
					} else buf.append(tok.sval);
					break;

				case StreamTokenizer.TT_EOL:
                    buf.append(EOL);
                    break;

                default:
                    buf.append((char) nextToken);
                    break;
            }
        }
        return buf.toString();
    }

    /**
     * Loads the named class, rethrowing a missing class as an error.
     */
    static Class findClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
    static Class sqlQueryClass;

    /**
     * Executor for this type of query.
     */
    private static class SQLExecutor
        implements Executor {

        private final ClassMetaData _meta;
        /**
         * True when the SQL starts with select, choosing a prepared statement over a callable one.
         */
        private final boolean _select;

        public SQLExecutor(SQLQuery q, ClassMetaData cand) {
            _meta = cand;

            // figure out if the sql actually begins with "select" or not...
            String sql = ((AbstractQuery) q).getFilter();
            if (sql != null)
                sql = sql.trim();
            if (sql == null || sql.length() == 0)
                throw new UserException(_loc.get("no-sql"));
            // Needs more than six characters, so text that is just "select" counts as not a
            // select; case is ignored, so "SELECT x FROM t" is a select.
            _select = sql.length() > 6
                && sql.substring(0, 6).equalsIgnoreCase("select");
        }

        public ClassMetaData[] getAccessPathMetaDatas(AbstractQuery q) {
            // Reports no access-path classes, since the SQL is not parsed.
            return new ClassMetaData[0];
        }

        public String[] getDataStoreActions(AbstractQuery q, Map params) {
            // The action reported is the SQL text before parameter substitution.
            return new String[]{ q.getFilter() };
        }

        public ResultObjectProvider executeQuery(AbstractQuery q, Map params) {
            // if there are params, replace their names with JDBC markers;
            // the values are bound to the statement below
            String sql = q.getFilter();
            List paramOrder = Collections.EMPTY_LIST;
            Map paramTypes = q.getParameterTypes();
            // With no parameter values the SQL runs as written and paramOrder stays empty, so
            // nothing is bound.
            if (!params.isEmpty()) {
                paramOrder = new ArrayList(paramTypes.size());
                try {
                    sql = substituteParams(sql, paramTypes, paramOrder);
                } catch (IOException ioe) {
                    // The tokenizer reads from a StringReader, yet IOException is declared, so it
                    // is rethrown as fatal.
                    throw new FatalException(ioe.toString(), ioe);
                }
            }

            // running query
            KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI) q
                .getPersistenceManager();
            JDBCStoreManager store = (JDBCStoreManager) pm.getStoreManager(true);
            DBDictionary dict = store.getConfiguration().getDBDictionaryInstance();
            Connection conn = store.getJDBCConnection();
            PreparedStatement stmnt = null;
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) q
                .getFetchConfiguration();
            try {
                // Non-select text, such as a stored procedure call, goes through prepareCall.
                if (_select)
                    stmnt = store.prepareStatement(sql, conn, fetch, -1, -1);
                else
                    stmnt = store.prepareCall(sql, conn, fetch, -1, -1);
                for (int i = 0; i < paramOrder.size(); i++) {
                    String param = (String) paramOrder.get(i);
                    // JDBC markers are 1-based, hence i + 1; the SQL type comes from the
                    // parameter's declared type name through Schemas.getJDBCType.
                    dict.setObject(stmnt, i + 1, params.get(param),
                        Schemas.getJDBCType((String) paramTypes.get(param)));
                }
                ResultSetResult res = new ResultSetResult(conn, stmnt, stmnt
                    .executeQuery(), dict);
                return new JDBCResultObjectProvider((ClassMapping) _meta,
                    store, fetch, res);
            } catch (SQLException se) {
                // On failure the statement and connection are closed, ignoring errors from closing
                // so the original SQLException is the one rethrown.
                if (stmnt != null)
                    try {
                        stmnt.close();
                    } catch (SQLException se2) {
                    }
                try {
                    conn.close();
                } catch (SQLException se2) {
                }
                throw SQLExceptions.getFatalDataStore(se);
            }
        }

        /**
         * Results are rows mapped to the candidate class, never an aggregate.
         */
        public boolean isAggregate(AbstractQuery q) {
            return false;
        }
    }
}
