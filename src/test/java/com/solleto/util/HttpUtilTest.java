package com.solleto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solleto.AppTestCase;
import com.solleto.TestSite;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpUtilTest extends AppTestCase {

	@Test
	public void fetchesTextBytesAndLengthWithTheLoginCookie() throws Exception {
		Setting.getInstance(RuntimeEnvironment.getApplication()).saveLoginCookie("passport=abc");
		String url = TestSite.url("/book/1/1.html");
		byte[] file = TestSite.read("/book/1/1.html");

		assertTrue(HttpUtil.getString(url).contains("他望着远方的群山"));
		assertArrayEquals(file, HttpUtil.getData(url));
		assertEquals(file.length, HttpUtil.getLength(url));
		assertEquals("passport=abc", TestSite.lastCookie);
	}

	@Test
	public void cacheFlagServesTheKeptCopy() throws Exception {
		String url = TestSite.url("/cached.html");
		TestSite.put("/cached.html", "<p>first</p>".getBytes());
		assertEquals("<p>first</p>", HttpUtil.getString(url, true));
		TestSite.put("/cached.html", "<p>second</p>".getBytes());
		assertEquals("<p>first</p>", HttpUtil.getString(url, true));
		assertEquals("<p>second</p>", HttpUtil.getString(url));
	}

	@Test
	public void lengthIsZeroWhenNothingCanBeFetched() throws Exception {
		assertEquals(0, HttpUtil.getLength(""));
		assertEquals(0, HttpUtil.getLength(TestSite.url("/missing.html")));
	}
}
