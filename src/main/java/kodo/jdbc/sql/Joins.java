package kodo.jdbc.sql;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;

/**
 * A set of joins, obtained from {@link Select#newJoins} and filled in place.
 */
public interface Joins
{
    /**
     * The aliased name ("tN.COL") of the column in this join path.
     */
    public String getColumnAlias(Column col);

    /**
     * Join along the foreign key; inverse joins from the key's target table.
     */
    public Joins join(ForeignKey fk, boolean inverse, boolean toMany);

    /**
     * As join, but rows of the first table are kept when nothing matches.
     */
    public Joins outerJoin(ForeignKey fk, boolean inverse, boolean toMany);

    /**
     * Join to the table of a related object; the name keys the relation path.
     */
    public Joins joinRelation(String name, ForeignKey fk, boolean inverse,
        boolean toMany);

    /**
     * Outer counterpart of joinRelation, keyed by the same relation name.
     */
    public Joins outerJoinRelation(String name, ForeignKey fk,
        boolean inverse, boolean toMany);

    /**
     * Name the variable the next joins belong to; "*" keeps them apart from other joins to
     * the same tables.
     */
    public Joins setVariable(String var);
}
