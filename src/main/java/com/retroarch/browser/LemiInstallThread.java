/*
 * Downloads the APK named by the lemi_download_url string resource into the external storage root,
 * on its own thread, and moves the given ProgressDialog's bar as bytes arrive. Cancelling the
 * dialog sets a flag that the read loop checks before each read, so the download stops at the next
 * buffer. When run ends, it deletes the file on cancel or failure. It then posts exactly one of
 * LemiMenuActivity's download messages to the handler, and a failure carries the exception message
 * under the "reason" key.
 */
package com.retroarch.browser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.zalneren.activity.LemiMenuActivity;
import com.zalneren.game.mame.ddsom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载乐米游戏厅到外部存储的 LemiGameAssistance.apk，下载进度显示在对话框中，
 * 结束时向 handler 发送成功、失败（附 reason）或取消的消息
 */
public class LemiInstallThread extends Thread
{
	private final Handler handler;
	private final ProgressDialog dialog;
	private final String downloadUrl;
	/**
	 * The dialog's cancel listener writes this on the UI thread while this thread reads it, and
	 * volatile makes the write visible to the read loop without a lock.
	 */
	private volatile boolean canceled = false;

	public LemiInstallThread(Handler handler, ProgressDialog dialog)
	{
		this.handler = handler;
		this.dialog = dialog;
		this.downloadUrl = dialog.getContext().getString(R.string.lemi_download_url);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface d)
			{
				canceled = true;
			}
		});
	}

	@Override
	public void run()
	{
		File apk = new File(Environment.getExternalStorageDirectory(), "LemiGameAssistance.apk");
		String reason = null;
		try
		{
			download(apk);
		}
		catch (IOException e)
		{
			reason = e.getMessage();
		}

		// Cancel is checked before the error, so a cancelled download that also ended in an
		// IOException reports canceled, not failed.
		if (canceled)
		{
			apk.delete();
			handler.sendEmptyMessage(LemiMenuActivity.MESSAGE_LEMI_DOWNLOAD_CANCELED);
		}
		else if (reason != null)
		{
			apk.delete();
			Message msg = handler.obtainMessage(LemiMenuActivity.MESSAGE_LEMI_DOWNLOAD_FAILED);
			Bundle data = new Bundle();
			data.putString("reason", reason);
			msg.setData(data);
			msg.sendToTarget();
		}
		else
		{
			handler.sendEmptyMessage(LemiMenuActivity.MESSAGE_LEMI_DOWNLOAD_SUCCESS);
		}
	}

	private void download(File apk) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		try
		{
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status);

			dialog.setMax(conn.getContentLength());
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk))
			{
				byte[] buffer = new byte[8192];
				int done = 0;
				// The flag is tested before each read, so after a cancel at most the buffer
				// already read is written before the loop ends.
				for (int n; !canceled && (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
					done += n;
					dialog.setProgress(done);
				}
			}
		}
		finally
		{
			conn.disconnect();
		}
	}
}
