/*
 * Keeps a local SQLite table that maps each plate to an owner name, a phone number and a
 * last-write time, behind one process-wide helper obtained through get. Lookups go through find,
 * which findByVariants calls once per candidate from PlateParser.variants until one hits, while
 * query does substring search over the three text columns. Writes build their row in toValues,
 * which stamps the current time, and insert with replace-on-conflict so an existing plate's row is
 * overwritten. seedDemoIfEmpty uses count and upsertAll to fill a table that has no rows.
 */
package com.brilero;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 车主信息库（本地 SQLite）。
 * <p>
 * 以一张表存车牌-车主-联系方式的映射，按车牌即可查到车主电话。
 */
public class VehicleStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "vehicles.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE = "vehicles";
    public static final String COL_PLATE = "plate";
    public static final String COL_OWNER = "owner";
    public static final String COL_PHONE = "phone";
    public static final String COL_UPDATED = "updated_at";

    /**
     * Shared by every caller of get and built lazily under the class lock, so only one helper and
     * one underlying database connection pool exist.
     */
    private static VehicleStore instance;

    public static synchronized VehicleStore get(Context ctx) {
        if (instance == null) {
            // The application context is stored, so the long-lived singleton keeps no reference to
            // a shorter-lived context the caller passed in.
            instance = new VehicleStore(ctx.getApplicationContext());
        }
        return instance;
    }

    private VehicleStore(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Plate is the primary key, so each plate has at most one row, and this is what turns
        // CONFLICT_REPLACE writes into upserts.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_PLATE + " TEXT PRIMARY KEY,"
                + COL_OWNER + " TEXT NOT NULL,"
                + COL_PHONE + " TEXT NOT NULL,"
                + COL_UPDATED + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // 当前仅有版本 1，无需迁移
    }

    /** 查询一个车牌。无则返回 null。 */
    public Vehicle find(String plate) {
        // Null or empty plates return null without opening the database.
        if (plate == null || plate.isEmpty()) return null;
        Cursor c = getReadableDatabase().query(TABLE,
                new String[]{COL_PLATE, COL_OWNER, COL_PHONE},
                COL_PLATE + "=?", new String[]{plate},
                null, null, null);
        try {
            // At most one row can match the primary key, and the column array above fixes
            // getString indexes 0, 1 and 2.
            if (c.moveToFirst()) {
                return new Vehicle(c.getString(0), c.getString(1), c.getString(2));
            }
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * 多候选车牌批量查询。把 {@link PlateParser#variants} 给出的候选逐一去库里找，命中任一即停。
     *
     * @return 第一条命中（含命中的候选车牌用于展示），全无命中返回 null
     */
    public Match findByVariants(String rawPlate) {
        // Candidates are tried in the order variants returns them, one query each, so an earlier
        // candidate wins even if a later one would also match.
        for (String candidate : PlateParser.variants(rawPlate)) {
            Vehicle v = find(candidate);
            if (v != null) {
                return new Match(v, candidate);
            }
        }
        return null;
    }

    /** {@link #findByVariants} 命中结果：车主信息 + 实际命中的车牌。 */
    public static class Match {
        public final Vehicle vehicle;
        public final String matchedPlate;

        Match(Vehicle vehicle, String matchedPlate) {
            this.vehicle = vehicle;
            this.matchedPlate = matchedPlate;
        }
    }

    /** 按关键词模糊搜索（车牌、车主、电话），按车牌排序。空关键词返回全部。 */
    public List<Vehicle> query(String keyword) {
        String kw = keyword == null ? "" : keyword.trim();
        List<Vehicle> out = new ArrayList<>();
        Cursor c;
        if (kw.isEmpty()) {
            c = getReadableDatabase().query(TABLE,
                    new String[]{COL_PLATE, COL_OWNER, COL_PHONE},
                    null, null, null, null, COL_PLATE + " ASC");
        } else {
            // The keyword is wrapped on both sides, so "B123" becomes "%B123%" and matches a plate
            // such as 粤B12345.
            String like = "%" + kw + "%";
            c = getReadableDatabase().query(TABLE,
                    new String[]{COL_PLATE, COL_OWNER, COL_PHONE},
                    COL_PLATE + " LIKE ? OR " + COL_OWNER + " LIKE ? OR "
                            + COL_PHONE + " LIKE ?",
                    new String[]{like, like, like},
                    null, null, COL_PLATE + " ASC");
        }
        try {
            while (c.moveToNext()) {
                out.add(new Vehicle(c.getString(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return out;
    }

    public int count() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            // COUNT(*) yields one row; the 0 fallback only covers a cursor with no rows.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** 单条写入/更新。 */
    public void upsert(Vehicle v) {
        // For a plate already stored, the old row is replaced and gets a fresh updated_at.
        getWritableDatabase().insertWithOnConflict(TABLE, null, toValues(v),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 批量入库（单个事务内），返回写入条数。 */
    public int upsertAll(List<Vehicle> items) {
        if (items == null || items.isEmpty()) return 0;
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the batch all-or-nothing; endTransaction in finally rolls back
        // unless setTransactionSuccessful was reached.
        db.beginTransaction();
        try {
            for (Vehicle v : items) {
                db.insertWithOnConflict(TABLE, null, toValues(v),
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            // Returns the list size rather than the rows changed, so a plate listed twice counts
            // twice although only its last entry remains.
            return items.size();
        } finally {
            db.endTransaction();
        }
    }

    public boolean delete(String plate) {
        return getWritableDatabase().delete(TABLE, COL_PLATE + "=?",
                new String[]{plate}) > 0;
    }

    private ContentValues toValues(Vehicle v) {
        ContentValues cv = new ContentValues();
        cv.put(COL_PLATE, v.plate);
        cv.put(COL_OWNER, v.owner);
        cv.put(COL_PHONE, v.phone);
        // The time is read per row, so rows written in one batch can carry slightly different
        // timestamps.
        cv.put(COL_UPDATED, System.currentTimeMillis());
        return cv;
    }

    /** 库为空时写入少量演示数据。 */
    public void seedDemoIfEmpty() {
        // Seeding runs only when the table has no rows at all, so calling this on every start adds
        // nothing once data exists.
        if (count() > 0) return;
        List<Vehicle> demo = new ArrayList<>();
        demo.add(new Vehicle("粤B12345", "张伟", "13800138000"));
        demo.add(new Vehicle("京A88888", "李娜", "13900139000"));
        demo.add(new Vehicle("沪C66666", "王强", "13700137000"));
        upsertAll(demo);
    }
}
