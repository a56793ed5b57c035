/*
 * Maps BookMark objects to rows and back. Writes build their values in getContentValuesByBookMark,
 * and update and delete match rows by _id. Every read goes through query(), which binds its
 * arguments, orders by update_time descending and builds each BookMark by column position. Both
 * database handles are taken from ReaderDBHelper in the constructor.
 */
package com.solleto.operaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solleto.database.ReaderDBHelper;
import com.solleto.pojo.BookMark;

import java.util.ArrayList;

/**
 * Data access for the "book_mark" table. Lists come back newest first by update_time.
 */
public class BookMarkOperation {

    private Context mContext;
    /**
     * Both are obtained from ReaderDBHelper.getReadInstance; reads use dbHelper and writes use
     * dbWriteHelper.
     */
    private SQLiteDatabase dbHelper, dbWriteHelper;

    public BookMarkOperation(Context mContext) {
        this.mContext = mContext;
        dbHelper = ReaderDBHelper.getReadInstance(mContext).getDatabase();
        dbWriteHelper = ReaderDBHelper.getReadInstance(mContext).getDatabase();
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public int insert(BookMark bookMark) {
        ContentValues contentValues = getContentValuesByBookMark(bookMark);
        // _id is left out so the stored id is not taken from the object, whose id is -1 when newly
        // built.
        contentValues.remove("_id");
        return (int) dbWriteHelper.insert("book_mark", null, contentValues);
    }

    public void update(BookMark bookMark) {
        String[] args = new String[]{String.valueOf(bookMark.getId())};
        // Writes every column, _id included, to the row whose id equals the object's id.
        dbWriteHelper.update("book_mark", getContentValuesByBookMark(bookMark), "_id=? ", args);
    }

    public void delete(BookMark bookMark) {
        String[] args = new String[]{String.valueOf(bookMark.getId())};
        dbWriteHelper.delete("book_mark", "_id=? ", args);
    }

    /**
     * Removes every mark of the book, of both types.
     */
    public void deleteByBook(String bookUrl) {
        // Matched on book_url alone, so the last-read place and the added marks of that book all
        // go.
        dbWriteHelper.delete("book_mark", "book_url=? ", new String[]{bookUrl});
    }

    /**
     * Returns null when no row has the id.
     */
    public BookMark queryById(int id) {
        ArrayList<BookMark> marks = query("_id=?", new String[]{String.valueOf(id)});
        // The first row of the result is returned; with no match the list is empty and null comes
        // back.
        return marks.size() > 0 ? marks.get(0) : null;
    }

    public ArrayList<BookMark> queryByType(int markType) {
        // BookMarkListActivity passes 1 here to list only the marks a reader added.
        return query("mark_type=?", new String[]{String.valueOf(markType)});
    }

    public ArrayList<BookMark> queryByUrlAndType(String bookUrl, int markType) {
        return query("book_url=? and mark_type=?", new String[]{bookUrl, String.valueOf(markType)});
    }

    private ArrayList<BookMark> query(String selection, String[] selectionArgs) {
        ArrayList<BookMark> marks = new ArrayList<BookMark>();
        // Null columns select every column in table order, which the fixed indexes in
        // getBookMarkByCursor depend on.
        Cursor cursor = dbHelper.query("book_mark", null, selection, selectionArgs, null, null, "update_time DESC");
        // A null cursor yields an empty list instead of an exception.
        while (cursor != null && cursor.moveToNext()) {
            marks.add(getBookMarkByCursor(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return marks;
    }

    private ContentValues getContentValuesByBookMark(BookMark bookMark) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", bookMark.getId());
        contentValues.put("book_url", bookMark.getBookUrl());
        contentValues.put("chapter_order", bookMark.getChapterOrder());
        contentValues.put("page", bookMark.getPage());
        contentValues.put("font_size", bookMark.getFontSize());
        // Written as the decimal text of the long, and read back with getLong at index 5.
        contentValues.put("update_time", String.valueOf(bookMark.getUpdateTime()));
        contentValues.put("summary", bookMark.getSummary());
        contentValues.put("mark_type", bookMark.getBookMarkType());
        contentValues.put("book_name", bookMark.getBookName());
        contentValues.put("chapter_name", bookMark.getChapterName());
        // Together with chapter_order and page, these columns record where in the book the mark
        // points.
        contentValues.put("chapter_url", bookMark.getChapterUrl());
        contentValues.put("book_type", bookMark.getBookType());
        return contentValues;
    }

    /**
     * Reads by fixed index: 0 _id, 1 book_url, 2 chapter_order, 3 page, 4 font_size, 5
     * update_time, 6 summary, 7 mark_type, 9 book_name, 10 chapter_name, 11 chapter_url, 12
     * book_type. Index 8, sync_time, is never read.
     */
    private BookMark getBookMarkByCursor(Cursor cursor) {
        BookMark bookMark = new BookMark();
        bookMark.setId(cursor.getInt(0));
        bookMark.setBookUrl(cursor.getString(1));
        bookMark.setChapterOrder(cursor.getInt(2));
        bookMark.setPage(cursor.getInt(3));
        bookMark.setFontSize(cursor.getInt(4));
        bookMark.setUpdateTime(cursor.getLong(5));
        bookMark.setSummary(cursor.getString(6));
        bookMark.setBookMarkType(cursor.getInt(7));
        // Index 8 is skipped here, so a change to the table's column order has to be mirrored in
        // these indexes.
        bookMark.setBookName(cursor.getString(9));
        bookMark.setChapterName(cursor.getString(10));
        bookMark.setChapterUrl(cursor.getString(11));
        bookMark.setBookType(cursor.getInt(12));
        return bookMark;
    }
}
