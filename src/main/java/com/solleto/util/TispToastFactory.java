package com.solleto.util;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

/*
 * 创建toast
 */
public class TispToastFactory {
	private static Context context = null;
	private static Toast toast = null;
	private static String text = null;

	/**
	 * Shares one Toast, made with the application context so that no screen is kept alive by it.
	 * The same text returns the existing toast, cancelled first below SDK 14.
	 * New text replaces it. A null text is stored as "" but still passed to makeText.
	 */
	public static Toast getToast(Context context,String text) {
		if(TispToastFactory.toast == null){
			TispToastFactory.context = context.getApplicationContext();
			TispToastFactory.text = (text == null)?"":text;
			TispToastFactory.toast = Toast.makeText(TispToastFactory.context, text, Toast.LENGTH_SHORT);
		}else{
			TispToastFactory.context = context.getApplicationContext();
			if(TispToastFactory.text.equals(text)){
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				TispToastFactory.toast.cancel();
			}else{
				TispToastFactory.text = (text == null)?"":text;
				TispToastFactory.toast = Toast.makeText(TispToastFactory.context, text, Toast.LENGTH_SHORT);
			}
		}
		return TispToastFactory.toast;
	}
}
