package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the LitePal ORM's model base: a model class is a SQLite table (class name in lower
 * case), a column per declared non-static field, "id" the key. The database is reopened whenever
 * LitePalApplication has a new Context.
 */
public abstract class DataSupport {

    private static Context dbContext;
    private static SQLiteDatabase db;
    private static final Set<String> tables = new HashSet<>();

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static <T> T find(Class<T> modelClass, long id) {
        List<T> found = query(modelClass, new String[] {"id = ?", "" + id});
        return found.isEmpty() ? null : found.get(0);
    }

    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        return open(modelClass).delete(table(modelClass), clause(conditions), args(conditions));
    }

    /** Inserts (and sets the id) or, with an id, updates. */
    public boolean save() {
        synchronized (DataSupport.class) {
            try {
                SQLiteDatabase d = open(getClass());
                ContentValues values = new ContentValues();
                for (Field f : fields(getClass())) {
                    Object v = f.get(this);
                    values.put(f.getName(), v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v == null ? null : v.toString());
                }
                Field idField = idField(getClass());
                long id = idField.getLong(this);
                if (id > 0 && d.update(table(getClass()), values, "id = ?", new String[] {String.valueOf(id)}) > 0) {
                    return true;
                }
                id = d.insert(table(getClass()), null, values);
                if (id != -1) {
                    idField.setLong(this, id);
                }
                return id != -1;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }
    }

    static synchronized <T> List<T> query(Class<T> modelClass, String[] conditions) {
        List<T> result = new ArrayList<>();
        // Always ordered by id, so rows return in insertion order; LitePal's where().find() adds
        // no ORDER BY unless order() is called.
        try (Cursor c = open(modelClass).query(table(modelClass), null, clause(conditions), args(conditions), null, null, "id")) {
            List<Field> fields = fields(modelClass);
            fields.add(idField(modelClass));
            while (c.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    Class<?> t = f.getType();
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(model, t == int.class ? (Object) c.getInt(i) : t == long.class ? (Object) c.getLong(i)
                                : t == float.class ? (Object) c.getFloat(i) : t == double.class ? (Object) c.getDouble(i)
                                : t == boolean.class ? (Object) (c.getInt(i) != 0) : c.getString(i));
                    }
                }
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static Field idField(Class<?> modelClass) throws NoSuchFieldException {
        Field f = modelClass.getDeclaredField("id");
        f.setAccessible(true);
        return f;
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Field f : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && !f.getName().equals("id")
                    && sqlType(f.getType()) != null) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    /**
     * Only these types get a column and all other fields are skipped, whereas LitePal also maps
     * types such as Date.
     */
    private static String sqlType(Class<?> t) {
        return t == int.class || t == long.class || t == boolean.class ? "INTEGER"
                : t == float.class || t == double.class ? "REAL" : t == String.class ? "TEXT" : null;
    }

    private static SQLiteDatabase open(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (db == null || context != dbContext || !db.isOpen()) {
            if (db != null && db.isOpen()) {
                db.close(); // the previous Context's (test's) database
            }
            dbContext = context;
            tables.clear();
            db = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        String table = table(modelClass);
        if (tables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields(modelClass)) {
                sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }
}
