/*
 * Checks the swipe-row detail screen, started through launch from a MainActivity: swipe drags a
 * comment row left with synthetic touch events, which reveals a button that deletes the main
 * account's own comments and reports others', and each result is checked on the stub server as
 * well as on screen.
 */
package me.jiji;

import static me.jiji.JijiDetailTest.find;
import static me.jiji.JijiDetailTest.post;
import static me.jiji.JijiDetailTest.reported;
import static me.jiji.JijiDetailTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import server.StubServer;

/**
 * The thread detail screen with swipe rows (JijiDetailSlideDeleteActivity.launch).
 */
public class JijiDetailSlideDeleteTest extends JobTest
{
	@Test
	public void swipeRows() throws Exception
	{
		String[] me = logIn();
		// Another person owns the thread and one comment; the main account adds the second
		// comment.
		String[] other = newPerson( 31.4, 121.6 );
		call( other[0], "/thread/create.json?content=slideother&lat=31.4&lng=121.6" );
		StubServer.Jiji t = thread( "slideother" );
		call( other[0], "/post/create.json?content=slidetheirs&thread_id=" + t.id );
		call( me[0], "/post/create.json?content=slidemine&thread_id=" + t.id );
		JijiDetailSlideDeleteActivity detail = launch( t.id );
		ListView list = detail.findViewById( R.id.listview );
		waitFor( "the comments", () -> find( list, "slidemine" ) != null );
		View h = detail.mHeader;
		assertEquals( "slideother", text( h, R.id.tv_content ) );
		// A new thread starts at score 0.
		assertEquals( "0", text( h, R.id.tv_score ) );

		View mine = find( list, "slidemine" );
		swipe( list, mine );
		// A positive scrollX means the row slid left to uncover the button.
		assertTrue( mine.getScrollX() > 0 );
		assertEquals( "删除", text( mine, R.id.delete ) );
		mine.findViewById( R.id.delete ).performClick();
		waitFor( "my comment gone", () -> find( list, "slidemine" ) == null );
		assertTrue( post( "slidemine" ).deleted );
		View theirs = find( list, "slidetheirs" );
		swipe( list, theirs );
		// Someone else's comment offers 举报 (report) in the same place instead of 删除 (delete).
		assertEquals( "举报", text( theirs, R.id.delete ) );
		theirs.findViewById( R.id.delete ).performClick();
		waitFor( "the report", () -> reported( "post", post( "slidetheirs" ).id ) );

		h.findViewById( R.id.img_up ).performClick();
		waitFor( "the thread's vote", () -> "1".equals( text( h, R.id.tv_score ) ) );
		// The up-vote reached the server as one karmaUp.
		assertEquals( 1, t.karmaUp );
		find( list, "slidetheirs" ).findViewById( R.id.img_down ).performClick();
		waitFor( "the comment's vote", () -> "-1".equals( text( find( list, "slidetheirs" ), R.id.tv_score ) ) );
		( (EditText) detail.findViewById( R.id.et_input ) ).setText( "slidenew" );
		detail.findViewById( R.id.btn_send ).performClick();
		waitFor( "the new comment", () -> find( list, "slidenew" ) != null );
		// Floors are not reused: theirs is 1楼, the deleted one was 2楼, so the new comment is 3楼.
		assertEquals( "3楼", text( find( list, "slidenew" ), R.id.tv_floor ) );
	}

	/** A thread the server no longer has shows the deleted view instead of the list. */
	@Test
	public void deletedThread() throws Exception
	{
		String[] me = logIn();
		call( me[0], "/thread/create.json?content=slidegone&lat=31.4&lng=121.6" );
		call( me[0], "/thread/delete.json?thread_id=" + thread( "slidegone" ).id );
		JijiDetailSlideDeleteActivity detail = launch( thread( "slidegone" ).id );
		waitFor( "the deleted view", () -> detail.findViewById( R.id.jiji_deleted ).isShown() );
		// The list is hidden instead of being left empty.
		assertEquals( View.GONE, detail.findViewById( R.id.listview ).getVisibility() );
	}

	static JijiDetailSlideDeleteActivity launch( int id )
	{
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// MainActivity serves as the context launch starts the intent from; next then builds the
		// started screen.
		JijiDetailSlideDeleteActivity.launch( main, id );
		return next( main, JijiDetailSlideDeleteActivity.class );
	}

	/** Drags a row from its right edge to the left and lets it settle. */
	static void swipe( ListView list, View row )
	{
		// Starts 20 px inside the right edge at the row's vertical middle.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 20;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, x, y, 0 ) );
		// Ten moves of 30 px, 10 ms apart, drag 300 px left over 100 ms.
		for ( int i = 1; i <= 10; i++ )
			list.dispatchTouchEvent( MotionEvent.obtain( t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 30, y, 0 ) );
		// Lifts at x - 300, 120 ms after the touch began.
		list.dispatchTouchEvent( MotionEvent.obtain( t, t + 120, MotionEvent.ACTION_UP, x - 300, y, 0 ) );
		// Half a second of main-looper time lets the row finish moving before it is read.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
	}
}
