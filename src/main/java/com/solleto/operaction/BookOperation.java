package com.solleto.operaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solleto.database.ReaderDBHelper;
import com.solleto.pojo.Book;

import java.util.ArrayList;

/**
 * Data access for the "book" table. The cover path is stored in skin_path, the book's url in
 * book_url and its page url in book_publisher.
 */
public class BookOperation {

    private Context mContext;
    private SQLiteDatabase dbHelper, dbWriteHelper;

    public BookOperation(Context mContext) {
        this.mContext = mContext;
        dbHelper = ReaderDBHelper.getReadInstance(mContext).getDatabase();
        dbWriteHelper = ReaderDBHelper.getReadInstance(mContext).getDatabase();
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public int insert(Book book) {
        ContentValues contentValues = getContentValuesByBook(book);
        contentValues.remove("_id");
        return (int) dbWriteHelper.insert("book", null, contentValues);
    }

    public void update(Book book) {
        String[] args = new String[]{String.valueOf(book.getId())};
        dbWriteHelper.update("book", getContentValuesByBook(book), "_id=? ", args);
    }

    public void delete(Book book) {
        String[] args = new String[]{String.valueOf(book.getId())};
        dbWriteHelper.delete("book", "_id=? ", args);
    }

    /**
     * Returns null when no row has the id.
     */
    public Book queryById(int id) {
        ArrayList<Book> books = query("_id=?", new String[]{String.valueOf(id)});
        return books.size() > 0 ? books.get(0) : null;
    }

    /**
     * Looks a book up by its url, as read.Book.getUrl gives it; null when it is not stored.
     */
    public Book queryByDownloadUrl(String url) {
        ArrayList<Book> books = query("book_url=?", new String[]{url});
        return books.size() > 0 ? books.get(0) : null;
    }

    public ArrayList<Book> queryAllBook() {
        return query(null, null);
    }

    /**
     * Newest first.
     */
    private ArrayList<Book> query(String selection, String[] selectionArgs) {
        ArrayList<Book> books = new ArrayList<Book>();
        Cursor cursor = dbHelper.query("book", null, selection, selectionArgs, null, null, "_id DESC");
        while (cursor != null && cursor.moveToNext()) {
            books.add(getBookByCursor(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return books;
    }

    /**
     * Booleans are written as the strings "true" or "false", like the chapter table's.
     */
    private ContentValues getContentValuesByBook(Book book) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", book.getId());
        contentValues.put("name", book.getName());
        contentValues.put("create_time", String.valueOf(book.getCreateTime()));
        contentValues.put("skin_path", book.getImage());
        contentValues.put("book_type", String.valueOf(book.getType()));
        contentValues.put("book_url", book.getUrl());
        contentValues.put("book_author", book.getAuthor());
        contentValues.put("book_publisher", book.getBookUrl());
        contentValues.put("vip", String.valueOf(book.getIsVip()));
        contentValues.put("book_info", book.getSum());
        contentValues.put("[from]", book.getFrom());
        contentValues.put("fromid", book.getFromId());
        contentValues.put("hasupdate", String.valueOf(book.getHasUpdate()));
        contentValues.put("list_url", book.getListUrl());
        contentValues.put("update_size", book.getUpdateSize());
        contentValues.put("update_url", book.getUpdateUrl());
        return contentValues;
    }

    /**
     * Reads by fixed index: 0 _id, 1 name, 2 create_time, 3 skin_path, 4 book_type, 5 book_url, 6
     * book_author, 7 book_publisher, 8 vip, 10 book_info, 11 from, 12 fromid, 13 hasupdate, 14
     * list_url, 15 update_size, 16 update_url. Index 9, book_state, is never read.
     */
    private Book getBookByCursor(Cursor cursor) {
        Book book = new Book();
        book.setId(cursor.getInt(0));
        book.setName(cursor.getString(1));
        book.setCreateTime(cursor.getLong(2));
        book.setImage(cursor.getString(3));
        book.setType(cursor.getInt(4));
        book.setUrl(cursor.getString(5));
        book.setAuthor(cursor.getString(6));
        book.setBookUrl(cursor.getString(7));
        book.setIsVip(Boolean.valueOf(cursor.getString(8)));
        book.setSum(cursor.getString(10));
        book.setFrom(cursor.getString(11));
        book.setFromId(cursor.getString(12));
        book.setHasUpdate(Boolean.valueOf(cursor.getString(13)));
        book.setListUrl(cursor.getString(14));
        book.setUpdateSize(cursor.getInt(15));
        book.setUpdateUrl(cursor.getString(16));
        return book;
    }
}
