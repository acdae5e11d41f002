/*
 * Checks a remote JSON descriptor for a newer app version and, when the user agrees, downloads and
 * installs the new package. checkNewApk stores the context and the toast flag in static fields and
 * posts a request whose reply goes to a VersionCheckHandler. That handler compares versions with
 * needUpdate and shows a dialog whose confirm button calls showLoadlayout and then starts a
 * DownloadTask. showLoadlayout must run before the task, because the task uses the static progress
 * views, the dialog and the isupdateing flag that it sets.
 */
package com.zalrinor.android.powerinsight.device.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.network.NetWorkUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class AppUpgradeUtil {
	/**
	 * Shared with VersionCheckHandler, UpdateConfirmListener and DownloadTask; it is cast to
	 * Activity when the download finishes, so the install path needs an Activity here.
	 */
	static Context context;
	/**
	 * When true, VersionCheckHandler shows a toast if no newer version exists; when false, that
	 * case shows nothing.
	 */
	static boolean type = false;

	public static void checkNewApk(Context cntx, boolean tpe) {
		context = cntx;
		type = tpe;
		// The reply is routed to updateHandler, which recognises it by the hash code of this same
		// string, so the two strings must stay identical.
		NetWorkUtil.getInstance().requestString(context, 
				"http://upgrade-server.example/upgrade/app.json", 
				false, "", updateHandler);
	}

	// 版本检测handler
	@SuppressLint("HandlerLeak")
	private static Handler updateHandler = new VersionCheckHandler();

	// -------------------------------------APK下载更新------------------------------------------------------

	private static ProgressBar progressBar;
	private static TextView teView;

	private static AlertDialog.Builder mbuilder;
	private static AlertDialog alertDialog;
	/**
	 * Set true when the progress dialog opens and false by its cancel button; the download loop
	 * stops reading once it turns false.
	 */
	private static boolean isupdateing = false;

	static void showLoadlayout() {
		mbuilder = new AlertDialog.Builder(context);
		mbuilder.setTitle(context.getResources().getString(R.string.soft_updating));
		mbuilder.setIcon(android.R.drawable.ic_dialog_info);
		mbuilder.setCancelable(false);

		LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_loadapk, null);
		progressBar = (ProgressBar) linearLayout.findViewById(R.id.down_pb);
		progressBar.setProgress(0);

		teView = (TextView) linearLayout.findViewById(R.id.tv2);

		mbuilder.setView(linearLayout);

		mbuilder.setPositiveButton(context.getResources().getString(R.string.soft_update_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				isupdateing = false;
				alertDialog.dismiss();
			}
		});

		alertDialog = mbuilder.create();
		// Set before the task starts, since doInBackground tests it on every read.
		isupdateing = true;
		alertDialog.show();
	}

	/**
	 * 下载异步线程
	 * 
	 */
	static class DownloadTask extends AsyncTask<String, Integer, File> {

		@Override
		protected File doInBackground(String... params) {
			/**
			 * 定义存储路径
			 */
			String APK_PATH = Environment.getExternalStorageDirectory() + "/PowerInsight/";
			File file = new File(APK_PATH);

			if (!file.exists()) {

				file.mkdirs();

			}

			// params[0] is the download URL and params[1] the file's base name; an existing file
			// of that name is overwritten by the FileOutputStream below.
			File apkfile = new File(file, params[1] + ".apk");

			if (!apkfile.exists()) {

				try {

					apkfile.createNewFile();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			InputStream input = null;
			OutputStream output = null;
			try {

				URL murl = new URL(params[0]);

				// 下载文件,并保存到指定的文件
				URLConnection conexion = murl.openConnection();
				// Kept as a float so total / lenghtOfFile is a fractional division: 512 of 2048
				// bytes gives 0.25, times 100 gives 25. An unknown length (-1) skips progress
				// reporting.
				float lenghtOfFile = conexion.getContentLength();

				input = new BufferedInputStream(murl.openStream());
				output = new FileOutputStream(apkfile);

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				// Stops early once the cancel button clears isupdateing.
				while ((count = input.read(data)) != -1 && isupdateing) {
					total += count;
					output.write(data, 0, count);

					if (lenghtOfFile > 0) {
						publishProgress((int) (total / lenghtOfFile*100));
					}
				}
				output.flush();
				output.close();
				input.close();

			} catch (Exception e) {
				e.printStackTrace();
				// A null result makes onPostExecute show the failure toast.
				apkfile = null;
			} finally {
				closeQuietly(output);
				closeQuietly(input);
			}
			return apkfile;
		}

		@Override
		protected void onPostExecute(File file) {
			// Dismissed first so the progress dialog closes whether the download succeeded or not.
			alertDialog.dismiss();

			/**
			 * 在下载完成之后，如果用户并未对更新进行处理，则默认安装
			 */
			if (context == null || !((Activity) context).isFinishing() && isupdateing) {
				// The installer is opened only for a regular file whose package name and
				// signatures match the installed app; a failed download or a mismatched file ends
				// in the failure toast.
				if (file != null && file.exists() && file.isFile() && isSignedAsInstalledApp(file)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					((Activity) context).startActivity(intent);
					((Activity) context).finish();
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.soft_update_fail),
							Toast.LENGTH_SHORT).show();
				}
			}

			super.onPostExecute(file);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread with the percentage published from doInBackground.
			progressBar.setProgress(values[0]);

			teView.setText(values[0] + "%");
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Lets the finally block close streams that the try block already closed, or never opened,
	 * without throwing.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only if the archive parses, declares this app's package name, carries at least
	 * one signature, and its signature array equals the installed package's array element by
	 * element; any exception yields false.
	 */
	private static boolean isSignedAsInstalledApp(File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 开始下载
	 * 
	 * @param url
	 *            String
	 */

	public void downloadAPK(String url) {
		showLoadlayout();

		AppUpgradeUtil.DownloadTask task = new AppUpgradeUtil.DownloadTask();
		// The second argument becomes the file name, giving PowerInsight.apk.
		task.execute(url, "PowerInsight");
	}

	// -------------版本比较------------
	/***
	 * @param code
	 *            前一个版本
	 * @param Infocode
	 *            后一个版本
	 */

	public static boolean needUpdate(String[] code, String[] Infocode) {
		// Compares up to three dot-separated parts numerically, major part first. For example,
		// current 1.2.3 against 1.3.0 returns true at the second part, while 1.2.3 against 1.2.3
		// returns false. A non-numeric part throws NumberFormatException, and a missing part that
		// is reached throws ArrayIndexOutOfBoundsException.
		boolean update = false;
		// 先比较大版本号
		if (Integer.valueOf(code[0]) < Integer.valueOf(Infocode[0])) {
			update = true;
			// 大版本号相同比较小版本号
		} else if (Integer.valueOf(code[0]).equals(Integer.valueOf(Infocode[0]))
				&& Integer.valueOf(code[1]) < Integer.valueOf(Infocode[1])) {
			update = true;
			// 小版本号相同编译号
		} else if (Integer.valueOf(code[0]).equals(Integer.valueOf(Infocode[0]))
				&& Integer.valueOf(code[1]).equals(Integer.valueOf(Infocode[1]))
				&& Integer.valueOf(code[2]) < Integer.valueOf(Infocode[2])) {
			update = true;
		}
		return update;
	}

}
