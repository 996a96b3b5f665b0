/*
 * Stores a second, independent list of audio entries in its own SQLite file. It uses the same
 * table name and columns as DatabaseHelper, so rows written through one helper are not seen by the
 * other. Each row keeps five name parts, a path and an AllData column with all six joined without
 * a separator. addFavourite fills that column and deleteFavourite matches on it, so both must join
 * in the same order. getFavouriteList returns all rows as AudioFavourite objects. Raising
 * DB_VERSION drops and recreates the table in onUpgrade, which loses saved rows.
 */
package com.mivorio.dev540689.app540152.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivorio.dev540689.app540152.Models.AudioFavourite;

import java.util.ArrayList;

public class DatabaseHelperFav extends SQLiteOpenHelper {
    private static final int DB_VERSION = 2;
    /**
     * The file name is what separates this store from DatabaseHelper's, since the table name is
     * shared.
     */
    private static final String DATABASE_NAME = "AudioFavourite1.sqlite";
    private static final String TABLE_NAME = "AudioTable";
    private static final String COLUMN_AUDIO_NAME = "AudioName";
    private static final String COLUMN_AUDIO_NAME1 = "AudioName1";
    private static final String COLUMN_AUDIO_NAME2 = "AudioName2";
    private static final String COLUMN_AUDIO_NAME3 = "AudioName3";
    private static final String COLUMN_AUDIO_NAME4 = "AudioName4";
    private static final String COLUMN_AUDIO_PATH = "AudioPath";
    private static final String COLUMN_ALL_DATA = "AllData";

    Context context;

    public DatabaseHelperFav(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        this.context = context;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Plain TEXT columns with no key or constraint, so adding one entry again gives a repeated
        // row.
        String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_AUDIO_NAME + " TEXT," + COLUMN_AUDIO_NAME1 + " TEXT," + COLUMN_AUDIO_NAME2 + " TEXT," + COLUMN_AUDIO_NAME3 + " TEXT," + COLUMN_AUDIO_NAME4 + " TEXT," + COLUMN_AUDIO_PATH + " TEXT," + COLUMN_ALL_DATA + " TEXT)";
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int	newVersion) {
        String delete_sql = "DROP TABLE IF EXISTS "+ TABLE_NAME;
        db.execSQL(delete_sql);
        // Recreating right after the drop leaves an empty table with the current schema.
        onCreate(db);
    }


    public void addFavourite(String audioname, String audioname1, String audioname2, String audioname3, String audioname4, String audiopath) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_AUDIO_NAME,audioname);
        values.put(COLUMN_AUDIO_NAME1,audioname1);
        values.put(COLUMN_AUDIO_NAME2,audioname2);
        values.put(COLUMN_AUDIO_NAME3,audioname3);
        values.put(COLUMN_AUDIO_NAME4,audioname4);
        values.put(COLUMN_AUDIO_PATH,audiopath);
        // A null part becomes the text "null" here: ("x", "y", null, "z", "w", "p") gives
        // "xynullzwp", though the AudioName2 column itself stores NULL.
        values.put(COLUMN_ALL_DATA,audioname+audioname1+audioname2+audioname3+audioname4+audiopath);
        db.insert(TABLE_NAME,null,values);
        db.close();
    }    // Inserting Row

    public void deleteFavourite(String audioname, String audioname1, String audioname2, String audioname3, String audioname4, String audiopath) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = COLUMN_ALL_DATA + " = ?";
        // Must mirror the join in addFavourite; every row with that joined value is deleted, so
        // duplicates go together.
        String[] selectionArgs = { audioname+audioname1+audioname2+audioname3+audioname4+audiopath };
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    private int numberOfRows(){
        SQLiteDatabase db = this.getWritableDatabase();
        long count = DatabaseUtils.queryNumEntries(db,TABLE_NAME);
        return (int)count;
    }
    public ArrayList<AudioFavourite> getFavouriteList() {
        ArrayList<AudioFavourite> wordList = new ArrayList<AudioFavourite>();
        ArrayList<AudioFavourite> contact = new ArrayList<>();
        // Open connection to read only
        SQLiteDatabase db = this.getReadableDatabase();

        // Prepare a new query
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Iterate through all rows and add to list
        if (cursor.moveToFirst()) {
            do{
                // Columns are found by name on each row, so the column order of SELECT * does not
                // matter.
                String audioname = cursor.getString(cursor.getColumnIndex(COLUMN_AUDIO_NAME));
                String audioname1 = cursor.getString(cursor.getColumnIndex(COLUMN_AUDIO_NAME1));
                String audioname2 = cursor.getString(cursor.getColumnIndex(COLUMN_AUDIO_NAME2));
                String audioname3 = cursor.getString(cursor.getColumnIndex(COLUMN_AUDIO_NAME3));
                String audioname4 = cursor.getString(cursor.getColumnIndex(COLUMN_AUDIO_NAME4));
                String audiopath = cursor.getString(cursor.getColumnIndex(COLUMN_AUDIO_PATH));
                wordList.add(new AudioFavourite(audioname, audioname1, audioname2, audioname3, audioname4, audiopath));
            }
            while (cursor.moveToNext());}
        else {
            // An empty table yields a fresh empty list rather than null.
            wordList = contact;
        }
        cursor.close();

        return wordList;}

}
