/*
 * Covers the path from MainActivity through sign-up on StartActivity or GuideActivity to the
 * identity screen and the school or company chooser. Each test varies the location service's state
 * or the server's reach. Results are checked on both sides: the app's Common account, and the
 * server's persons and places. The chooser helper waits for the app's first fix before opening
 * ChooseSchoolCompanyActivity from the identity screen. The search helper builds on chooser and
 * waits for the suggestions before opening SearchDialog, so each later step finds its data loaded.
 */
package me.jiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import me.data.Common;
import me.data.ListData;
import me.data.UserAccount;
import me.jiji.dialog.GPSAlertDialog;
import me.jiji.dialog.SearchDialog;
import me.jiji.dialog.UploadCompanyDialog;
import server.StubServer;

/**
 * Launch and onboarding: start screen or home, sign up at the fix, the guide, the identity and the
 * school or company choice.
 */
public class OnboardingTest extends JobTest
{
	@Test
	public void launchOpensStartThenHomeOnceLoggedIn() throws Exception
	{
		// With no account, MainActivity starts StartActivity; once logIn has run it starts Home
		// instead.
		next( Robolectric.buildActivity( MainActivity.class ).setup().get(), StartActivity.class );
		logIn();
		next( Robolectric.buildActivity( MainActivity.class ).setup().get(), HomeActivity.class );
	}

	@Test
	public void signUpLogsInAtTheFixThenAsksIdentity()
	{
		// A fix away from the default, so the new person's saved position can only have come from
		// this fix.
		setFix( 31.2304, 121.4737 );
		Activity start = next( Robolectric.buildActivity( MainActivity.class ).setup().get(), StartActivity.class );
		start.findViewById( R.id.btn_start ).performClick();
		// peek does not consume the intent, so next can still read and check it.
		waitFor( "the identity screen", () -> shadowOf( start ).peekNextStartedActivity() != null );
		next( start, ChooseOccupationActivity.class );
		UserAccount account = Common.GetSingletonsInstance().getAccount();
		assertTrue( account.IsLogin() );
		StubServer.Person p = person( account.getPersonID() );
		assertEquals( p.authToken, account.getAuthToken() );
		// A delta of 1e-9 compares the doubles within rounding.
		assertEquals( 31.2304, p.lat, 1e-9 );
		assertEquals( 121.4737, p.lng, 1e-9 );
	}

	@Test
	public void signUpWithLocationOffShowsTheAlert()
	{
		locationOff();
		// The person count before the tap; it must be the same afterwards, so no sign-up reached
		// the server.
		int persons = sServer.persons().size();
		Activity start = Robolectric.buildActivity( StartActivity.class ).setup().get();
		start.findViewById( R.id.btn_start ).performClick();
		// The always-true condition only idles the looper once so the dialog can appear.
		waitFor( "the alert", () -> true );
		assertTrue( ShadowDialog.getLatestDialog() instanceof GPSAlertDialog );
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		assertEquals( persons, sServer.persons().size() );
	}

