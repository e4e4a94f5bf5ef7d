/*
 * Builds WeChat share requests for web pages or plain text, sends them through one shared IWXAPI
 * handle, and reports the outcome of page shares back to a server. registerApp must run before any
 * share method, since each of them, like isWXInstalled, reads the static handle it creates. A page
 * share whose thumbnail is not in the image cache goes through WXDownLoadImageTask, which
 * downloads the image behind a loading dialog and then sends. Shares sent through sendToWX,
 * directly or after that download, are pushed onto a static cache, and shareFinish later pops the
 * newest entry, adds the result code and fires a GET request to its stored requestUrl.
 */
package util.fs;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.net.URLEncoder;
import java.util.ArrayList;

import me.data.Common;
import me.jiji.view.LoadingDialog;

import util.misc.CustomToast;
import util.misc.DiscreteListener;
import util.misc.DiscreteManager;
import util.misc.DiscreteManagerUtils;

public class WXUtils {
	/**
	 * The same id is used both to create the API object and to register it with the client.
	 */
	private static final String APP_ID="YOUR_WX_APP_ID";
	/**
	 * Null until registerApp runs; every share method and isWXInstalled dereference it without a
	 * check.
	 */
	private static IWXAPI mAPI;
	
	/**
	 * Later calls reuse the object created by the first call, even if a different context is
	 * passed, and only repeat the registration.
	 */
	public static void registerApp(Context context)
	{
		if(mAPI==null)
		{
			mAPI = WXAPIFactory.createWXAPI(context, APP_ID, true);
		}
		mAPI.registerApp(APP_ID);
	}
	
	public static IWXAPI getWXApi()
	{
		return mAPI;
	}
	
