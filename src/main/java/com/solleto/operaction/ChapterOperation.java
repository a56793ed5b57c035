/*
 * Maps Chapter objects to and from rows of the chapter table, using the SQLite database that
 * ReaderDBHelper provides. Writes go through getContentValuesByChapter, which stores the two
 * boolean flags as "true" or "false" text. Reads go through getChapterByCursor, which parses that
 * text back into booleans. Inserts leave out _id and hand back the database's new row id, and
 * bulkInsert writes that id into each chapter. List queries return chapters in ascending [order],
 * single lookups return the first matching row or null, and every query closes its cursor before
 * returning.
 */
package com.solleto.operaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solleto.database.ReaderDBHelper;
import com.solleto.pojo.Chapter;
import com.solleto.pojo.Chapter.ChapterDataBase;

import java.util.ArrayList;

public class ChapterOperation {
    private Context mContext;
    /**
     * dbHelper serves every query and dbWriteHelper every insert, update and delete; both come
     * from the same getReadInstance(mContext).getDatabase() call.
     */
    private SQLiteDatabase dbHelper, dbWriteHelper;
    private static ChapterOperation chapterOperation;

    public ChapterOperation(Context mContext) {
        this.mContext = mContext;
        dbHelper = ReaderDBHelper.getReadInstance(mContext).getDatabase();
        dbWriteHelper = ReaderDBHelper.getReadInstance(mContext).getDatabase();
    }

    /**
     * Returns the new row id narrowed to int, or -1 if SQLiteDatabase.insert fails. Removing _id
     * keeps the chapter's current id out of the row.
     */
    public int insert(Chapter chapter) {
        ContentValues contentValues = getContentValuesByChapter(chapter);
        contentValues.remove("_id");
        return (int) dbWriteHelper.insert("chapter", null, contentValues);
    }

    /**
     * Inserts every chapter inside one transaction, first setting its book id to bid and then
     * setting its id from the insert result. It returns the same list, so callers holding those
     * Chapter objects also see the new ids. An empty list commits an empty transaction and comes
     * back unchanged.
     */
    public ArrayList<Chapter> bulkInsert(ArrayList<Chapter> chapters, int bid) {
        dbWriteHelper.beginTransaction();
        for (int i = 0, len = chapters.size(); i < len; i++) {
            Chapter chapter = chapters.get(i);
            chapter.setBookId(bid);
            ContentValues contentValues = getContentValuesByChapter(chapter);
            contentValues.remove("_id");
            int chapterId = (int) dbWriteHelper.insert("chapter", null, contentValues);
            chapter.setChapterId(chapterId);
        }
        // Marking success before endTransaction makes all the inserts commit together; without it,
        // endTransaction would roll every insert back.
        dbWriteHelper.setTransactionSuccessful();
        dbWriteHelper.endTransaction();
        return chapters;
    }

    /**
     * Rewrites every column of the row whose _id equals the chapter's id, including _id itself
     * with the same value; if no row matches, nothing changes.
     */
    public void update(Chapter chapter) {
        ContentValues contentValues = getContentValuesByChapter(chapter);
        String where = "_id=?";
        String[] args = new String[]{String.valueOf(chapter.getChapterId())};
        dbWriteHelper.update("chapter", contentValues, where, args);
    }

    /**
     * Removes all chapters whose bid matches, however many there are.
     */
    public void deleteByBookId(int bid) {
        String where = "bid=?";
        String[] args = new String[]{String.valueOf(bid)};
        dbWriteHelper.delete("chapter", where, args);
    }

    public void delete(Chapter chapter) {
        String where = "_id=?";
        String[] args = new String[]{String.valueOf(chapter.getChapterId())};
        dbWriteHelper.delete("chapter", where, args);
    }

    /**
     * Returns the chapters of all books in one list sorted only by [order], so chapters of
     * different books that share an order value end up next to each other.
     */
    public ArrayList<Chapter> queryAllChapter() {
        ArrayList<Chapter> chapters = new ArrayList<Chapter>();
        String selection = "";
        String[] selectionArgs = null;
        // order is an SQL keyword, so the column is quoted in brackets here and in every other
        // query and write.
        String orderBy = "[order] ASC";
        Cursor cursor = dbHelper.query("chapter", null, selection, selectionArgs, null, null, orderBy);
        while (cursor != null && cursor.moveToNext()) {
            Chapter chapter = getChapterByCursor(cursor);
            chapters.add(chapter);
        }
        if (cursor != null) {
            cursor.close();
        }
        return chapters;
    }

    public ArrayList<Chapter> queryChapterByBook(int bookId) {
        ArrayList<Chapter> chapters = new ArrayList<Chapter>();
        String selection = "bid=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        String orderBy = "[order] ASC";
        Cursor cursor = dbHelper.query("chapter", null, selection, selectionArgs, null, null, orderBy);
        while (cursor != null && cursor.moveToNext()) {
            Chapter chapter = getChapterByCursor(cursor);
            chapters.add(chapter);
        }
        if (cursor != null) {
            cursor.close();
        }
        return chapters;
    }

