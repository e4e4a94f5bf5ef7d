/*
 * Exercises the share sheet end to end. A logged-in person creates content on the stub server, a
 * screen opens the ShareDialog and a target button is tapped. The outcome is read from
 * WXAPIFactory.mLastReq, from the next started activity, or from the shares the stub server
 * records. The texts come from SloganUtils, which downloads them at start, so tests wait for them
 * before sharing. share and item are the two ways a tap reaches a sheet row. waitForShare polls
 * the server because reports arrive asynchronously.
 */
package me.jiji.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import me.app.MyApplication;
import me.data.Common;
import me.jiji.JijiDetailActivity;
import me.jiji.JijiRecommendActivity;
import me.jiji.JobTest;
import me.jiji.MainActivity;
import me.jiji.R;
import me.jiji.SettingActivity;
import server.StubServer;
import util.misc.JsonUtils;
import util.misc.SloganUtils;

public class ShareTest extends JobTest
{
	/**
	 * The thread detail's share sheet sends the thread to a WeChat chat with the downloaded
	 * texts and reports a QQ share; settings' sheet sends the app to moments and reports a Weibo share.
	 */
	@Test
	public void sharesThreadAndApp() throws Exception
	{
		// logIn's result is used two ways: index 0 is passed to call as the caller, and index 1 is
		// matched against the reporting person's id in waitForShare.
		String[] me = logIn();
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// The thread is created straight through the server API, so only its id and its poi are
		// taken from the reply.
		JSONObject t = call( me[0], "/thread/create.json?lat=39.999&lng=116.326&content=" + URLEncoder.encode( "分享这条E", "UTF-8" ) )
				.getJSONObject( "result" ).getJSONObject( "thread" );
		int id = t.getInt( "id" );
		// Without this wait the sheet could fall back to its built-in texts, and the title and
		// description below would not match.
		waitFor( "the share texts", () -> !SloganUtils.get( "weixin_chat", "thread", SloganUtils.TYPE_CONTENT ).isEmpty() );
		JijiDetailActivity.launch( main, id, t.getJSONObject( "poi" ).toString() );
		next( main, JijiDetailActivity.class );
		// MainActivity.mapHeader is static and filled once the thread loads. Checking its content
		// ensures that the share button below acts on this thread.
		waitFor( "the thread", () -> text( MainActivity.mapHeader, R.id.tv_content ).equals( "分享这条E" ) );

		// The WeChat target sends to a chat, so the scene must be WXSceneSession.
		share( () -> MainActivity.mapHeader.findViewById( R.id.btn_call_friend ).performClick(), R.id.btn_share_weixin );
		SendMessageToWX.Req req = WXAPIFactory.mLastReq;
		assertEquals( SendMessageToWX.Req.WXSceneSession, req.scene );
		assertEquals( "#附近2500米的匿名爆料#", req.message.title );
		assertEquals( "分享这条E", req.message.description );
		// The url carries the thread id and an f parameter that names where it was shared.
		assertEquals( "http://app.example/thread/" + id + "?f=thread_weixin_chat", ( (WXWebpageObject) req.message.mediaObject ).webpageUrl );
		share( () -> MainActivity.mapHeader.findViewById( R.id.btn_call_friend ).performClick(), R.id.btn_share_qq );
		// The QQ target is checked through the share report the server stores, with the object id
		// set to the thread's id.
		waitForShare( me[1], "thread", "qq_chat", id );

		SettingActivity.launch( main );
		Activity settings = next( main, SettingActivity.class );
		// This shares the app rather than a thread. The moments target sets WXSceneTimeline and
		// the f value app_weixin_moment.
		share( () -> settings.findViewById( R.id.tv_share ).performClick(), R.id.btn_share_pyq );
		req = WXAPIFactory.mLastReq;
		assertEquals( SendMessageToWX.Req.WXSceneTimeline, req.scene );
		assertEquals( "叽叽-附近2500米的匿名爆料", req.message.title );
		assertEquals( "http://app.example/download?f=app_weixin_moment", ( (WXWebpageObject) req.message.mediaObject ).webpageUrl );
		share( () -> settings.findViewById( R.id.tv_share ).performClick(), R.id.btn_share_weibo );
		// App shares are reported with object id 0, since no thread is involved.
		waitForShare( me[1], "app", "weibo", 0 );
	}

