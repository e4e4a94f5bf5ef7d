/*
 * Drives thread rows in Home's Latest tab: voting, deleting and reporting through the long-press
 * menu, a vote answer that arrives after the cell is rebound, and telling a long press from a tap
 * with raw touch events. Helpers imported from JijiDetailTest find the list, a row by its content,
 * the server's thread record and whether a report reached the server. Each test sets its own fix
 * and posts threads near it, so its rows show in Latest.
 */
package me.jiji.cell;

import static me.jiji.JijiDetailTest.list;
import static me.jiji.JijiDetailTest.longClick;
import static me.jiji.JijiDetailTest.reported;
import static me.jiji.JijiDetailTest.row;
import static me.jiji.JijiDetailTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import me.jiji.HomeActivity;
import me.jiji.JobTest;
import me.jiji.MainActivity;
import me.jiji.R;
import server.StubServer;
import util.misc.JsonUtils;

/**
 * Thread rows (JijiCell) in Home's Latest tab, reached from MainActivity logged in.
 */
public class JijiCellTest extends JobTest
{
	@Test
	public void voteDeleteAndReport() throws Exception
	{
		setFix( 30.5001, 114.3001 );
		String[] me = logIn();
		String[] other = newPerson( 30.5, 114.3 );
		call( me[0], "/thread/create.json?content=cellmine&lat=30.5&lng=114.3" );
		call( other[0], "/thread/create.json?content=cellother&lat=30.5&lng=114.3" );
		HomeActivity home = home();
		ListView list = list( home.getWindow().getDecorView() );
		waitFor( "the rows", () -> row( list, "cellmine" ) != null && row( list, "cellother" ) != null );
		StubServer.Jiji theirs = thread( "cellother" ), mine = thread( "cellmine" );

		row( list, "cellother" ).findViewById( R.id.img_up ).performClick();
		waitFor( "the new score", () -> "1".equals( text( row( list, "cellother" ), R.id.tv_score ) ) );
		// The vote counts on the thread and on its author.
		assertEquals( 1, theirs.karma() );
		assertEquals( 1, sServer.karma( theirs.author ) );
		// once only: the other arrow sends nothing
		row( list, "cellother" ).findViewById( R.id.img_down ).performClick();
		// The always-true wait only lets the main looper run, so a request from the down tap would
		// have been sent before karmaDown is read.
		waitFor( "the looper", () -> true );
		assertEquals( 0, theirs.karmaDown );

		longClick( list, row( list, "cellmine" ) );
		// The first menu item on my own row deletes after the confirmation; on someone else's row,
		// the same item reports (see below).
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 0 );
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		waitFor( "my row gone", () -> row( list, "cellmine" ) == null );
		assertEquals( true, mine.deleted );
		// the redrawn rows keep the vote's score
		assertEquals( "1", text( row( list, "cellother" ), R.id.tv_score ) );

		longClick( list, row( list, "cellother" ) );
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 0 );
		waitFor( "the report", () -> reported( "thread", theirs.id ) );
	}

	/** A vote's answer that comes after the list hands the cell another row goes to the voted row. */
	@Test
	public void voteAnswerAfterRebindKeepsToItsRow() throws Exception
	{
		setFix( 30.7001, 114.5001 );
		String[] me = logIn();
		call( me[0], "/thread/create.json?content=cellvoted&lat=30.7&lng=114.5" );
		call( me[0], "/thread/create.json?content=cellshown&lat=30.7&lng=114.5" );
		ListView list = list( home().getWindow().getDecorView() );
		waitFor( "the rows", () -> row( list, "cellvoted" ) != null && row( list, "cellshown" ) != null );
		// Each row's tag holds its JijiCell, whose mData is the row's thread data.
		JijiCell cell = (JijiCell) row( list, "cellvoted" ).getTag();
		Object voted = cell.mData, shown = ( (JijiCell) row( list, "cellshown" ).getTag() ).mData;
		cell.mImgUp.performClick();
		// Rebinding the cell to another row before the vote's answer arrives; the answer must
		// still update the voted data, not the shown one.
		cell.SetData( 1, shown, 0 );
		waitForRequests();
		// The shown row's data gets no vote status and no karma.
		assertEquals( 3, JsonUtils.getInteger( shown, "karma_status", 3 ) );
		assertEquals( 0, JsonUtils.getInteger( shown, "karma", 0 ) );
		assertEquals( 1, JsonUtils.getInteger( voted, "karma_status", 3 ) );
		assertEquals( 1, JsonUtils.getInteger( voted, "karma", 0 ) );
	}

	/** A real long press shows the menu and doesn't also open the thread, as a tap does. */
	@Test
	public void longPressIsNotATap() throws Exception
	{
		setFix( 30.6001, 114.4001 );
		String[] me = logIn();
		call( me[0], "/thread/create.json?content=cellpress&lat=30.6&lng=114.4" );
		HomeActivity home = home();
		ListView list = list( home.getWindow().getDecorView() );
		waitFor( "the row", () -> row( list, "cellpress" ) != null );
		View r = row( list, "cellpress" );
		// The touches land in the middle of the row.
		float y = r.getTop() + r.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, 100, y, 0 ) );
		// Holding for 1500 ms before lifting passes the long-press timeout, so the menu opens.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1500 ) );
		list.dispatchTouchEvent( MotionEvent.obtain( t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0 ) );
		shadowOf( Looper.getMainLooper() ).idle();
		assertNotNull( ShadowAlertDialog.getLatestAlertDialog() );
		// The long press must not also start the detail screen.
		assertNull( shadowOf( home ).getNextStartedActivity() );

		list.dispatchTouchEvent( MotionEvent.obtain( t, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, y, 0 ) );
		list.dispatchTouchEvent( MotionEvent.obtain( t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0 ) );
		// A quick down and up counts as a tap; idling 500 ms lets the click run and start
		// JijiDetailActivity.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
		assertEquals( "me.jiji.JijiDetailActivity", shadowOf( home ).getNextStartedActivity().getComponent().getClassName() );
	}

	static HomeActivity home()
	{
		return next( Robolectric.buildActivity( MainActivity.class ).setup().get(), HomeActivity.class );
	}
}
