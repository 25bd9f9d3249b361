/*
 * Condition that matches every row: "1 = 1" holds with no arguments.
 */
package com.dravetra.onlite;

public class EmptyCondition extends Condition {

    @Override
    public String whereClause() {
        return "1 = 1";
    }

    @Override
    public String[] whereArgs() {
        return new String[0];
    }
}
