/*
 * Loads the reader-added marks (type 1) into marks, newest first as BookMarkOperation orders them,
 * and gives each a label from its stored book's name and its summary. A click sends the mark at
 * the clicked position to ReadActivity as "bookmark". Rows and marks share indexes, so the
 * position picks the right mark.
 */
package com.solleto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solleto.operaction.BookMarkOperation;
import com.solleto.operaction.BookOperation;
import com.solleto.pojo.Book;
import com.solleto.pojo.BookMark;

import java.util.ArrayList;

/**
 * The bookmarks the reader added in all books of the shelf; one opens its book there.
 */
public class BookMarkListActivity extends Activity {
	/**
	 * Kept for the click handler, since row i of the list shows marks.get(i).
	 */
	private ArrayList<BookMark> marks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_mark);
		marks = new BookMarkOperation(this).queryByType(1);
		BookOperation bookOperation = new BookOperation(this);
		String[] rows = new String[marks.size()];
		for (int i = 0; i < rows.length; i++) {
			Book book = bookOperation.queryByDownloadUrl(marks.get(i).getBookUrl());
			// When the mark's book url has no row in the book table, the label is just the
			// summary; otherwise it is "name summary", e.g. name "A" and summary "p3" give "A p3".
			rows[i] = (book == null ? "" : book.getName() + " ") + marks.get(i).getSummary();
		}
		ListView list = (ListView) findViewById(R.id.bookList);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.book_mark_layout, R.id.book_mark_name, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BookMarkListActivity.this, ReadActivity.class);
				intent.putExtra("bookmark", marks.get(position));
				startActivity(intent);
			}
		});
	}
}
