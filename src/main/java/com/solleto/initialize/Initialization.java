package com.solleto.initialize;

import android.content.Context;

import com.solleto.R;
import com.solleto.config.SystemConfig;
import com.solleto.util.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * First start of each installed version: unpacks the raw resource "preparation", a zip of the
 * files the app keeps in its folder (the pages' images under solleto/), unless Setting records
 * that this version and this content are already in place.
 */
public class Initialization {
	private Context context;

	public Initialization(Context context) {
		this.context = context;
	}

	public void init() {
		Setting setting = Setting.getInstance(context);
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			InputStream in = context.getResources().openRawResource(R.raw.preparation);
			int size = in.available();
			if (!setting.getInstallFlag(version) || !setting.getInitializeFlag(size)) {
				unzip(in, SystemConfig.getAppDir());
				setting.setInitializeFlag(true, size);
				setting.setInstallFlag(version, true);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void unzip(InputStream in, String dir) throws Exception {
		ZipInputStream zip = new ZipInputStream(in);
		byte[] buffer = new byte[4096];
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			File file = new File(dir, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			for (int len; (len = zip.read(buffer)) > 0;)
				out.write(buffer, 0, len);
			out.close();
		}
	}
}
