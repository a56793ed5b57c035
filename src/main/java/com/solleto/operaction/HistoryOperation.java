/*
 * Stores and reads history entries in the history table, each a name, a url and a creation time
 * keyed by _id. Writes turn a History into column values through getContentValuesByHistory. Reads
 * rebuild a History from a cursor by column position. Lists come back newest first by createtime,
 * and deleteByTime trims entries older than a cutoff.
 */
package com.solleto.operaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solleto.database.ReaderDBHelper;
import com.solleto.pojo.History;

import java.util.ArrayList;

public class HistoryOperation {

    private Context mContext;
    /**
     * dbHelper serves queries and dbWriteHelper serves writes; both come from
     * getReadInstance(mContext).getDatabase().
     */
    private SQLiteDatabase dbHelper, dbWriteHelper;
    private static HistoryOperation historyOperation;

    public HistoryOperation(Context mContext) {
        super();
        this.mContext = mContext;
        dbHelper = ReaderDBHelper.getReadInstance(mContext).getDatabase();
        dbWriteHelper = ReaderDBHelper.getReadInstance(mContext).getDatabase();
    }

    /**
     * Returns the new row id as int, or -1 if the insert fails; the entry's own id is not written.
     */
    public int insert(History history) {
        ContentValues contentValues = getContentValuesByHistory(history);
        contentValues.remove("_id");
        return (int) dbWriteHelper.insert("history", null, contentValues);
    }

    /**
     * Overwrites name, url and createtime, plus _id with the same value, in the row with the
     * entry's id.
     */
    public void update(History history) {
        ContentValues contentValues = getContentValuesByHistory(history);
        String where = "_id=? ";
        String[] args = new String[]{String.valueOf(history.getId())};
        dbWriteHelper.update("history", contentValues, where, args);
    }

    public void delete(History history) {
        String where = "_id=? ";
        String[] args = new String[]{String.valueOf(history.getId())};
        dbWriteHelper.delete("history", where, args);
    }

    public ArrayList<History> queryAll() {
        ArrayList<History> historys = new ArrayList<History>();
        String selection = "";
        String[] selectionArgs = null;
        String orderBy = "createtime DESC";
        Cursor cursor = dbHelper.query("history", null, selection, selectionArgs, null, null, orderBy);
        while (cursor != null && cursor.moveToNext()) {
            History history = getHistoryByCursor(cursor);
            historys.add(history);
        }
        if (cursor != null) {
            cursor.close();
        }
        return historys;
    }

    /**
     * Wraps the lowercased keyword in % so it matches anywhere in the url: "News" becomes
     * "%news%". Any % or _ inside the keyword also acts as a LIKE wildcard.
     */
    public ArrayList<History> queryLikeUrl(String keyword) {
        ArrayList<History> historys = new ArrayList<History>();
        String selection = "url like ?";
        String[] selectionArgs = new String[]{"%" + keyword.toLowerCase() + "%"};
        String orderBy = "createtime DESC";
        Cursor cursor = dbHelper.query("history", null, selection, selectionArgs, null, null, orderBy);
        while (cursor != null && cursor.moveToNext()) {
            History history = getHistoryByCursor(cursor);
            historys.add(history);
        }
        if (cursor != null) {
            cursor.close();
        }
        return historys;
    }

    /**
     * Returns the newest entry for the url, or null. The comparison is exact, since path and
     * query may be case-sensitive.
     */
    public History queryByUrl(String url) {
        History history = null;
        String selection = "url=? ";
        String[] selectionArgs = new String[]{url};
        String orderBy = "createtime DESC";
        Cursor cursor = dbHelper.query("history", null, selection, selectionArgs, null, null, orderBy);
        if (cursor != null && cursor.moveToNext()) {
            history = getHistoryByCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return history;
    }

    /**
     * The comparison is strictly less-than: with time 1000, an entry at 999 is removed and one at
     * 1000 is kept. time must use the same unit as the stored createtime.
     */
    public void deleteByTime(long time) {
        String where = "createtime<? ";
        String[] args = new String[]{String.valueOf(time)};
        dbWriteHelper.delete("history", where, args);
    }

    /**
     * _id is included so update can rewrite the row; insert removes it before writing.
     */
    private ContentValues getContentValuesByHistory(History history) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", history.getId());
        contentValues.put("name", history.getName());
        contentValues.put("url", history.getUrl());
        contentValues.put("createtime", history.getCreateTime());
        return contentValues;
    }

    /**
     * Reads by position 0 to 3, so the table's columns must stay in the order _id, name, url,
     * createtime.
     */
    private History getHistoryByCursor(Cursor cursor) {
        History history = new History();
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        String url = cursor.getString(2);
        long createTime = cursor.getLong(3);
        history.setId(id);
        history.setName(name);
        history.setUrl(url);
        history.setCreateTime(createTime);
        return history;
    }
}
