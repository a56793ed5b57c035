/*
 * Looks up the navigation site whose id comes as "NavId"; a missing extra looks up id 0. If none
 * is stored, the screen closes at once. Otherwise it lists three actions. A click puts the site's
 * url or id in the result, or deletes the row itself, then sets the matching result code and
 * finishes.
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
import android.widget.TextView;

import com.solleto.operaction.UrlFavoriteOperation;
import com.solleto.pojo.UrlFavorite;

/**
 * What to do with a site of the navigation page, given as "NavId". The result tells
 * DuimuActivity: 1 the site was deleted, 2 open "Url", 3 edit "NavId".
 */
public class NavOpActivity extends Activity {
	public static final int RESULT_DELETED = 1;
	public static final int RESULT_OPEN = 2;
	public static final int RESULT_EDIT = 3;

	/**
	 * Set once in onCreate; the click handler is only installed after the null check, so it always
	 * sees a site.
	 */
	private UrlFavorite site;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nav_op_layout);
		site = new UrlFavoriteOperation(this).queryById(getIntent().getIntExtra("NavId", 0));
		if (site == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.title)).setText(site.getName());
		ListView ops = (ListView) findViewById(R.id.oplist);
		ops.setAdapter(new ArrayAdapter<String>(this, R.layout.nav_op_item, R.id.text,
				new String[] { "打开", "编辑", "删除" }));
		ops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// Positions follow the array above: 0 opens, 1 edits, and any other position
				// deletes.
				switch (position) {
				case 0:
					data.putExtra("Url", site.getUrl());
					setResult(RESULT_OPEN, data);
					break;
				case 1:
					data.putExtra("NavId", site.getId());
					setResult(RESULT_EDIT, data);
					break;
				default:
					// The row is deleted here before returning, so the caller only has to refresh
					// on RESULT_DELETED; that result's intent carries no extras.
					new UrlFavoriteOperation(NavOpActivity.this).deleteById(site.getId());
					setResult(RESULT_DELETED, data);
					break;
				}
				finish();
			}
		});
	}
}
