/*
 * Static string helpers: a hex-to-bytes converter, HTML-to-text cleanup with percent-unescaping,
 * and an MD5 hex digest.
 */
package com.solleto.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Converts the last 8 hex digits of the string, left-padded with '0',
	 * into 4 bytes.
	 */

	public static byte[] hexStringToBytes(String hexString) {

		if (hexString == null || hexString.equals("")) {

			return null;

		}

		// charToByte knows only upper-case digits, so case is folded first.
		hexString = hexString.toUpperCase();

		char[] chars = new char[8];

		// Right-aligns the input in eight characters: "1aF" becomes "000001AF" and yields the
		// bytes 00 00 01 AF.
		for (int i = 7, j = hexString.length() - 1; i >= 0; i--, j--) {

			if (j >= 0) {

				chars[i] = hexString.charAt(j);

			} else {

				chars[i] = '0';

			}

		}

		byte[] d = new byte[4];

		for (int i = 0; i < 4; i++) {

			int pos = i * 2;

			int s = charToByte(chars[pos]) << 4 | charToByte(chars[pos + 1]);
			d[i] = (byte) s;

		}

		return d;

	}

	/**
	 * unescapeHtml runs first. Then &nbsp; and tabs become spaces, br and p tags become CRLF, and
	 * only then are all other tags removed, since the last pattern would otherwise swallow them.
	 * For example, "a<br/>b<p class=x>c" gives "a\r\nb\r\nc".
	 */
	public static String replaceHtml(String text) {
		text = unescapeHtml(text);
		Pattern breakTag = Pattern.compile("<br {0,}/?>", Pattern.CASE_INSENSITIVE);
		Pattern ptag = Pattern.compile("</?p[^>]*?>", Pattern.CASE_INSENSITIVE);
		Pattern tag = Pattern.compile("<[^>]*>", Pattern.CASE_INSENSITIVE);
		String result = text.replace("&nbsp;", " ").replace("\t", " ");
		result = breakTag.matcher(result).replaceAll("\r\n");
		result = ptag.matcher(result).replaceAll("\r\n");
		result = tag.matcher(result).replaceAll("");
		return result;
	}

	/**
	 * Decodes %uXXXX escapes in a first pass and %XX escapes in a second, so "%u0041%42" becomes
	 * "AB". Each decoded code is replaced everywhere at once; codes that fail to parse are printed
	 * and left as they are.
	 */
	public static String unescapeHtml(String source) {
		// 先替换unicode
		int start = -1;
		while ((start = source.indexOf("%u", start + 1)) >= 0) {
			try {
				String hex = source.substring(start + 2, start + 6);
				char data = (char) Integer.parseInt(hex, 16);
				source = source.replace("%u" + hex, new String(new char[] { data }));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		start = -1;
		while ((start = source.indexOf("%", start + 1)) >= 0) {
			try {
				String hex = source.substring(start + 1, start + 3);
				char data = (char) Integer.parseInt(hex, 16);
				source = source.replace("%" + hex, new String(new char[] { data }));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return source;
	}

	private static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	public static String getMD5Str(String str) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		// Formats each byte as two lower-case hex digits, padding single digits with "0", which
		// gives 32 characters.
		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			} else {
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
		}
		return md5StrBuff.toString();
	}
}
