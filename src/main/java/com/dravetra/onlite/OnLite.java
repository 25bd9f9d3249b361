package com.dravetra.onlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ILite over one table of a SQLite database. A subclass names the table (tableName), gives its
 * CREATE statement and maps T to and from rows; OnLiteFactory opens the database and creates the
 * table before handing the instance out. Every value reaches SQL as a bound argument.
 */
public abstract class OnLite<T> implements ILite<T> {
    protected String tableName;
    /** Schema version of the table, set by the subclass. */
    protected int version;
    /** Set by OnLiteFactory. */
    SQLiteDatabase db;

    protected abstract T createObject(Cursor cursor);

    /** The bean's non-null fields as column values. */
    protected abstract ContentValues createContentValues(T t);

    /** A where clause matching the bean's non-null fields, one "?" per field. */
    protected abstract String createSelection(T t);

    /** The arguments of createSelection, in the same order. */
    protected abstract String[] createSelectionArgv(T t);

    protected abstract String createTable();

    /** True when the table holds at least one row. */
    @Override
    public boolean exists() {
        return count() > 0;
    }

    /** Deletes every row; true when there was any. */
    @Override
    public boolean delete() {
        return db.delete(tableName, null, null) > 0;
    }

    @Override
    public int count() {
        return (int) DatabaseUtils.queryNumEntries(db, tableName);
    }

    @Override
    public List<T> select() {
        return select(null, null, null, null, null, null);
    }

    @Override
    public List<T> select(String whereClause, String[] whereArgs) {
        return select(whereClause, whereArgs, null, null, null, null);
    }

    @Override
    public List<T> select(String whereClause, String[] whereArgs, Integer limit) {
        return select(whereClause, whereArgs, limit, null, null, null);
    }

    @Override
    public List<T> select(String whereClause, String[] whereArgs, Integer limit, Integer offset) {
        return select(whereClause, whereArgs, limit, offset, null, null);
    }

    @Override
    public List<T> select(String whereClause, String[] whereArgs, String orderBy, Boolean distinct) {
        return select(whereClause, whereArgs, null, null, orderBy, distinct);
    }

    @Override
    public List<T> select(String whereClause, String[] whereArgs, Integer limit, String orderBy, Boolean distinct) {
        return select(whereClause, whereArgs, limit, null, orderBy, distinct);
    }

    @Override
    public List<T> select(String whereClause, String[] whereArgs, Integer limit, Integer offset, String orderBy, Boolean distinct) {
        String sql = SQLiteQueryBuilder.buildQueryString(Boolean.TRUE.equals(distinct), tableName, null,
                whereClause, null, null, orderBy, null);
        List<String> args = new ArrayList<>();
        if (whereArgs != null) args.addAll(Arrays.asList(whereArgs));
        if (limit != null || offset != null) {
            // A limit of -1 means no limit.
            sql += " LIMIT ? OFFSET ?";
            args.add(String.valueOf(limit == null ? -1 : limit));
            args.add(String.valueOf(offset == null ? 0 : offset));
        }
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                list.add(createObject(cursor));
            }
        }
        return list;
    }

    @Override
    public List<T> select(Condition condition) {
        return select(condition, null, null, null, null);
    }

    @Override
    public List<T> select(Condition condition, Integer limit) {
        return select(condition, limit, null, null, null);
    }

    @Override
    public List<T> select(Condition condition, Integer limit, Integer offset) {
        return select(condition, limit, offset, null, null);
    }

    @Override
    public List<T> select(Condition condition, String orderBy, Boolean distinct) {
        return select(condition, null, null, orderBy, distinct);
    }

    @Override
    public List<T> select(Condition condition, Integer limit, String orderBy, Boolean distinct) {
        return select(condition, limit, null, orderBy, distinct);
    }

    @Override
    public List<T> select(Condition condition, Integer limit, Integer offset, String orderBy, Boolean distinct) {
        return select(condition.whereClause(), condition.whereArgs(), limit, offset, orderBy, distinct);
    }

    @Override
    public List<T> select(T searchBean) {
        return select(searchBean, null, null, null, null);
    }

    @Override
    public List<T> select(T searchBean, Integer limit) {
        return select(searchBean, limit, null, null, null);
    }

    @Override
    public List<T> select(T searchBean, Integer limit, Integer offset) {
        return select(searchBean, limit, offset, null, null);
    }

    @Override
    public List<T> select(T searchBean, String orderBy, Boolean distinct) {
        return select(searchBean, null, null, orderBy, distinct);
    }

    @Override
    public List<T> select(T searchBean, Integer limit, String orderBy, Boolean distinct) {
        return select(searchBean, limit, null, orderBy, distinct);
    }

    @Override
    public List<T> select(T searchBean, Integer limit, Integer offset, String orderBy, Boolean distinct) {
        return select(createSelection(searchBean), createSelectionArgv(searchBean), limit, offset, orderBy, distinct);
    }

    /** The new row's id, or -1 when the row is refused (for example a duplicate UNIQUE value). */
    @Override
    public long insert(T entity) {
        return db.insert(tableName, null, createContentValues(entity));
    }

    /** Inserts the beans in one transaction; returns how many rows went in. */
    @Override
    public long insert(List<T> entityList) {
        long inserted = 0;
        db.beginTransaction();
        try {
            for (T entity : entityList) {
                if (insert(entity) != -1) inserted++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    @Override
    public int delete(T condition) {
        return delete(createSelection(condition), createSelectionArgv(condition));
    }

    @Override
    public int delete(String whereClause, String[] whereArgs) {
        return db.delete(tableName, whereClause, whereArgs);
    }

    @Override
    public int delete(Condition condition) {
        return delete(condition.whereClause(), condition.whereArgs());
    }

    /** Writes the non-null fields of update into the matching rows; returns how many matched. */
    @Override
    public int update(T update, String whereClause, String[] whereArgs) {
        return db.update(tableName, createContentValues(update), whereClause, whereArgs);
    }

    @Override
    public int update(T update, Condition condition) {
        return update(update, condition.whereClause(), condition.whereArgs());
    }

    @Override
    public int update(T update, T condition) {
        return update(update, createSelection(condition), createSelectionArgv(condition));
    }

    /** Updates the matching rows, or inserts update when none matches; returns the rows written. */
    @Override
    public int updateOrInsert(T update, String whereClause, String[] whereArgs) {
        db.beginTransaction();
        try {
            int rows = update(update, whereClause, whereArgs);
            if (rows == 0 && insert(update) != -1) rows = 1;
            db.setTransactionSuccessful();
            return rows;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int updateOrInsert(T update, Condition condition) {
        return updateOrInsert(update, condition.whereClause(), condition.whereArgs());
    }

    @Override
    public int updateOrInsert(T update, T condition) {
        return updateOrInsert(update, createSelection(condition), createSelectionArgv(condition));
    }
}
