/*
 * Lets the user pick a book's chapters that await verification, shows their account balance and
 * the price of the pick, pays for them, and on success broadcasts the updated book and closes. The
 * step field (1 to 3) tells the Handler what REFRESH_UI means: redraw the list, switch to the
 * balance and price panel, or show the result dialog. Worker threads write the shared fields
 * (step, strAmount, strPay, verifyText, verifyResult) and then post REFRESH_UI, so all drawing
 * happens on the main thread. The selection lives in the adapter's map, keyed by the chapter's
 * position in vipList.
 */
package com.solleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solleto.adapter.ChapterListAdapter;
import com.solleto.authentication.User;
import com.solleto.passport.Login;
import com.solleto.read.Book;
import com.solleto.read.Chapter;
import com.solleto.util.TispToastFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class VerifyActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	private CheckBox selectAll;
	private TextView amount, pay;
	private Button deposite, verify, btnPay;
	private View step1, step2;
	private Book book;
	/**
	 * The book's chapters that wait for verification. Positions in this list are the keys of the
	 * adapter's selection map.
	 */
	private ArrayList<Chapter> vipList;
	private ListView chapterlist;
	private ChapterListAdapter chapterAdapter;
	private boolean select_all;
	/**
	 * 1 means choosing chapters, 2 means the balance and price panel is shown, and 3 means a
	 * payment attempt has finished. The Handler reads it to decide what to draw.
	 */
	private int step;
	/**
	 * Filled by worker threads and read by the Handler on the main thread.
	 */
	private String strUserName, strAmount, strPay, verifyText;
	private boolean verifyResult;
	private Handler mHandler;
	private static final int REFRESH_UI = 0;
	private ProgressDialog waittingDialog;
	private int alertResult;

	/**
	 * Action of the broadcast sent with the updated book after a successful payment.
	 */
	public static final String VERIFY_SUCCESS = "com.reader.verify.success";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.verify_layout);
		
		book = (Book)getIntent().getSerializableExtra("book");
		// The chapter with this order is preselected and scrolled to. Without the extra the value
		// is -1.
		int order = getIntent().getIntExtra("order", -1);
		
		step1 = findViewById(R.id.input_layout);
		step2 = findViewById(R.id.input_layout_2);
		chapterlist = (ListView)findViewById(R.id.chapterlist);
		
		selectAll = (CheckBox)findViewById(R.id.select_all);
		amount = (TextView)findViewById(R.id.verify_amount);
		deposite = (Button)findViewById(R.id.verify_deposite);
		pay = (TextView)findViewById(R.id.verify_pay);
		btnPay = (Button)findViewById(R.id.pay_btn);
		verify = (Button)findViewById(R.id.verify_btn);
		
		waittingDialog = new ProgressDialog(this);
		waittingDialog.setMessage("请稍候...");
		
		// 事件注册
		verify.setOnClickListener(this);
		selectAll.setOnClickListener(this);
		deposite.setOnClickListener(this);
		btnPay.setOnClickListener(this);
		
		step = 1;
		strUserName = "";
		strAmount = "0";
		strPay = "0";
		
		vipList = book.getWaitVerifyChapters();
		chapterAdapter = new ChapterListAdapter(this, vipList);
		// Finds the position of the requested chapter and marks it selected. For orders 5, 6 and 7
		// with order 6, i stops at 1. If nothing matches, i ends equal to vipList.size() and
		// nothing is preselected.
		int i = 0;
		for (Chapter c : vipList) {
			if (c.getOrder() == order) {
				chapterAdapter.getChapters().put(i, c);
				break;
			}
			i++;
		}
		
		chapterlist.setAdapter(chapterAdapter);
		chapterlist.setOnItemClickListener(this);
		chapterlist.setSelection(i);
		
		// Created on the main thread in onCreate, so handleMessage runs there even when worker
		// threads send the message.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case REFRESH_UI:
					switch(step) {
					case 1:
						chapterAdapter.notifyDataSetChanged();
						break;
					case 2:
						amount.setText(strAmount);
						pay.setText(strPay);
						step1.setVisibility(View.GONE);
						step2.setVisibility(View.VISIBLE);
						break;
					case 3:
						// The dialog is shown for success and failure alike. Only a success
						// broadcasts the book and finishes. After a failure the user stays on the
						// payment panel.
						new AlertDialog.Builder(VerifyActivity.this)
						.setTitle("星河书屋")
						.setMessage(verifyText)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (verifyResult) {
									//验证成功，返回BroadCast
									Intent intent = new Intent(VERIFY_SUCCESS);
									intent.putExtra("book", book);
									sendBroadcast(intent);
									VerifyActivity.this.finish();
								}
							}
						})
						.show();
						break;
					}
				}
			}
		};
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.select_all:
			waittingDialog.show();
			new Thread() {
				public void run() {
					if (selectAll.isChecked()) {
						chapterAdapter.setSelectAll(true);
						// Selects every position from size-1 down to 0, using the same keys that
						// onItemClick uses.
						int i = vipList.size();
						while(--i>=0) {
							chapterAdapter.getChapters().put(i, vipList.get(i));
						}
					} else {
						chapterAdapter.getChapters().clear();
						chapterAdapter.setSelectAll(false);
					}
					waittingDialog.dismiss();
					mHandler.sendEmptyMessage(REFRESH_UI);
				}
			}.start();
			break;
		case R.id.verify_deposite:
			Intent intent = new Intent(this, DuimuActivity.class);
			// CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target
			// activity instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); //使跳转到的activity始终位于task的栈顶
	        intent.putExtra("goUrl", "http://my.reader.example/IPhone_Sms/Pay");
	        startActivity(intent);
			break;
		case R.id.verify_btn:
			// Requiring at least one selected chapter also keeps getSelectChapters from trimming
			// an empty builder.
			if (chapterAdapter.getChapters().size()>0) {
				if (User.getInstance().isAuthenticated()) {
					waittingDialog.show();
					new Thread() {
						public void run() {
							strUserName = User.getInstance().getUserName();
							strAmount = String.valueOf(User.getInstance().getAmount());
							// The price is asked for the comma-separated ids of the selected
							// chapters.
							strPay = String.valueOf(User.getInstance().getPay(getSelectChapters()));
							// Set before the message is posted, so the Handler shows the step 2
							// panel.
							step = 2;
							waittingDialog.dismiss();
							mHandler.sendEmptyMessage(REFRESH_UI);
						}
					}.start();
				} else {
					new AlertDialog.Builder(this)
					.setTitle("星河书屋")
					.setMessage("您需要登录才能继续验证")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent login = new Intent(VerifyActivity.this, Login.class);
							startActivity(login);
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
				}
			} else {
				TispToastFactory.getToast(this, "请至少选择一个章节").show();
			}
			break;
		case R.id.pay_btn:
			// 判断余额与支付比较
			int iamount = Integer.parseInt(String.valueOf(amount.getText()));
			int ipay = Integer.parseInt(String.valueOf(pay.getText()));
			if (ipay > iamount) {
				//对话框询问是否按照余额全部订阅
				new AlertDialog.Builder(this)
				.setTitle("星河书屋")
				.setMessage("您的余额小于订阅总金额，系统会根据你的余额情况对你选择的章节进行订阅，是否继续？")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						verify();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
			} else {
				verify();
			}
			break;
		}
	}

	/**
	 * Touching any row leaves select-all mode, then toggles that row's entry in the selection map.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (chapterAdapter.isSelectAll()) {
			chapterAdapter.setSelectAll(false);
			selectAll.setChecked(false);
		}
		if (chapterAdapter.getChapters().containsKey(position)) {
			chapterAdapter.getChapters().remove(position);
		} else {
			chapterAdapter.getChapters().put(position, (Chapter)chapterAdapter.getItem(position));
		}
		chapterAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Joins the fromId of each selected chapter with commas and drops the trailing comma. Keys 0
	 * and 2 with fromIds a1 and c3 give "a1,c3". Callers must have at least one chapter selected.
	 */
	private String getSelectChapters() {
		StringBuilder sb = new StringBuilder();
		for(int key : chapterAdapter.getChapters().keySet()) {
			Chapter chapter = vipList.get(key);
			sb.append(chapter.getFromId()).append(',');
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	private void verify() {
		waittingDialog.show();
		new Thread() {
			public void run() {
				// Set before the request, so the result dialog is shown whatever the outcome.
				step = 3; // step = 3代表已完成验证
				try {
					HashMap<String, String> res = User.getInstance().pay(getSelectChapters());
					String failed = res.get("failed");
					// If "failed" is missing, empty or an unlisted code, verifyResult and
					// verifyText keep their earlier values.
					if (!TextUtils.isEmpty(failed)) {
						if ("0".equals(failed)) { //支付成功
							boolean flag = false;
							// On success the response maps each fromId to that chapter's key. Each
							// key found is stored in the book by chapter order. The payment counts
							// as a success only if at least one selected chapter got a key.
							for (int key : chapterAdapter.getChapters().keySet()) {
								Chapter chapter = vipList.get(key);
								String cKey = res.get(chapter.getFromId());
								if (cKey != null) {
									//更新key到chapter中
									book.setChapterCkey(chapter.getOrder(), cKey, VerifyActivity.this);
									flag = true;
								}
							}
							if (flag) {
								verifyResult = true;
								verifyText = "订阅成功";
							} else {
								verifyResult = false;
								verifyText = "订阅失败";
							}
						} else if ("1".equals(failed)) { //余额不足
							verifyResult = false;
							verifyText = "VIP余额不足";
						} else if ("2".equals(failed)) { //用户名或密码错误
							verifyResult = false;
							verifyText = "用户名或密码错误";
						} else if ("3".equals(failed)) { //不是VIP用户
							verifyResult = false;
							verifyText = "你不是VIP用户";
						} else if ("4".equals(failed)) { //支付失败
							verifyResult = false;
							verifyText = "订阅失败";
						}
					}
				} catch (Exception e) {
					// Any exception during the request is reported as a failed subscription.
					e.printStackTrace();
					verifyResult = false;
					verifyText = "订阅失败";
				}
				waittingDialog.dismiss();
				mHandler.sendEmptyMessage(REFRESH_UI);
			}
		}.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause so the analytics agent can track the time spent on this screen.
		MobclickAgent.onResume(this);
		}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		}
}
