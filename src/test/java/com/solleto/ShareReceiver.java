package com.solleto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solleto.operaction.BookOperation;
import com.solleto.pojo.Book;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The receiving device of ShareTest, which runs it in a second process; not one of the tests.
 * Its shelf's share switch on, it takes a share and writes what arrived in its library to the file
 * the system property share.result names.
 */
public class ShareReceiver extends AppTestCase {

	@Test
	public void receive() throws Exception {
		BookListActivity shelf = show(Robolectric.buildActivity(BookListActivity.class)).get();
		shelf.findViewById(R.id.btnshare).performClick();
		File result = new File(System.getProperty("share.result"));
		new File(result + ".ready").createNewFile();
		Intent accept = null;
		for (int i = 0; i < 12000 && accept == null; i++) {
			ShadowLooper.idleMainLooper();
			accept = shadowOf(shelf).getNextStartedActivity();
			Thread.sleep(10);
		}
		final Activity screen = Robolectric.buildActivity(AcceptShareActivity.class, accept).setup().get();
		waitUntil(() -> screen.isFinishing());
		Book book = new BookOperation(shelf).queryAllBook().get(0);
		File written = new File(result + ".tmp");
		FileWriter out = new FileWriter(written);
		out.write(book.getName() + "\n" + BookshelfTest.downloaded(book) + "\n");
		out.close();
		written.renameTo(result);
	}
}