	@Test
	public void signUpWithoutFixSaysSo()
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService( Context.LOCATION_SERVICE );
		// The provider stays enabled but has no last known fix, unlike locationOff, which disables
		// the providers.
		shadowOf( lm ).setLastKnownLocation( LocationManager.GPS_PROVIDER, null );
		Activity start = Robolectric.buildActivity( StartActivity.class ).setup().get();
		start.findViewById( R.id.btn_start ).performClick();
		waitFor( "the toast", () -> ShadowToast.getLatestToast() != null );
		assertEquals( "未能获取您的位置信息", ( (TextView) ShadowToast.getLatestToast().getView().findViewById( R.id.textview ) ).getText().toString() );
		assertFalse( Common.GetSingletonsInstance().getAccount().IsLogin() );
		// Null means nothing was started.
		assertNull( shadowOf( start ).getNextStartedActivity() );
	}

	/**
	 * With the server out of reach, signing up from the start and from the guide says so and
	 * leaves no spinner.
	 */
	@Test
	public void signUpWithoutServerSaysSo()
	{
		withoutServer( () -> {
			Activity start = Robolectric.buildActivity( StartActivity.class ).setup().get();
			// The same checks run for the start button and for the guide's join button.
			for ( Activity a : new Activity[] { start, Robolectric.buildActivity( GuideActivity.class ).setup().get() } )
			{
				// Cleared on each pass so the wait sees this activity's toast, not the previous
				// one.
				ShadowToast.reset();
				a.findViewById( a == start ? R.id.btn_start : R.id.btn_join ).performClick();
				waitFor( "the toast", () -> ShadowToast.getLatestToast() != null );
				assertEquals( "登录失败", toast() );
				// The progress dialog must be closed after the failure.
				assertFalse( ShadowDialog.getLatestDialog().isShowing() );
			}
		} );
		// Checked after withoutServer has restored the address.
		assertFalse( Common.GetSingletonsInstance().getAccount().IsLogin() );
	}

	@Test
	public void guideShowsThreePagesAndJoinGoesHome()
	{
		setFix( 22.5431, 114.0579 );
		Activity guide = Robolectric.buildActivity( GuideActivity.class ).setup().get();
		assertEquals( 3, ( (ViewPager) guide.findViewById( R.id.viewPager ) ).getAdapter().getCount() );
		guide.findViewById( R.id.btn_join ).performClick();
		waitFor( "home", () -> shadowOf( guide ).peekNextStartedActivity() != null );
		next( guide, HomeActivity.class );
		UserAccount account = Common.GetSingletonsInstance().getAccount();
		assertTrue( account.IsLogin() );
		StubServer.Person p = person( account.getPersonID() );
		assertEquals( p.authToken, account.getAuthToken() );
		assertEquals( 22.5431, p.lat, 1e-9 );
	}

	@Test
	public void guideWithLocationOffShowsTheAlert()
	{
		locationOff();
		int persons = sServer.persons().size();
		Activity guide = Robolectric.buildActivity( GuideActivity.class ).setup().get();
		guide.findViewById( R.id.btn_join ).performClick();
		waitFor( "the alert", () -> true );
		assertTrue( ShadowDialog.getLatestDialog() instanceof GPSAlertDialog );
		assertEquals( persons, sServer.persons().size() );
	}

	@Test
	public void identityOpensSchoolOrCompanyChooser()
	{
		Activity identity = Robolectric.buildActivity( ChooseOccupationActivity.class ).setup().get();
		identity.findViewById( R.id.btn_student ).performClick();
		// Each getNextStartedActivity call consumes its intent, so the second check reads the
		// second tap's intent.
		assertEquals( ChooseSchoolCompanyActivity.TYPE_SCHOOL, shadowOf( identity ).getNextStartedActivity().getIntExtra( "type", 0 ) );
		identity.findViewById( R.id.btn_office_worker ).performClick();
		assertEquals( ChooseSchoolCompanyActivity.TYPE_COMPANY, shadowOf( identity ).getNextStartedActivity().getIntExtra( "type", 0 ) );
	}

	@Test
	public void schoolChooserSuggestsNearbyAndSetsThePickedOne() throws Exception
	{
		String[] me = logIn();
		ChooseSchoolCompanyActivity chooser = chooser( ChooseSchoolCompanyActivity.TYPE_SCHOOL );
		ListView list = (ListView) chooser.findViewById( R.id.listview );
		// Waits until the list has rows and the refresh has ended, so the hint and the rows are
		// final.
		waitFor( "the suggestions", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && !chooser.mData.IsOperation( ListData.LIST_OPERATION_REFRESH ) );
		// Counts the server's school places to build the exact hint text expected.
		int schools = 0;
		for ( StubServer.Place pl : sServer.places() )
			if ( pl.category == ChooseSchoolCompanyActivity.TYPE_SCHOOL )
				schools++;
		assertEquals( "输入你的学校名称，目前支持全国" + schools + "所学校", ( (TextView) chooser.findViewById( R.id.tv_search ) ).getHint().toString() );
		// For schools the right button is hidden; tapping its layout must not show a dialog,
		// unlike the company chooser's skip.
		assertEquals( View.GONE, chooser.mNavigationBar.getRightButton().getVisibility() );
		int shown = ShadowDialog.getShownDialogs().size();
		chooser.findViewById( R.id.right_layout ).performClick();
		assertEquals( shown, ShadowDialog.getShownDialogs().size() );
		// The first suggestion is expected to be the school named below, the nearest to the
		// default fix.
		list.performItemClick( list.getChildAt( 0 ), 0, 0 );
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue( text( confirm.getWindow().getDecorView(), R.id.tv_content ).contains( "燕北理工大学" ) );
		confirm.findViewById( R.id.btn_ok ).performClick();
		waitFor( "home", () -> shadowOf( chooser ).peekNextStartedActivity() != null );
		next( chooser, HomeActivity.class );
		// The server's locationId must name the picked school and also be saved under my_location
		// in the default preferences.
		int id = person( Long.parseLong( me[1] ) ).locationId;
		assertEquals( "燕北理工大学", place( id ).title );
		assertEquals( id, PreferenceManager.getDefaultSharedPreferences( chooser ).getInt( "my_location", -1 ) );
		assertTrue( chooser.isFinishing() );
	}

	@Test
	public void searchListsMatchesAndAPickAsksToConfirm() throws Exception
	{
		logIn();
		SearchDialog search = search( ChooseSchoolCompanyActivity.TYPE_COMPANY, "无此地名" );
		ListView list = (ListView) search.findViewById( R.id.listview );
		// Lets the request for the first typed word end before the new word is typed.
		waitForRequests();
		// typed on within the second: asked once the second is over
		( (TextView) search.findViewById( R.id.tv_input ) ).setText( "蓝鲸" );
		// Both the wall clock and the main looper's clock move one second, so the delayed search
		// is due when the looper idles.
		Thread.sleep( 1000 );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
		waitFor( "the matches", () -> list.getChildCount() > 0 && "上地蓝鲸软件有限公司".equals( text( list.getChildAt( 0 ), R.id.tv_title ) ) );
		list.performItemClick( list.getChildAt( 0 ), 0, 0 );
		assertFalse( search.isShowing() );
		assertTrue( text( ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_content ).contains( "上地蓝鲸软件有限公司" ) );
	}

	@Test
	public void searchWithoutResultOffersToAddThePlace() throws Exception
	{
		// A far fix; the new place takes this position, as the latitude check below shows.
		setFix( 45.7500, 126.6300 );
		String[] me = logIn();
		// The name contains '&', so the checks below prove it reaches the dialog and the server
		// whole.
		SearchDialog search = search( ChooseSchoolCompanyActivity.TYPE_COMPANY, "蓝鲸&新开张的小卖部" );
		ListView list = (ListView) search.findViewById( R.id.listview );
		// No match gives exactly two rows: the no-result row and the add-company row.
		waitFor( "no result", () -> list.getChildCount() == 2 );
		assertEquals( "无结果", text( list.getChildAt( 0 ), R.id.tv_title ) );
		assertEquals( "添加公司信息", text( list.getChildAt( 1 ), R.id.tv_title ) );
		list.performItemClick( list.getChildAt( 1 ), 1, 0 );
		UploadCompanyDialog upload = (UploadCompanyDialog) ShadowDialog.getLatestDialog();
		assertEquals( "蓝鲸&新开张的小卖部", ( (TextView) upload.findViewById( R.id.et_name ) ).getText().toString() );
		upload.findViewById( R.id.btn_ok ).performClick();
		waitFor( "the new place", () -> !upload.isShowing() );
		// Home is started from the application context, so the intent is read from the
		// application's shadow.
		assertEquals( HomeActivity.class.getName(), shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity().getComponent().getClassName() );
		StubServer.Place pl = place( person( Long.parseLong( me[1] ) ).locationId );
		assertEquals( "蓝鲸&新开张的小卖部", pl.title );
		assertEquals( ChooseSchoolCompanyActivity.TYPE_COMPANY, pl.category );
		assertEquals( 45.75, pl.lat, 1e-9 );
	}

	@Test
	public void companyChooserSkipGoesHome()
	{
		ChooseSchoolCompanyActivity chooser = chooser( ChooseSchoolCompanyActivity.TYPE_COMPANY );
		// For companies the right button is a skip; the confirm dialog's ok goes on.
		tapButtonIn( chooser.findViewById( R.id.right_layout ) );
		ShadowDialog.getLatestDialog().findViewById( R.id.btn_ok ).performClick();
		assertEquals( HomeActivity.class.getName(), shadowOf( chooser ).getNextStartedActivity().getComponent().getClassName() );
		// Skipping saves 0 under my_location; the default of -1 tells it apart from an unset
		// value.
		assertEquals( 0, PreferenceManager.getDefaultSharedPreferences( chooser ).getInt( "my_location", -1 ) );
	}

	/** Opens the chooser from the identity screen once the app's first fix has come, as after signing up. */
	private static ChooseSchoolCompanyActivity chooser( int type )
	{
		// Waits until the GPS service's location has error_code 1, which this helper treats as the
		// first fix.
		waitFor( "the first fix", () -> Common.GetSingletonsInstance().mGPSService.getLocation().error_code == 1 );
		Activity identity = Robolectric.buildActivity( ChooseOccupationActivity.class ).setup().get();
		identity.findViewById( type == ChooseSchoolCompanyActivity.TYPE_SCHOOL ? R.id.btn_student : R.id.btn_office_worker ).performClick();
		return next( identity, ChooseSchoolCompanyActivity.class );
	}

	/** Opens the chooser's search dialog and types the word. */
	private static SearchDialog search( int type, String word )
	{
		ChooseSchoolCompanyActivity chooser = chooser( type );
		// The hint gains this text once the suggestions have loaded (see the hint check above), so
		// the search opens on a ready chooser.
		waitFor( "the suggestions", () -> ( (TextView) chooser.findViewById( R.id.tv_search ) ).getHint().toString().contains( "目前支持" ) );
		chooser.findViewById( R.id.tv_search ).performClick();
		SearchDialog search = (SearchDialog) ShadowDialog.getLatestDialog();
		( (TextView) search.findViewById( R.id.tv_input ) ).setText( word );
		return search;
	}

	private static void locationOff()
	{
		// Both the GPS and the network providers are turned off, leaving the app no way to get a
		// position.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService( Context.LOCATION_SERVICE );
		shadowOf( lm ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
		shadowOf( lm ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, false );
	}

	private static StubServer.Person person( long id )
	{
		// Linear search by id; a missing person fails the test with an AssertionError rather than
		// returning null.
		for ( StubServer.Person p : sServer.persons() )
			if ( p.id == id )
				return p;
		throw new AssertionError( "no person " + id );
	}

	private static StubServer.Place place( int id )
	{
		for ( StubServer.Place pl : sServer.places() )
			if ( pl.id == id )
				return pl;
		throw new AssertionError( "no place " + id );
	}
}
