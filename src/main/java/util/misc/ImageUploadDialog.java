/*
 * Uploads a bitmap behind a blocking progress dialog. On success, it writes JPEG copies at the
 * widths for the image type into the image file cache before telling the caller. onUsePicture
 * shows the dialog and posts the request; the response callback starts a thread for the file
 * writes, which reports back through a Handler that closes the dialog and calls the listener.
 * mAlert and mIsUploading are shared static state, so only one upload is tracked at a time. cancel
 * clears the flag, which turns the later callback into onImageUploadCancel.
 * uploadImageInBackground posts without a dialog or listener and only prints the response.
 */
package util.misc;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import me.app.MyApplication;
import me.data.Common;
import me.jiji.view.LoadingDialog;

import util.network.APIManager;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class ImageUploadDialog {

	private static LoadingDialog mAlert = null;
	/**
	 * True from the start of onUsePicture until the final message is handled or the upload is
	 * cancelled; the handler reads it to choose between the success and cancel callbacks.
	 */
	private static boolean mIsUploading = false;

	public static interface UploadImageListener {
		void onImageUploaded(Object image);

		void onImageUploadCancel();
	}

	@SuppressWarnings("deprecation")
	public static int onUsePicture(Context context, final Bitmap bitmap, final int imageType,
			final UploadImageListener listener) {
		// Returns -1 without showing a dialog when there is nothing to upload or nobody to tell.
		if (bitmap == null || listener == null) {
			return -1;
		}
		mIsUploading = true;
		// This listener clears the flag whenever the dialog is cancelled, including through
		// cancel() below.
		mAlert = LoadingDialog.createLoadingDialog(context, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mIsUploading = false;
			}
		});
		mAlert.setLoadingText("正在上传照片...");
		mAlert.setCancelable(false);
		mAlert.show();

		final Hashtable<String, Object> post_body = new Hashtable<String, Object>();
		post_body.put("ufile", bitmap);
		post_body.put("type", "" + imageType);

		// The return value is whatever InvokePostApi returns; cancel takes a task id and passes it
		// to APIManager.CancelSpecific.
		int result = Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi("/image/upload.json?&auth_token=",
				post_body, new HttpManagerListener() {

			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

			}

			@Override
			public void httpFinished(final HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {

				// Only a code of 1 counts as success; a missing code reads as -100 and takes the
				// error branch.
				if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {

					final Object data = JsonUtils.getObject(httpResult.mJson, "result");

					final String url = JsonUtils.getString(data, "url", null);

					// Created inside httpFinished, so its messages are handled on the thread that
					// delivers this callback, not on the worker thread below.
					final Handler handler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);

							// cancel() may already have closed and dropped the dialog.
							if (mAlert != null)
								mAlert.cancel();

							if (msg.what == 1) {
								String fine_url = DiscreteManagerUtils.generateImageUrl(url, msg.arg1);
								ImageDownloadManager.CacheImageInMemory(fine_url, (Bitmap) msg.obj);
							} else if (msg.what == 2) {
								if (mIsUploading) {
									listener.onImageUploaded(data);
								} else {
									listener.onImageUploadCancel();
								}
								mIsUploading = false;
							}

						}

					};
					Runnable r = new Runnable() {

						@SuppressWarnings("deprecation")
						@Override
						public void run() {
							try {
								int exist_widths[] = DiscreteManagerUtils.GetWidthForImageType(imageType);
								int picture_width = bitmap.getWidth();
								int picture_height = bitmap.getHeight();
								for (int i = 0; i < exist_widths.length; i++) {
									String fine_url = DiscreteManagerUtils.generateImageUrl(url, exist_widths[i]);

									String fileKey = ImageDownloadManager.GetKeyForURL(fine_url);

									// A width below the bitmap's gets a scaled copy that keeps the
									// aspect ratio: a 1000x800 bitmap at width 200 gives a height
									// of 200*800/1000 = 160. The first width that is not smaller
									// stores the unscaled bitmap and breaks, so larger widths get
									// no file.
									if (exist_widths[i] < picture_width) {
										int target_width = exist_widths[i];
										int taregetHeight = (int) (((float) target_width) * picture_height / picture_width);

										Bitmap bmp = Bitmap.createScaledBitmap(bitmap, target_width, taregetHeight,
												false);

										ByteArrayOutputStream temp = new ByteArrayOutputStream();
										bmp.compress(Bitmap.CompressFormat.JPEG, 75, temp);
										byte[] b = temp.toByteArray();
										temp.close();
										MyApplication.mFileManager.GetImageFileUtil().WriteToFile(fileKey, b);
										bmp.recycle();
									} else {
										ByteArrayOutputStream bos = new ByteArrayOutputStream();
										bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
										byte[] displayBitmmapBytes = bos.toByteArray();
										bos.close();
										MyApplication.mFileManager.GetImageFileUtil().WriteToFile(fileKey,
												displayBitmmapBytes);
										break;
									}

								}

							} catch (Exception e) {
								e.printStackTrace();
							} finally {

								// The source bitmap is recycled whether or not writing failed, so
								// callers must not use it after passing it here.
								if (bitmap != null && !bitmap.isRecycled()) {
									bitmap.recycle();
								}

							}

							// Sent after the file writes even if they threw an exception, so the
							// dialog closes and the listener hears back.
							Message msg = handler.obtainMessage();
							msg.what = 2;
							handler.sendMessage(msg);

							post_body.clear();

						}

					};
					new Thread(r).start();

				} else {
					mAlert.cancel();
					CustomToast.showToast(JsonUtils.GetError(httpResult.mJson, state), false, false);
				}
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

			}
		}, null, 0);

		return result;
	}

	public static void cancel(int mTaskId) {

		// Does nothing unless an upload is tracked. Afterwards mAlert is null, which the handler's
		// check guards against.
		if (mIsUploading) {
			mIsUploading = false;
			mAlert.cancel();
			mAlert = null;
			APIManager.CancelSpecific(mTaskId);
		}
	}

	@SuppressWarnings("deprecation")
	public static void uploadImageInBackground(final Bitmap image, final String logoId) {

		Hashtable<String, Object> post_body = new Hashtable<String, Object>();
		post_body.put("ufile", image);
		// The type is fixed at 0 and the logo id travels with the image; no dialog, flag or
		// listener is involved.
		post_body.put("type", String.valueOf(0));
		post_body.put("logo", logoId);

		Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi("/image/uploadFullAvatar.json?&auth_token=",
				post_body, new HttpManagerListener() {

			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

			}

			@Override
			public void httpFinished(final HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit,
					int state) {
				System.out.println("upload Full " + httpResult.mJson);
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

			}

		}, null, 0);

	}

}
