/*
 * Uploads a small red bitmap through ImageUploadDialog to the stub server and captures the
 * returned url in the listener. It then gives that url to an ImageDownloadView and a RoundIconView
 * and waits until both show a downloaded bitmap. shown reads whatever bitmap a view displays, or
 * null while it has none.
 */
package me.jiji.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;

import me.jiji.JobTest;
import util.misc.ImageUploadDialog;
import util.misc.JsonUtils;

public class ImageTest extends JobTest
{
	/**
	 * A bitmap uploaded through ImageUploadDialog gets a url from the server; an
	 * ImageDownloadView (sized type) and a RoundIconView (as given) show it downloaded from there.
	 */
	@Test
	public void uploadsAndShowsImage() throws Exception
	{
		logIn();
		Activity host = Robolectric.buildActivity( Activity.class ).setup().get();
		// A single colour at 30 by 20 lets both the size and the pixel colour be checked after the
		// round trip.
		Bitmap picture = Bitmap.createBitmap( 30, 20, Bitmap.Config.ARGB_8888 );
		picture.eraseColor( Color.RED );
		String[] url = new String[1];
		ImageUploadDialog.onUsePicture( host, picture, 0, new ImageUploadDialog.UploadImageListener()
		{
			@Override
			public void onImageUploaded( Object image )
			{
				url[0] = JsonUtils.getString( image, "url", null );
			}

			@Override
			public void onImageUploadCancel()
			{
			}
		} );
		// The upload dialog shows while the request runs and must be gone once the url arrives.
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		waitFor( "the upload", () -> url[0] != null );
		assertFalse( ShadowDialog.getLatestDialog().isShowing() );
		// The url doubles as the assertion message, so a failure shows what came back.
		assertTrue( url[0], url[0].startsWith( sServer.url() + "/image/file/" ) );

		LinearLayout root = new LinearLayout( host );
		host.setContentView( root );
		ImageDownloadView sized = new ImageDownloadView( host );
		RoundIconView round = new RoundIconView( host, null );
		root.addView( sized, 60, 40 );
		root.addView( round, 40, 40 );
		sized.setImageUrl( url[0], 2 );
		round.setImageUrl( url[0], 0 );
		waitFor( "the images", () -> shown( sized ) != null && shown( round ) != null );
		Bitmap shown = shown( sized );
		// The shown bitmap keeps the uploaded 30 by 20 size, and a pixel inside it is still mostly
		// red.
		assertEquals( 30, shown.getWidth() );
		assertEquals( 20, shown.getHeight() );
		assertTrue( Color.red( shown.getPixel( 5, 5 ) ) > 200 && Color.green( shown.getPixel( 5, 5 ) ) < 50 );
		// Drawing the round icon onto a 40 by 40 canvas has no assertion. It passes as long as
		// drawing completes without throwing.
		round.draw( new Canvas( Bitmap.createBitmap( 40, 40, Bitmap.Config.ARGB_8888 ) ) );
	}

	private static Bitmap shown( ImageDownloadView view )
	{
		// RoundIconView is passed here too, so it is an ImageDownloadView.
		return view.getDrawable() instanceof BitmapDrawable ? ( (BitmapDrawable) view.getDrawable() ).getBitmap() : null;
	}
}
