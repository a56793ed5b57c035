/*
 * Shows the history entries whose url matches the address box and refreshes them on every
 * keystroke. The typed text, or a clicked entry's url, goes through go(), which adds a scheme when
 * needed, hands the url to DuimuActivity as "goUrl" and closes this screen. The field histories
 * holds the rows shown at the moment, so a click position maps straight into it.
 */
package com.solleto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.solleto.operaction.HistoryOperation;
import com.solleto.pojo.History;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The address bar's screen: a url typed, or one picked from the pages visited that match it, opens
 * in DuimuActivity's current tab.
 */
public class CustomList extends Activity {
	private EditText txtUrl;
	/**
	 * Replaced on each showHistory call, together with the adapter, so it stays in step with the
	 * rows on screen.
	 */
	private List<History> histories = new ArrayList<History>();
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customlist);
		txtUrl = (EditText) findViewById(R.id.txtUrl);
		list = (ListView) findViewById(R.id.list);
		String url = getIntent().getStringExtra("url");
		// The blank page's url is not put in the box, so the user starts from an empty field.
		if (url != null && !url.equals(TouchActivity.BLANK_URL))
			txtUrl.setText(url);
		txtUrl.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showHistory(s.toString().trim());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				go(histories.get(position).getUrl());
			}
		});
		findViewById(R.id.btnGo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				go(txtUrl.getText().toString().trim());
			}
		});
		// Fills the list once before any typing, with whatever queryLikeUrl returns for an empty
		// keyword.
		showHistory("");
	}

	private void showHistory(String keyword) {
		// A new list object is assigned, not refilled, and the adapter below is rebuilt from it,
		// so clicks always index the list now shown.
		histories = new HistoryOperation(this).queryLikeUrl(keyword);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (History h : histories) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", h.getName());
			row.put("url", h.getUrl());
			rows.add(row);
		}
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.custom_row, new String[] { "name", "url" },
				new int[] { R.id.item, R.id.description }));
	}

	private void go(String url) {
		// Empty input does nothing and leaves this screen open.
		if (url.length() == 0)
			return;
		if (!url.contains("://"))
			url = "http://" + url;
		Intent intent = new Intent(this, DuimuActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a DuimuActivity already in the task and removes the
		// screens above it, so the url arrives there as a new intent instead of in a second
		// instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("goUrl", url);
		startActivity(intent);
		finish();
	}
}
