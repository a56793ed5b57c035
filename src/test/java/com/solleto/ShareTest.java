/*
 * Tests sharing a downloaded book between devices and the WeChat and APK share paths. The Wi-Fi
 * side is played by hand: SelectShareActivity gets a scan result, the found device is picked, and
 * ShareActivity is told it joined a network whose DHCP gateway is loopback, so the sender connects
 * to this machine. The end-to-end test runs ShareReceiver in a second JVM. The two sides signal
 * through files: the receiver creates result.ready once its share switch is on, and writes
 * result.tmp before renaming it to result. WeChat tests read and set the static lastReq, lastResp
 * and installed fields of WXAPIFactory.
 */
package com.solleto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.solleto.favorite.FavoriteCloudClient;
import com.solleto.passport.EventUtil;
import com.solleto.pojo.Book;
import com.solleto.resource.book.BaseBook;
import com.solleto.transport.ShareService;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTestCase {

	private static Activity selectShare(Book book) {
		// The screen finds the book through its id, passed as "bookid".
		return Robolectric.buildActivity(SelectShareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectShareActivity.class).putExtra("bookid", book.getId()))
				.setup().get();
	}

	/** Plays Wi-Fi: a scan that finds a device accepting shares. */
	private static void scanFinds(Activity select, String ssid) {
		// The list is expected to show the SSID after its SOLLETO_ prefix, so SOLLETO_reader2
		// shows as reader2.
		ScanResult found = new ScanResult();
		found.SSID = ssid;
		WifiManager wifi = (WifiManager) select.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(found));
		select.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();
	}

	/** Picks the device found and plays Wi-Fi joining its network, whose gateway is this machine. */
	private static Activity sendTo(Activity select) {
		((ListView) select.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// Clicking the device starts ShareActivity, which is built from the recorded intent.
		Activity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
		WifiManager wifi = (WifiManager) share.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		// The loopback address in the little-endian byte order DhcpInfo uses, so the share
		// connects to a socket on this machine.
		dhcp.gateway = 0x0100007f;
		shadowOf(wifi).setDhcpInfo(dhcp);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The connected-state broadcast is what makes the share activity start connecting to the
		// gateway.
		share.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		return share;
	}

	@Test
	public void downloadedBookTravelsToAnotherDevicesLibrary() throws Exception {
		File result = new File("target/share-received.txt");
		result.delete();
		new File(result + ".ready").delete();
		// The child JVM uses the same classpath and native library path, with the JVM options
		// these Robolectric runs need. It learns the result path from share.result and runs
		// ShareReceiver through JUnitCore, with its output going to a log file.
		Process receiver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.library.path=target/native",
				"-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED",
				"-Dshare.result=" + result, "org.junit.runner.JUnitCore", ShareReceiver.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("target/share-receiver.log")).start();
		try {
			// The book must be fully downloaded before sending; 4 is the number of chapters on the
			// test site.
			final Book book = BookshelfTest.downloadFromToolbar();
			runServices();
			BookshelfTest.waitOff(() -> BookshelfTest.downloaded(book) == 4);
			// Waits up to 1200 × 100 ms = 120 s for the receiver to turn sharing on before the
			// scan.
			for (int i = 0; i < 1200 && !new File(result + ".ready").exists(); i++)
				Thread.sleep(100);

			Activity select = selectShare(book);
			scanFinds(select, "SOLLETO_reader2");
			assertEquals("reader2", ((ListView) select.findViewById(R.id.list)).getAdapter().getItem(0));
			sendTo(select);
			waitUntil(() -> "发送完毕".equals(ShadowToast.getTextOfLatestToast()));
			// The receiver renames a finished temporary file, so once result exists its two lines
			// are complete. They are the book's name and its downloaded chapter count.
			for (int i = 0; i < 600 && !result.exists(); i++)
				Thread.sleep(100);
			assertEquals(Arrays.asList("测试小说", "4"), Files.readAllLines(result.toPath()));
		} finally {
			// Destroyed in finally, because the receiver otherwise keeps polling for up to 12000 ×
			// 10 ms.
			receiver.destroy();
		}
	}

	@Test
	public void brokenConnectionsAreReported() throws Exception {
		Book book = BookshelfTest.downloadFromToolbar();
		Activity select = selectShare(book);
		// No one listens on the share port, so the connection fails, a failure toast shows and the
		// activity finishes.
		scanFinds(select, "SOLLETO_nobody");
		final Activity share = sendTo(select);
		waitUntil(() -> share.isFinishing());
		assertEquals("连接失败", ShadowToast.getTextOfLatestToast());

		// Resetting lets the second assertion see a fresh toast rather than the first one.
		ShadowToast.reset();
		ServerSocket receiver = new ServerSocket(ShareService.PORT);
		try {
			final Activity dropped = sendTo(select);
			// One main-looper task starts the connection; accept then blocks until the sender
			// connects.
			shadowOf(Looper.getMainLooper()).runOneTask();
			Socket link = receiver.accept();
			BookshelfTest.waitOff(() -> !shadowOf(Looper.getMainLooper()).isIdle());
			// A zero linger makes close send a TCP reset instead of an orderly shutdown, so the
			// sender sees a broken connection.
			link.setSoLinger(true, 0);
			link.close(); // the receiver drops the link before the book goes out
			waitUntil(() -> dropped.isFinishing());
			assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
		} finally {
			receiver.close();
		}
	}

	@Test
	public void wiFiReceivingPageWaitsForASender() throws Exception {
		ActivityController<AcceptShareByWiFiActivity> page = Robolectric.buildActivity(AcceptShareByWiFiActivity.class).setup();
		assertEquals("等待连接...", ((TextView) page.get().findViewById(R.id.message)).getText().toString());
		page.pause().stop().destroy();
	}

	@Test
	public void weChatAndApkShares() throws Exception {
		Book book = BookshelfTest.downloadFromToolbar();
		Activity select = selectShare(book);
		ListView ways = (ListView) select.findViewById(R.id.sharelist);
		ways.performItemClick(null, 0, 0);
		// lastReq holds the last message sent; its file data must be the bytes of the book's page
		// URL.
		WXAppExtendObject sent = (WXAppExtendObject) WXAPIFactory.lastReq.message.mediaObject;
		assertArrayEquals(BaseBook.getPageUrl(book.getUrl()).getBytes(), sent.fileData);
		assertEquals(TestSite.url("/book/1.html"), new String(sent.fileData));
		assertNotNull(WXAPIFactory.lastReq.message.thumbData);
		// With installed false, the same item shows a dialog to get WeChat instead. The flag is
		// set back at once so later shares are unaffected.
		WXAPIFactory.installed = false;
		ways.performItemClick(null, 0, 0);
		WXAPIFactory.installed = true;
		assertEquals("下载微信", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Item 1 starts a chooser wrapping an ACTION_SEND of the app's own APK, given as a file
		// URI of sourceDir.
		ways.performItemClick(null, 1, 0);
		Intent send = shadowOf(select).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/vnd.android.package-archive", send.getType());
		assertEquals("file://" + select.getApplicationInfo().sourceDir,
				send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void weChatAsksForALocalBookOrACloudFavourite() throws Exception {
		Book book = BookshelfTest.downloadFromToolbar();
		// Adds a cloud favourite, which returns 1, then signs out, so the first list offers only
		// the shelf's local book.
		assertEquals(1, FavoriteCloudClient.RequestFullBookFavorite("http://fav.reader.example/FullBookFavorite.php?action=add"
				+ "&name=x&url=http%3A%2F%2Fc.example%2Fcloud.html&bookname=cloud&author=&image=&summary=&updatename=&booktype=1"));
		EventUtil.logout(RuntimeEnvironment.getApplication());
		GetMessageFromWX.Req req = new GetMessageFromWX.Req();
		req.transaction = "ask-1";
		Bundle bundle = new Bundle();
		req.toBundle(bundle);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WxBookListActivity.class).putExtras(bundle);

		Activity list = Robolectric.buildActivity(WxBookListActivity.class, intent).setup().get();
		((ListView) list.findViewById(R.id.booklist)).performItemClick(null, 0, 0);
		// The reply carries the request's transaction, and the activity finishes after answering.
		assertEquals("ask-1", WXAPIFactory.lastResp.transaction);
		assertEquals(book.getUrl(), new String(((WXAppExtendObject) WXAPIFactory.lastResp.message.mediaObject).fileData));
		assertTrue(list.isFinishing());

		final Activity favs = Robolectric.buildActivity(WxBookListActivity.class, intent).setup().get();
		signIn("shelf");
		// After signIn, the favourites list is waited for until it shows or has rows; its row 0
		// answers with the cloud book's URL.
		waitUntil(() -> favs.findViewById(R.id.favlist).isShown() || ((ListView) favs.findViewById(R.id.favlist)).getCount() > 0);
		((ListView) favs.findViewById(R.id.favlist)).performItemClick(null, 0, 0);
		assertEquals("http://c.example/cloud.html", new String(((WXAppExtendObject) WXAPIFactory.lastResp.message.mediaObject).fileData));
	}
}