	/** Without downloaded texts, WeChat gets the built-in ones with {from} filled in. */
	@Test
	public void sharesAppWithDefaultTexts() throws Exception
	{
		logIn();
		// The download started at launch must finish first, so it cannot overwrite the empty cache
		// written below.
		waitFor( "the start's download", () -> !SloganUtils.get( "weixin_chat", "app", SloganUtils.TYPE_TITLE ).isEmpty() );
		// Stamping the last download as now makes downloadSlogan read the cached file instead of
		// fetching. Writing "{}" to that file makes every lookup miss.
		PreferenceManager.getDefaultSharedPreferences( MyApplication.mInstance ).edit().putLong( "last_slogan_download_time", System.currentTimeMillis() ).commit();
		MyApplication.mFileManager.WriteStringToFile( "jj_slogan", "{}" );
		SloganUtils.downloadSlogan();
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		SettingActivity.launch( main );
		Activity settings = next( main, SettingActivity.class );
		share( () -> settings.findViewById( R.id.tv_share ).performClick(), R.id.btn_share_weixin );
		SendMessageToWX.Req req = WXAPIFactory.mLastReq;
		// These are the built-in texts, with app_weixin_chat filled in as the from value in both
		// urls.
		assertEquals( "这个应用好生猛！叽叽-附近2500米的匿名爆料！", req.message.title );
		assertEquals( "这个应用好生猛！叽叽-附近2500米的匿名爆料！http://app.example/download?f=app_weixin_chat", req.message.description );
		assertEquals( "http://app.example/sundry/showcase?f=app_weixin_chat", ( (WXWebpageObject) req.message.mediaObject ).webpageUrl );
		// Resetting the stamp to 0 forces a fresh download, and the wait lets it land before the
		// test ends. Later tests then see the server's texts again.
		PreferenceManager.getDefaultSharedPreferences( MyApplication.mInstance ).edit().putLong( "last_slogan_download_time", 0 ).commit();
		SloganUtils.downloadSlogan();
		waitFor( "the server's texts again", () -> !SloganUtils.get( "weixin_chat", "app", SloganUtils.TYPE_TITLE ).isEmpty() );
	}

	/**
	 * A closed company of one's own offers the invite; WeChat gets the text with its name
	 * and quota, and the SMS screen opens with it. InviteDialog sends its fixed text by SMS.
	 */
	@Test
	public void invitesToOpenPlace() throws Exception
	{
		String[] me = logIn();
		// The place is created through the API. activateMe then refreshes the person, and the wait
		// below ends once the person's location_id matches this place.
		JSONObject place = call( me[0], "/place/createUserLocation.json?category=2&title=" + URLEncoder.encode( "邀请测试公司E", "UTF-8" ) )
				.getJSONObject( "result" ).getJSONObject( "location" );
		MyApplication.activateMe();
		waitFor( "the person", () -> JsonUtils.getInteger( Common.GetSingletonsInstance().me.getData(), "location_id", 0 ) == place.optInt( "location_id" ) );
		waitFor( "the share texts", () -> !SloganUtils.get( "sms", "invite_me_company", SloganUtils.TYPE_CONTENT ).isEmpty() );
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		JijiRecommendActivity.launch( main, place.getInt( "location_id" ), "邀请测试公司E", "location" );
		Activity screen = next( main, JijiRecommendActivity.class );
		// The open button appears only after the screen has loaded the place.
		waitFor( "the invite", () -> screen.findViewById( R.id.btn_open ) != null );
		// The expected text asks for StubServer.NEEDED − 1 more people, so the creator already
		// counts as one.
		String expected = "邀请测试公司E的小伙伴，咱们公司还差" + ( StubServer.NEEDED - 1 ) + "人就能开启叽叽的匿名爆料了，快来吧！";

		screen.findViewById( R.id.btn_open ).performClick();
		// Row 0 sends to WeChat as a plain WXTextObject, not a webpage.
		item( ShadowDialog.getLatestDialog(), 0 );
		assertEquals( expected, ( (WXTextObject) WXAPIFactory.mLastReq.message.mediaObject ).text );
		screen.findViewById( R.id.btn_open ).performClick();
		// Row 2 opens the SMS screen with the same text, followed by a space and the download url.
		item( ShadowDialog.getLatestDialog(), 2 );
		Intent sms = shadowOf( screen ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, sms.getAction() );
		assertEquals( expected + " http://app.example/download", sms.getStringExtra( "sms_body" ) );

		// InviteDialog's text is fixed, so only its ending with InviteDialog.homeUrl is checked.
		new InviteDialog( screen ).show();
		ShadowDialog.getLatestDialog().findViewById( R.id.btn_share_sms ).performClick();
		assertTrue( shadowOf( screen ).getNextStartedActivity().getStringExtra( "sms_body" ).endsWith( InviteDialog.homeUrl ) );
	}

	/** Opens the share sheet and taps a target in it. */
	private static void share( Runnable open, int target )
	{
		open.run();
		Dialog sheet = ShadowDialog.getLatestDialog();
		// The sheet must be the newest dialog, and it must be showing before the tap.
		assertTrue( sheet instanceof ShareDialog && sheet.isShowing() );
		sheet.findViewById( target ).performClick();
		// Each target must also dismiss the sheet.
		assertTrue( !sheet.isShowing() );
	}

	/**
	 * Taps a row of an action-sheet dialog. Rows are children of R.id.layout_item in the order
	 * they were added, counted from 0, and each row has its own btn_item.
	 */
	private static void item( Dialog sheet, int index )
	{
		( (ViewGroup) sheet.findViewById( R.id.layout_item ) ).getChildAt( index ).findViewById( R.id.btn_item ).performClick();
	}

	private static void waitForShare( String personId, String type, String source, int objectId )
	{
		// Polls the server's stored shares until one matches person, kind, source and object id.
		// The person id is compared as text because logIn hands it back as a String.
		waitFor( "the " + source + " share", () -> sServer.shares().stream().anyMatch( e -> String.valueOf( e.person.id ).equals( personId )
				&& e.kind.equals( type ) && e.source.equals( source ) && e.objectId == objectId ) );
	}
}