	/**
	 * Sends a web-page share with a caller-supplied thumbnail; unlike sendToWX, nothing is added
	 * to the cache, so shareFinish gets no record of it.
	 */
	public static void shareToWX(String targetUrl,String title,String article,boolean isSession,Bitmap img)
	{
		WXWebpageObject webobj = new WXWebpageObject();
		webobj.webpageUrl = targetUrl;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webobj;
		msg.title = title;
		msg.description = article;
		msg.setThumbImage(img);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id of the request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		
		if(isSession)
			req.scene = SendMessageToWX.Req.WXSceneSession;
		else
		{
			// Timeline sharing is refused for clients whose reported API level is below this
			// value. A toast is shown and nothing is sent.
			if(mAPI.getWXAppSupportAPI()<0x21020001)
			{
				CustomToast.showToast("\u4f60\u7684\u5fae\u4fe1\u7248\u672c\u4e0d\u652f\u6301\u5206\u4eab\u5230\u670b\u53cb\u5708\uff0c\u8bf7\u5347\u7ea7\u5fae\u4fe1\u5ba2\u6237\u7aef", false, false);
				return;
			}
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		
		mAPI.sendReq(req);
	}
	
	
	/**
	 * Shares plain text, using the same string as the text object and the message description.
	 * Like the page overload, it is not cached.
	 */
	public static void shareToWX(String article,boolean isSession)
	{
		WXTextObject obj = new WXTextObject();
		obj.text = article;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = obj;
		msg.description = article;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		
		if(isSession)
			req.scene = SendMessageToWX.Req.WXSceneSession;
		else
		{
			// Same client-level check as the page share: a timeline share stops here with a toast.
			if(mAPI.getWXAppSupportAPI()<0x21020001)
			{
				CustomToast.showToast("你的微信版本不支持分享到朋友圈，请升级微信客户端", false, false);
				return;
			}
			
			
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		
		mAPI.sendReq(req);
	}
	
	/**
	 * Record of one share; the code here fills only url, article and isSession.
	 */
	public static class WXShareItem
	{
		String url;
		long medal_id = -1;
		String article;
		boolean isSession;
		long commodityId;
	}
	
	/**
	 * Adds the item id and the report URL. shareFinish casts every cache entry to this type, so
	 * only this subclass may be added to the cache.
	 */
	public static class WXShareFinalItem extends WXShareItem
	{
		String id;
		String requestUrl;
	}
	
	/**
	 * Stack of sent shares: appended after each cached send and popped from the end by
	 * shareFinish. It starts as null and is reset to null when emptied, rather than kept as an
	 * empty list.
	 */
	static ArrayList<WXShareItem> cache = null;
	/**
	 * Builds a page share whose thumbnail comes from the image cache, trying two lookups for
	 * imageUrl that differ only in their last argument. If both miss, everything is handed to
	 * WXDownLoadImageTask and this method returns without sending; a null imageUrl sends with no
	 * thumbnail.
	 */
	public static void sendToWX(final String requestUrl,String targetUrl,String title,String article,String imageUrl,String id,boolean isSession,final Context context)
	{
		WXWebpageObject webobj = new WXWebpageObject();
		webobj.webpageUrl = targetUrl;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webobj;
		msg.title = title;
		msg.description = article;
		
		Bitmap bitmap = null;
		if(imageUrl!=null)
		{
			bitmap= DiscreteManagerUtils.GetAnyMatchedImageFormCache(imageUrl, 200, 1);
			if(bitmap==null)
				bitmap= DiscreteManagerUtils.GetAnyMatchedImageFormCache(imageUrl, 200, 2);
			
			if(bitmap==null)
			{
				//not cached: download the image first, then share
				WXDownLoadImageTask task = new WXDownLoadImageTask();
				task.sendToWx(context, requestUrl, title, targetUrl, article, id, isSession, imageUrl);
				return;
			}
			else//make it shrink
				bitmap = DiscreteManagerUtils.compressImage(bitmap).get();
		}
		
		msg.setThumbImage(bitmap);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		
		if(isSession)
			req.scene = SendMessageToWX.Req.WXSceneSession;
		else
		{
			// A refused timeline share returns before the cache push, so shareFinish never sees
			// it.
			if(mAPI.getWXAppSupportAPI()<0x21020001)
			{
				CustomToast.showToast("你的微信版本不支持分享到朋友圈，请升级微信客户端", false, false);
				return;
			}
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		
		mAPI.sendReq(req);
		
		
		//add to cache
		WXShareFinalItem item = new WXShareFinalItem();
		item.url = targetUrl;
		item.article = article;
		item.isSession = isSession;
		item.id = id;
		item.requestUrl = requestUrl;
		
		if(cache==null)
			cache = new ArrayList<WXShareItem>();
		
		cache.add(item);
	}
	
	/**
	 * Downloads a thumbnail and then sends the share. One instance serves one share, because it
	 * holds that share's fields and its download handle.
	 */
	public static class WXDownLoadImageTask implements DiscreteListener
	{
		private boolean isSession;
		private String requestUrl;
		private String title;
		private String source;
		private String article;
		private String idStr;
		
		/**
		 * Handle of the pending download. DiscreteFinished shares only when a result carries this
		 * handle, and the timeout resets it to 0 so that a later result with the old handle no
		 * longer matches.
		 */
		int handle;
		/**
		 * Start of the wait, compared against the 5000 ms limit on each progress callback.
		 */
		long timestamp;
		LoadingDialog loading;
		
		/**
		 * Stores the share fields first, because the callback path needs them. DownloadURL either
		 * returns the bitmap at once, and the share is sent immediately, or returns null and
		 * leaves the pending handle in handles[0]. Only in that case is the loading dialog shown
		 * and the timer started.
		 */
		public void sendToWx(final Context context,final String _requestUrl,final String _title,
				final String _source,final String _article,final String _idStr,final boolean _isSession,final String imageUrl)
		{
			requestUrl = _requestUrl;
			title = _title;
			source = _source;
			article = _article;
			idStr = _idStr;
			isSession = _isSession;
			
			int[] handles = new int[1];
			Bitmap bitmap = DiscreteManagerUtils.DownloadURL(imageUrl, 100, 100, 0, this, null, handles);
			if(bitmap!=null)
			{
				shareToWx(bitmap);
			}
			else
			{
				handle = handles[0];
				loading = LoadingDialog.createWhiteLoadingDialog(context);
				loading.setLoadingText("正在加载...");
				loading.show();
				
				timestamp = System.currentTimeMillis();
			}
			
		}

		/**
		 * Closes the dialog on any finished download, but shares only when the handle matches the
		 * one this task is waiting for.
		 */
		@Override
		public void DiscreteFinished(DiscreteManager queue,Object data,
				int hDownload,Object param, int state) {
			loading.cancel();
			
			if(handle==hDownload)
				shareToWx((Bitmap)data);
		}

		@Override
		public void queue_upload_progress(DiscreteManager queue, int hDownload,
				Object param, int current_pos, int total_size) {
			
		}

		@Override
		public void queue_download_progress(DiscreteManager queue,
				int hDownload, Object param, int current_pos, int total_size) {
			// give up after 5 seconds
			if(System.currentTimeMillis()-timestamp>5000)
			{
				loading.cancel();
				DiscreteManagerUtils.Cancel(handle);
				handle = 0;
			}
		}
		
		/**
		 * Sends the stored page share with the downloaded bitmap as thumbnail and pushes the same
		 * record sendToWX would, so shareFinish reports both paths alike.
		 */
		public void shareToWx(Bitmap bitmap)
		{
			WXWebpageObject webobj = new WXWebpageObject();
			webobj.webpageUrl = source;
			
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webobj;
			msg.title = title;
			msg.description = article;
			msg.setThumbImage(bitmap);
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			
			if(isSession)
				req.scene = SendMessageToWX.Req.WXSceneSession;
			else
			{
				if(mAPI.getWXAppSupportAPI()<0x21020001)
				{
					CustomToast.showToast("你的微信版本不支持分享到朋友圈，请升级微信客户端", false, false);
					return;
				}
				
				
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			
			mAPI.sendReq(req);
			
			//add to cache
			WXShareFinalItem item = new WXShareFinalItem();
			item.url = source;
			item.article = article;
			item.isSession = isSession;
			item.id = idStr;
			item.requestUrl = requestUrl;
			
			if(cache==null)
				cache = new ArrayList<WXShareItem>();
			
			cache.add(item);
		}
		
		
	}
	
	/**
	 * Needs registerApp first, since it reads the shared handle.
	 */
	public static boolean isWXInstalled()
	{
		return mAPI.isWXAppInstalled();
	}

	/**
	 * Reports the result of the most recent cached share. Code 0 maps to status 1, -2 to status 2
	 * and any other value to status 3; for example, code -4 gives status=3.
	 */
	public static void shareFinish(int code)
	{
		
		
		if(cache!=null)
		{
			
			// Takes the newest entry, so when several shares are pending the result is matched to
			// the last one sent.
			WXShareFinalItem item = (WXShareFinalItem) cache.get(cache.size()-1);
			
			System.out.println("@@@ WX commo finish");
			
			if(item!=null)
			{
				
				StringBuilder sb = new StringBuilder();
				// requestUrl must already carry a query string, since every field is appended with
				// "&". For example, "x?a=1" with id "7", a session share and code 0 gives
				// "x?a=1&id=7&is_session=1&source=...&article=...&status=1". The source and the
				// article are URL-encoded.
				sb.append(item.requestUrl);
				sb.append("&id="+item.id);
				sb.append("&is_session="+(item.isSession?1:0));
				sb.append("&source="+URLEncoder.encode(item.url));
				sb.append("&article="+URLEncoder.encode(item.article));
				if(code==0)//success
					sb.append("&status=1");
				else if(code==-2)
					sb.append("&status=2");
				else
					sb.append("&status=3");
				
	
				// The report is sent only when requestUrl is non-empty, but the entry is popped
				// either way.
				if(!TextUtils.isEmpty(item.requestUrl))
					Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(sb.toString(), null, null,0);
				
				System.out.println("@@@ WX commo finish succ"+sb.toString());
			}
			if(item!=null)
				cache.remove(item);
			
			// Resetting to null keeps the null check above as the only emptiness test, so an empty
			// list is never indexed at -1.
			if(cache.size()==0)
				cache=null;
		}
	}
}
