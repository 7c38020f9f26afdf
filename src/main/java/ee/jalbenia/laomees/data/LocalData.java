/*
 * Manages the app's SQLite database with two tables. The seaded table stores name and value pairs.
 * The profiilid table stores server and user profiles, with the SQLite rowid serving as the
 * profile id. Every public method opens the database, does one job and closes it again. The save
 * methods first try an update and insert only when no row matched. The cursor helpers getLong and
 * getString turn missing columns and NULL values into 0 or "".
 */
package ee.jalbenia.laomees.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ee.jalbenia.laomees.Seaded;

import java.util.ArrayList;

public class LocalData extends SQLiteOpenHelper {

    public LocalData(Context context) {
        // The version number 3 decides whether onCreate or onUpgrade runs. Raising it requires a
        // matching step in onUpgrade.
        super(context, Seaded.andmebaas, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        seadeteTabel(db);
        profiilideTabel(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 had no profile table, so it is created from scratch, and that table already
        // includes omanik. This is why the version 3 step below checks for the column first
        // instead of always running ALTER.
        if (oldVersion < 2) {
            profiilideTabel(db);
        }
        if (oldVersion < 3) {
            if (!kasTabelisOnVeerg(db, "profiilid", "omanik")) {
                db.execSQL("ALTER TABLE profiilid ADD COLUMN omanik TEXT;");
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Drops any existing seaded table first, so calling this wipes all stored settings.
     */
    private void seadeteTabel(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS seaded";
        db.execSQL(sql);

        sql = "CREATE TABLE seaded (" +
                "nimi TEXT" +
                ", sisu TEXT" +
                ");";

        db.execSQL(sql);
    }

    /**
     * Drops and recreates the table, so any existing profiles are lost. The column names must
     * match the keys used in salvestaProfiil and getProfiilid.
     */
    private void profiilideTabel(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS profiilid");

        String sql = "CREATE TABLE profiilid (" +
                "omanik TEXT" +
                ",server TEXT" +
                ", serverikasutaja TEXT" +
                ", serveriparool TEXT";
        sql += ", ladu TEXT";
        sql += ", kasutaja TEXT";

        sql += ");";

        db.execSQL(sql);
    }

    // päringu vea korral loetakse veerg olemasolevaks
    private boolean kasTabelisOnVeerg(SQLiteDatabase db, String tabel, String veerg) {
        // The query asks for at most one row. The column names are known even when the table is
        // empty, so getColumnIndex works without any data.
        try (Cursor c = db.rawQuery("select * from " + tabel + " limit 0,1", null)) {
            if (c.getColumnIndex(veerg) == -1) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    public void salvestaSeadistused(ArrayList<Seadistus> seadistused) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        for (Seadistus seadistus : seadistused) {
            values.put("nimi", seadistus.nimi);
            values.put("sisu", seadistus.sisu);
            // The update is keyed by name. When it changes zero rows, the name is new and gets
            // inserted, so each name ends up with a single row. values is reused and cleared on
            // each pass of the loop.
            int result = db.update("seaded", values, "nimi=?", new String[]{seadistus.nimi});
            if (result == 0) {
                db.insert("seaded", null, values);
            }
            values.clear();
        }

        db.close();
        // Reloads the list from the table into the shared Seaded field, so the rest of the app
        // sees the saved values. This call opens the database again after the close above.
        Seaded.seadistused = getSeadistused();
    }

    public ArrayList<Seadistus> getSeadistused() {
        ArrayList<Seadistus> list = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        try (Cursor c = db.rawQuery("select nimi, sisu from seaded", null)) {
            if (c.moveToFirst()) {
                do {
                    Seadistus seadistus = new Seadistus();
                    seadistus.nimi = getString(c, "nimi");
                    seadistus.sisu = getString(c, "sisu");
                    list.add(seadistus);
                } while (c.moveToNext());
            }
        }

        db.close();

        return list;
    }

    public ArrayList<Profiil> getProfiilid() {
        ArrayList<Profiil> list = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        try (Cursor c = db.rawQuery("select rowid, * from profiilid order by rowid asc", null)) {
            if (c.moveToFirst()) {
                do {
                    Profiil profiil = new Profiil();
                    profiil.id = getLong(c, "rowid");
                    profiil.omanik = getString(c, "omanik");
                    profiil.server = getString(c, "server");
                    profiil.serveriKasutaja = getString(c, "serverikasutaja");
                    profiil.serveriParool = getString(c, "serveriparool");
                    profiil.kasutaja = getString(c, "kasutaja");

                    list.add(profiil);
                } while (c.moveToNext());
            }
        }

        db.close();

        return list;
    }

    public void salvestaProfiil(Profiil profiil) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("omanik", profiil.omanik);
        values.put("server", profiil.server);
        values.put("serverikasutaja", profiil.serveriKasutaja);
        values.put("serveriparool", profiil.serveriParool);
        values.put("kasutaja", profiil.kasutaja);

        // A new profile usually has id 0, which matches no rowid, so it gets inserted. The new
        // rowid is then written back into profiil.id, and it is -1 if the insert failed.
        int result = db.update("profiilid", values, "rowid=?", new String[]{Long.toString(profiil.id)});
        if (result == 0) {
            profiil.id = db.insert("profiilid", null, values);
        }
        values.clear();

        db.close();
    }

    /**
     * Loads every profile and compares the rowid as text, for example "3". It returns null when no
     * profile matches.
     */
    public Profiil getProfiil(String rowid) {
        for (Profiil profiil : getProfiilid()) {
            if (Long.toString(profiil.id).equals(rowid)) {
                return profiil;
            }
        }
        return null;
    }

    public void salvestaSeadistus(String nimi, String sisu) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("nimi", nimi);
        values.put("sisu", sisu);
        int result = db.update("seaded", values, "nimi=?", new String[]{nimi});
        if (result == 0) {
            db.insert("seaded", null, values);
        }

        values.clear();
        db.close();
    }

    public String getSeadistus(String nimi) {
        String value = null;
        SQLiteDatabase db = getReadableDatabase();

        try (Cursor c = db.rawQuery("select nimi, sisu from seaded where nimi=?", new String[]{nimi})) {
            if (c.moveToFirst()) {
                // With no matching row the result stays null. A row whose value is NULL gives ""
                // through getString, so callers can tell the two cases apart.
                value = getString(c, "sisu");
            }
        }

        db.close();
        return value;
    }

    /**
     * A missing column or a NULL value both yield 0, so the caller cannot tell them from a stored
     * zero.
     */
    protected long getLong(Cursor cur, String nimi) {
        long result = 0;

        int i = cur.getColumnIndex(nimi);
        if (i < 0) return result;
        if (cur.isNull(i)) return result;
        result = cur.getLong(i);

        return result;
    }

    /**
     * Same rule as getLong: a missing column or a NULL value gives "" instead of null.
     */
    protected String getString(Cursor cur, String nimi) {
        String result = "";

        int i = cur.getColumnIndex(nimi);
        if (i < 0) return result;
        if (cur.isNull(i)) return result;
        result = cur.getString(i);

        return result;
    }
}
