/*
 * Checks custom widgets placed in a bare Activity. NameAutoComplete queries the stub server for
 * place names, ActionSheetDialog reports the chosen row, and LoadingDialog and CustomToast's two
 * toast layouts show their text. MQToast hides itself after a delay, and MQProgressBar starts and
 * stops its animation with its visibility. Timed behaviour is driven by idling the main Looper,
 * apart from one real sleep needed for the query throttle.
 */
package me.jiji.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.jiji.JobTest;
import me.jiji.R;
import me.jiji.dialog.ActionSheetDialog;
import util.misc.CustomToast;
import util.misc.JsonUtils;

public class ComponentsTest extends JobTest
{
	/**
	 * Typing a name drops down the server's places, a pick reports the place and asks
	 * nothing more; a name with no place, asked whole, offers the fixed rows.
	 */
	@Test
	public void suggestsPlaces() throws Exception
	{
		logIn();
		Activity host = Robolectric.buildActivity( Activity.class ).setup().get();
		LinearLayout root = new LinearLayout( host );
		host.setContentView( root );
		NameAutoComplete name = new NameAutoComplete( host );
		NameAutoComplete none = new NameAutoComplete( host );
		root.addView( name, 300, 60 );
		root.addView( none, 300, 60 );
		// A one-element array lets the lambda store the picked item, because locals captured by a
		// lambda must be effectively final.
		Object[] picked = new Object[1];
		name.setOnDropItemClickListener( ( v, item ) -> picked[0] = item );
		name.setText( "燕北" );
		waitFor( "the suggestions", () -> name.isPopupShowing() );
		assertEquals( "燕北理工大学", name.getAdapter().getItem( 0 ) );
		name.setListSelection( 0 );
		// Zeroing mLastQueryTime puts the last query outside the one-second window, so the
		// completion is not held back by it.
		name.mLastQueryTime = 0;
		name.performCompletion();
		assertEquals( "燕北理工大学", JsonUtils.getString( picked[0], "title", "" ) );
		assertEquals( "燕北理工大学", name.getText().toString() );
		// All requests must finish before the check. Any query sent for the completed text then
		// has had time to reopen the popup.
		waitForRequests();
		assertFalse( name.isPopupShowing() );

		none.setText( "燕北&无此地名E" );
		waitFor( "the fixed rows", () -> none.isPopupShowing() );
		// Two fixed rows, of which the first is the no-result row.
		assertEquals( 2, none.getAdapter().getCount() );
		assertEquals( "无结果", none.getAdapter().getItem( 0 ) );
		// typed on within the second: asked once the second is over
		none.setText( "燕北" );
		// Both real time and the main looper's clock are moved on a second, so the deferred query
		// for the newer word is sent.
		Thread.sleep( 1000 );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
		waitFor( "the later word's suggestions", () -> "燕北理工大学".equals( none.getAdapter().getItem( 0 ) ) );
	}

	/** The action sheet reports the chosen row; the loading dialog, toasts and progress bar show. */
	@Test
	public void showsWidgets()
	{
		Activity host = Robolectric.buildActivity( Activity.class ).setup().get();
		// Starts at −1, so a missing callback cannot pass as row 0.
		int[] chosen = { -1 };
		ActionSheetDialog sheet = new ActionSheetDialog( host ).setItems( new String[] { "甲", "乙", "丙" } );
		sheet.setOnItemClickListener( ( d, which ) -> chosen[0] = which );
		sheet.show();
		// Rows sit under layout_item in array order, so child 1 is the second item.
		View row = ( (ViewGroup) sheet.findViewById( R.id.layout_item ) ).getChildAt( 1 ).findViewById( R.id.btn_item );
		assertEquals( "乙", ( (TextView) row ).getText().toString() );
		row.performClick();
		assertEquals( 1, chosen[0] );
		sheet.findViewById( R.id.btn_cancel ).performClick();
		assertFalse( sheet.isShowing() );

		LoadingDialog loading = LoadingDialog.show( host, "加载中E", true, null );
		assertTrue( loading.isShowing() );
		assertEquals( "加载中E", text( loading.getWindow().getDecorView(), R.id.view152 ) );
		CustomToast.showToast( "提示E", true, false );
		assertEquals( "提示E", text( ShadowToast.getLatestToast().getView(), R.id.textview ) );
		CustomToast.showToastBlack( "黑色提示E", false, true );
		// The black toast's text is read by position, as its second child.
		assertEquals( "黑色提示E", ( (TextView) ( (ViewGroup) ShadowToast.getLatestToast().getView() ).getChildAt( 1 ) ).getText().toString() );

		LinearLayout root = new LinearLayout( host );
		host.setContentView( root );
		MQToast toast = new MQToast( host );
		MQProgressBar progress = new MQProgressBar( host );
		root.addView( toast );
		root.addView( progress );
		toast.setMessage( "消息E" );
		assertEquals( View.VISIBLE, toast.getVisibility() );
		// 2600 ms of looper time is enough for MQToast to hide itself; until then it stays
		// visible.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 2600 ) );
		assertEquals( View.GONE, toast.getVisibility() );
		// Two 100 ms frames give an AnimationDrawable that the progress bar can start and stop.
		// Showing the bar must start it and hiding the bar must stop it.
		AnimationDrawable frames = new AnimationDrawable();
		frames.addFrame( new ColorDrawable( 0xff000000 ), 100 );
		frames.addFrame( new ColorDrawable( 0xffffffff ), 100 );
		progress.setImageDrawable( frames );
		progress.setVisibility( View.VISIBLE );
		assertTrue( frames.isRunning() );
		progress.setVisibility( View.GONE );
		assertFalse( frames.isRunning() );
	}
}
