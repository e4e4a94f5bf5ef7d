/*
 * Drives the new-thread dialog inside a built HomeActivity against the shared stub server. It
 * checks the live remaining-count label and whether a tap on the send area is refused with a toast
 * or posts. The server's thread count, taken before and after, is the proof that a post went out.
 */
package me.jiji.dialog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.EditText;

import me.jiji.HomeActivity;
import me.jiji.JobTest;
import me.jiji.R;

/**
 * The weighted 140-character limit of a new thread.
 */
public class PostNewJijiDialogTest extends JobTest
{
	/**
	 * Narrow characters weigh 1 and wide ones 2, and the limit is half the weight: 139 wide and 4
	 * narrow are one too many and refused, 139 wide and 2 narrow are exactly 140 and sent.
	 */
	@Test
	public void limitIsWeighted() throws Exception
	{
		logIn();
		PostNewJijiDialog dialog = new PostNewJijiDialog( Robolectric.buildActivity( HomeActivity.class ).setup().get() );
		dialog.show();
		View root = dialog.getWindow().getDecorView();
		EditText content = (EditText) dialog.findViewById( R.id.et_content );
		// Taken before any send, so the last assertion can prove that exactly one thread was
		// added.
		int threads = sServer.threads().size();
		content.setText( "长".repeat( 139 ) + "abcd" );
		// 139 wide characters weigh 278; adding 4 narrow ones gives 282. Half of that is 141, so
		// the label shows 140 − 141 = −1.
		assertEquals( "-1", text( root, R.id.tv_word_count ) );
		tapButtonIn( dialog.findViewById( R.id.right_layout ) );
		assertEquals( "亲，你的叽叽太长了！限140字。", text( ShadowToast.getLatestToast().getView(), R.id.textview ) );
		content.setText( "长".repeat( 139 ) + "ab" );
		// 278 + 2 = 280, and half of that is 140, so 0 remain. This is the boundary that is still
		// accepted.
		assertEquals( "0", text( root, R.id.tv_word_count ) );
		tapButtonIn( dialog.findViewById( R.id.right_layout ) );
		// The dialog closes only after the send finishes, so the thread count is read after that.
		waitFor( "the post", () -> !dialog.isShowing() );
		assertEquals( threads + 1, sServer.threads().size() );
	}
}
