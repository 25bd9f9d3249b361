package com.dravetra.onlite;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one ready OnLite per class, all sharing one database file in the directory given to
 * init. Safe to call from several threads.
 */
public final class OnLiteFactory {
    private static final String FILE_NAME = "onlite.db";
    private static String dir;
    private static SQLiteDatabase db;
    private static final Map<Class<?>, OnLite<?>> lites = new HashMap<>();

    private OnLiteFactory() {
    }

    /** Sets the directory of the database file; a different directory closes the previous one. */
    public static synchronized void init(String dbDir) {
        if (dbDir.equals(dir)) return;
        if (db != null) db.close();
        db = null;
        lites.clear();
        dir = dbDir;
    }

    /** The instance of cls, its table created on first request. */
    @SuppressWarnings("unchecked")
    public static synchronized <L extends OnLite<?>> L create(Class<L> cls) {
        if (dir == null) throw new IllegalStateException("OnLiteFactory.init was not called");
        L lite = (L) lites.get(cls);
        if (lite != null) return lite;
        if (db == null) {
            File folder = new File(dir);
            folder.mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(new File(folder, FILE_NAME), null);
        }
        try {
            lite = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls + " needs a public no-argument constructor", e);
        }
        db.execSQL(lite.createTable());
        lite.db = db;
        lites.put(cls, lite);
        return lite;
    }
}
