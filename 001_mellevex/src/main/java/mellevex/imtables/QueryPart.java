/*
 * Pairs a query fragment string with the set of table names it needs. The three constructors take
 * no table, one table or a caller's set, and the set is always stored behind a read-only wrapper;
 * toStringFull appends the tables after a slash.
 */
package mellevex.imtables;

import mellevex.util.Helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class QueryPart {
    public final String m_queryPart;
    public final Set<String> m_neededTables;    // should be unmodifiable

    public QueryPart(String queryPart) {
        this(queryPart, new HashSet<String>());
    }

    public QueryPart(String queryPart, String table) {
        this(queryPart, new HashSet<String>(Arrays.asList(table)));
    }

    public QueryPart(String queryPart, Set<String> tables) {
        m_queryPart = queryPart;
        // The wrapper is a view, so a caller who keeps and later changes the passed set will see
        // those changes here.
        m_neededTables = Collections.unmodifiableSet(tables);
    }

    public String toString() { return m_queryPart; }

    public String toStringFull() { return m_queryPart + "/" + Helper.toString(m_neededTables); }
}
