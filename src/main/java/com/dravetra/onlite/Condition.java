/*
 * Abstract pair of a SQL where clause and its argument values.
 */
package com.dravetra.onlite;

public abstract class Condition {
   public abstract String whereClause();
   public abstract String[] whereArgs();
}
