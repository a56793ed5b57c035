/*
 * Stores and reads url favorites in the urlfavorite table. A favorite's url is kept in the
 * skin_path column and its icon in book_type, so the writer, deleteByUrl and the cursor reader all
 * depend on that mapping. Inserts drop _id and return the new row id. queryAll lists favorites by
 * descending _id, and queryById returns one favorite or null.
 */
package com.solleto.operaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solleto.database.ReaderDBHelper;
import com.solleto.pojo.UrlFavorite;

import java.util.ArrayList;

public class UrlFavoriteOperation {

    private Context mContext;

    /**
     * dbHelper serves queries and dbWriteHelper serves writes; both come from
     * getReadInstance(mContext).getDatabase().
     */
    private SQLiteDatabase dbHelper, dbWriteHelper;

    private static UrlFavoriteOperation urlFavoriteOperation;

    public UrlFavoriteOperation(Context mContext) {
        super();
        this.mContext = mContext;
        dbHelper = ReaderDBHelper.getReadInstance(mContext).getDatabase();
        dbWriteHelper = ReaderDBHelper.getReadInstance(mContext).getDatabase();
    }

    /**
     * Returns the new row id as int, or -1 if the insert fails.
     */
    public int insert(UrlFavorite urlfavorite) {
        ContentValues contentValues = getContentValuesByUrlFavorite(urlfavorite);
        contentValues.remove("_id");
        return (int) dbWriteHelper.insert("urlfavorite", null, contentValues);
    }

    public void update(UrlFavorite urlfavorite) {
        ContentValues contentValues = getContentValuesByUrlFavorite(urlfavorite);
        String where = "_id=? ";
        String[] args = new String[]{String.valueOf(urlfavorite.getId())};
        dbWriteHelper.update("urlfavorite", contentValues, where, args);
    }

    /**
     * Matches skin_path because that column holds the url; the comparison is exact, and every
     * matching row is removed.
     */
    public void deleteByUrl(String url) {
        String where = "skin_path=? ";
        String[] args = new String[]{url};
        dbWriteHelper.delete("urlfavorite", where, args);
    }

    public void deleteById(int id) {
        String where = "_id=? ";
        String[] args = new String[]{String.valueOf(id)};
        dbWriteHelper.delete("urlfavorite", where, args);
    }

    public void delete(UrlFavorite urlfavorite) {
        String where = "_id=? ";
        String[] args = new String[]{String.valueOf(urlfavorite.getId())};
        dbWriteHelper.delete("urlfavorite", where, args);
    }

    /**
     * Highest _id comes first, so when ids grow with each insert, the newest favorites are listed
     * first.
     */
    public ArrayList<UrlFavorite> queryAll() {
        ArrayList<UrlFavorite> urlfavorites = new ArrayList<UrlFavorite>();
        String selection = "";
        String[] selectionArgs = null;
        String orderBy = "_id DESC";
        Cursor cursor = dbHelper.query("urlfavorite", null, selection, selectionArgs, null, null, orderBy);
        while (cursor != null && cursor.moveToNext()) {
            UrlFavorite urlfavorite = getUrlFavoriteByCursor(cursor);
            urlfavorites.add(urlfavorite);
        }
        if (cursor != null) {
            cursor.close();
        }
        return urlfavorites;
    }

    public UrlFavorite queryById(int id) {
        UrlFavorite urlfavorite = null;
        String selection = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        String orderBy = "create_time DESC";
        Cursor cursor = dbHelper.query("urlfavorite", null, selection, selectionArgs, null, null, orderBy);
        if (cursor != null && cursor.moveToNext()) {
            urlfavorite = getUrlFavoriteByCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return urlfavorite;
    }

    /**
     * The url goes to skin_path and the icon to book_type. _id is kept for update and removed by
     * insert.
     */
    private ContentValues getContentValuesByUrlFavorite(UrlFavorite urlfavorite) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", urlfavorite.getId());
        contentValues.put("name", urlfavorite.getName());
        contentValues.put("skin_path", urlfavorite.getUrl());
        contentValues.put("book_type", urlfavorite.getIcon());
        return contentValues;
    }

    /**
     * Reads by position: name at 1, url at 3 and icon at 4, skipping position 2. It therefore
     * depends on the table keeping skin_path and book_type at positions 3 and 4.
     */
    private UrlFavorite getUrlFavoriteByCursor(Cursor cursor) {
        UrlFavorite urlfavorite = new UrlFavorite();
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        String url = cursor.getString(3);
        String icon = cursor.getString(4);
        urlfavorite.setId(id);
        urlfavorite.setUrl(url);
        urlfavorite.setName(name);
        urlfavorite.setIcon(icon);
        return urlfavorite;
    }
}
