/*
 * Lists the bookmarks of one book for multi-select deletion. The book comes from the serializable
 * "book" extra and must be present, since onCreate reads its name at once. Selection lives in the
 * adapter's map from list position to bookmark: row taps toggle one entry, and the all button
 * fills or clears the map. Delete removes each mapped bookmark through BookMarkOperation, then
 * setData queries again and installs a fresh adapter.
 */
package com.solleto;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solleto.adapter.BookMarkAdapter;
import com.solleto.operaction.BookMarkOperation;
import com.solleto.operaction.BookOperation;
import com.solleto.pojo.Book;
import com.solleto.pojo.BookMark;
import com.solleto.util.TispToastFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ManageBookMarkActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private Book book;
	private BookOperation bookOperation;
	private BookMarkOperation bookMarkOperation;
	private TextView bookName;
	private Button selectAll, delete;
	private BookMarkAdapter bookMarkAdapter;
	private ListView bookMarks;
	private ArrayList<BookMark> markList;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manage_book_mark);

		bookOperation = new BookOperation(this);
		bookMarkOperation = new BookMarkOperation(this);
		book = (Book) this.getIntent().getSerializableExtra("book");
		bookName = (TextView) findViewById(R.id.book_name);
		selectAll = (Button) findViewById(R.id.all);
		delete = (Button) findViewById(R.id.delete);
		bookMarks = (ListView) findViewById(R.id.bookmarklist);
		selectAll.setOnClickListener(this);
		delete.setOnClickListener(this);
		bookName.setText(book.getName());
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

			}
		};
		setData();
	}

	private void setData() {
		// Only bookmarks with this book's URL and type 1 are listed.
		markList = bookMarkOperation.queryByUrlAndType(book.getUrl(), 1);
		bookMarkAdapter = new BookMarkAdapter(markList, this);
		bookMarks.setAdapter(bookMarkAdapter);
		bookMarkAdapter.notifyDataSetChanged();
		bookMarks.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A row tap leaves select-all mode and resets the button text but keeps the rows already
		// selected.
		if (bookMarkAdapter.isSelectall()) {
			bookMarkAdapter.setSelectall(false);
			selectAll.setText("全选");
		}
		// Toggles the row: a selected position is dropped, and an unselected one is mapped to its
		// bookmark.
		if (bookMarkAdapter.getBookmarks().containsKey(position)) {
			bookMarkAdapter.getBookmarks().remove(Integer.valueOf(position));
		} else {
			bookMarkAdapter.getBookmarks().put(position,
					bookMarkAdapter.getItem(position));
		}
		bookMarkAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all:
			boolean flag = bookMarkAdapter.isSelectall();
			bookMarkAdapter.setSelectall(!flag);
			if (bookMarkAdapter.isSelectall()) {
				int size = markList.size();
				// Adds every position not yet in the map; entries already there are kept.
				for (int i = 0; i < size; i++) {
					if (!bookMarkAdapter.getBookmarks().containsKey(i))
						bookMarkAdapter.getBookmarks().put(i, markList.get(i));

				}
				selectAll.setText("全不选");
			} else {
				bookMarkAdapter.getBookmarks().clear();
				selectAll.setText("全选");
			}
			bookMarkAdapter.notifyDataSetChanged();
			break;
		case R.id.delete:
			// With nothing selected, only a toast is shown and nothing is deleted.
			if (bookMarkAdapter.getBookmarks().size() == 0) {
				TispToastFactory.getToast(this, "请选择一个删除").show();
				break;
			}
			// Each key is a position in the current list, looked up through the adapter before
			// setData replaces it.
			for (int key : bookMarkAdapter.getBookmarks().keySet()) {
				BookMark bookmark = bookMarkAdapter
						.getItem(key);
				bookMarkOperation.delete(bookmark);

			}
			setData();
			// the new adapter selects nothing
			selectAll.setText("全选");
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking; the onPause call below closes what this opens.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