    public ArrayList<Chapter> queryDownloadedChapterByBook(int bookId) {
        ArrayList<Chapter> chapters = new ArrayList<Chapter>();
        String selection = "bid=? and downloaded=?";
        // downloaded is stored as text, so the argument is "true", the same text
        // getContentValuesByChapter writes for a true flag.
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(true)};
        String orderBy = "[order] ASC";
        Cursor cursor = dbHelper.query("chapter", null, selection, selectionArgs, null, null, orderBy);
        while (cursor != null && cursor.moveToNext()) {
            Chapter chapter = getChapterByCursor(cursor);
            chapters.add(chapter);
        }
        if (cursor != null) {
            cursor.close();
        }
        return chapters;
    }

    /**
     * Only the first row is read, so null means no chapter has this id.
     */
    public Chapter queryById(int cid) {
        Chapter chapter = null;
        String selection = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(cid)};
        String orderBy = "[order] DESC";
        Cursor cursor = dbHelper
                .query("chapter", null, selection, selectionArgs, null, null, orderBy);
        if (cursor != null && cursor.moveToNext()) {
            chapter = getChapterByCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return chapter;
    }

    /**
     * Finds the chapter step places away in the same book. With currentOrder 5, a step of 1 looks
     * up [order] 6 and a step of -1 looks up [order] 4. It returns null when no chapter has that
     * order, for example when stepping past the first or last chapter.
     */
    public Chapter queryChapterByStep(int bid, int currentOrder, int step) {
        Chapter chapter = null;
        String selection = "[order]=? and bid=?";
        String[] selectionArgs = new String[]{String.valueOf(currentOrder + step), String.valueOf(bid)};
        String orderBy = "[order] DESC";
        Cursor cursor = dbHelper
                .query("chapter", null, selection, selectionArgs, null, null, orderBy);
        if (cursor != null && cursor.moveToNext()) {
            chapter = getChapterByCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return chapter;
    }

    /**
     * Same lookup as queryById, but the id arrives as text and is bound as given, so "12" finds
     * the row with id 12.
     */
    public Chapter queryChapterByCid(String cid) {
        Chapter chapter = null;
        String selection = "_id=?";
        String[] selectionArgs = new String[]{cid};
        String orderBy = "[order] DESC";
        Cursor cursor = dbHelper
                .query("chapter", null, selection, selectionArgs, null, null, orderBy);
        if (cursor != null && cursor.moveToNext()) {
            chapter = getChapterByCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return chapter;
    }

    public Chapter queryByUrl(String url) {
        Chapter chapter = null;
        String selection = "lower(url)=?";
        String[] selectionArgs = new String[]{url.toLowerCase()};
        String orderBy = "[order] DESC";
        Cursor cursor = dbHelper
                .query("chapter", null, selection, selectionArgs, null, null, orderBy);
        if (cursor != null && cursor.moveToNext()) {
            chapter = getChapterByCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return chapter;
    }

    public ArrayList<Chapter> queryVipChapter(int bookid) {
        ArrayList<Chapter> chapters = new ArrayList<Chapter>();
        String selection = "bid=? and is_vip=?";
        // is_vip follows the same "true" text convention as downloaded.
        String[] selectionArgs = new String[]{String.valueOf(bookid), String.valueOf(true)};
        String orderBy = "[order] ASC";
        Cursor cursor = dbHelper
                .query("chapter", null, selection, selectionArgs, null, null, orderBy);
        while (cursor != null && cursor.moveToNext()) {
            Chapter chapter = getChapterByCursor(cursor);
            chapters.add(chapter);
        }
        if (cursor != null) {
            cursor.close();
        }
        return chapters;
    }

    /**
     * Reads by the column positions ChapterDataBase gives, so the columns must stay in that order.
     */
    private Chapter getChapterByCursor(Cursor cursor) {
        Chapter chapter = new Chapter();
        int cid = cursor.getInt(ChapterDataBase.index_id);
        int bid = cursor.getInt(ChapterDataBase.index_book_id);
        String name = cursor.getString(ChapterDataBase.index_name);
        String path = cursor.getString(ChapterDataBase.index_path);
        int order = cursor.getInt(ChapterDataBase.index_order);
        // Boolean.valueOf gives true only for "true" in any letter case; null or any other text
        // gives false.
        boolean isVip = Boolean.valueOf(cursor.getString(ChapterDataBase.index_is_vip));
        int cKey = cursor.getInt(ChapterDataBase.index_ckey);
        int type = cursor.getInt(ChapterDataBase.index_type);
        boolean downloaded = Boolean.valueOf(cursor.getString(ChapterDataBase.index_downloaded));
        String url = cursor.getString(ChapterDataBase.index_url);
        String fromid = cursor.getString(ChapterDataBase.index_fromid);
        String bookurl = cursor.getString(ChapterDataBase.index_book_url);
        chapter.setChapterId(cid);
        chapter.setBookId(bid);
        chapter.setChapterName(name);
        chapter.setPath(path);
        chapter.setOrder(order);
        chapter.setIsVip(isVip);
        chapter.setCKey(cKey);
        chapter.setType(type);
        chapter.setDownloaded(downloaded);
        chapter.setUrl(url);
        chapter.setFromId(fromid);
        chapter.setBookUrl(bookurl);
        return chapter;
    }

    /**
     * Puts every column including _id: the insert paths remove _id afterwards, while update keeps
     * it. Booleans become "true" or "false" text, which is what the query arguments built with
     * String.valueOf(true) compare against.
     */
    private ContentValues getContentValuesByChapter(Chapter chapter) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", chapter.getChapterId());
        contentValues.put("bid", chapter.getBookId());
        contentValues.put("name", chapter.getChapterName());
        contentValues.put("path", chapter.getPath());
        contentValues.put("[order]", chapter.getOrder());
        contentValues.put("is_vip", String.valueOf(chapter.getIsVip()));
        contentValues.put("ckey", chapter.getCKey());
        contentValues.put("[type]", chapter.getType());
        contentValues.put("downloaded", String.valueOf(chapter.getDownloaded()));
        contentValues.put("url", chapter.getUrl());
        contentValues.put("fromid", chapter.getFromId());
        contentValues.put("bookurl", chapter.getBookUrl());
        return contentValues;
    }

}
