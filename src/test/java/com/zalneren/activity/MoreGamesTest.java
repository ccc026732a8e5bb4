/*
 * Checks the companion entry on the welcome screen and in the menu: an installed companion is
 * launched, no network gives a toast, and otherwise a background thread fetches the APK over HTTP
 * and reports its outcome as a toast. A JDK HttpServer is bound to the host, port and path of the
 * lemi_download_url resource, so the app downloads from this machine, and each test supplies the
 * response. The tests wait through waitFor because the download thread posts its result to the
 * main looper.
 */
package com.zalneren.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalneren.game.mame.ddsom.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest extends AppTest
{
	/**
	 * The same location the download thread writes to. It is checked for content after a success
	 * and for absence after a failure or a cancel.
	 */
	private final File apk = new File(Environment.getExternalStorageDirectory(), "LemiGameAssistance.apk");
	private HttpServer server;

	/** Serves the companion APK where the app's download setting points: on this machine. */
	private void serve(HttpHandler handler) throws IOException
	{
		Uri url = Uri.parse(app().getString(R.string.lemi_download_url));
		// A backlog of 0 lets the system pick its default.
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), handler);
		server.start();
	}

	@After
	public void stopServer()
	{
		// Tests that serve nothing leave this null, and so does the failure test once it has
		// stopped the server itself. stop(0) frees the port at once for the next test.
		if (server != null)
			server.stop(0);
	}

	private static WelcomeActivity clickMoreOnWelcome()
	{
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.moreGameBtn).performClick();
		return welcome;
	}

	private static void waitForToast(String text) throws InterruptedException
	{
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anInstalledCompanionIsLaunched()
	{
		installCompanion();
		LemiMenuActivity menu = choose(Robolectric.buildActivity(LemiMenuActivity.class).setup().get(), 0);

		assertEquals(LemiMenuActivity.LEMI_PACKAGE_NAME, nextStarted(menu).getComponent().getPackageName());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void withoutNetworkAToastAndNoDialog()
	{
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		clickMoreOnWelcome();

		assertEquals("网络连接异常，请确认网络状况后再试", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aServedApkIsDownloadedAndItsInstallStarted() throws Exception
	{
		byte[] body = new byte[50000];
		// A nonzero last byte shows that the whole body arrived, not just a file of the right
		// length.
		body[49999] = 7;
		serve(exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		LemiMenuActivity menu = choose(Robolectric.buildActivity(LemiMenuActivity.class).setup().get(), 0);
		waitForToast("下载成功, 开始安装乐米游戏厅");

		assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
		Intent install = nextStarted(menu);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void aFailedDownloadToastsItsReasonAndLeavesNoFile() throws Exception
	{
		serve(exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		WelcomeActivity welcome = clickMoreOnWelcome();
		// A non-200 status becomes the reason "HTTP 404", and the dialog is no longer showing once
		// the download ends.
		waitForToast("下载失败: HTTP 404");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		server.stop(0);
		server = null;
		welcome.findViewById(R.id.moreGameBtn).performClick();
		// Only the start of the message is matched, since the rest of the exception text may vary.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("下载失败: Connection refused"));
		assertFalse(apk.exists());
	}

	@Test
	public void cancellingTheDialogStopsTheDownloadAndRemovesThePart() throws Exception
	{
		CountDownLatch cancelled = new CountDownLatch(1);
		serve(exchange -> {
			// Announces 20000 bytes, sends only 10000, and holds the response open until the test
			// cancels, so the download is mid-way when the dialog is cancelled.
			exchange.sendResponseHeaders(200, 20000);
			exchange.getResponseBody().write(new byte[10000]);
			exchange.getResponseBody().flush();
			try
			{
				cancelled.await();
				exchange.getResponseBody().write(new byte[10000]);
			}
			catch (InterruptedException | IOException e)
			{
				// the download is over either way
			}
			exchange.close();
		});
		clickMoreOnWelcome();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> dialog.getProgress() > 0);
		assertTrue(apk.exists());

		dialog.cancel();
		// Running the main looper delivers the dialog's cancel to the listener that sets the
		// thread's flag, before the server is let go.
		shadowOf(Looper.getMainLooper()).idle();
		cancelled.countDown();
		waitForToast("下载取消");
		assertFalse(apk.exists());
	}
}
