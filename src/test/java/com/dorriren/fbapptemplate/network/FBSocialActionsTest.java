/*
 * Drives like, comment, share and photo posting through FBSocialActions and the feed rows of a
 * real main screen, then reads the results back with Graph API requests. Signing in opens a
 * session from a ready token. A test that starts signed out instead goes through the SDK's
 * LoginActivity, whose web dialog is completed by handing its client a success redirect. Text
 * dialogs are answered through answer, which checks the title first. Each outcome is awaited by
 * the toast text the action shows. tearDown closes any open session and resets the stubs, so
 * counts such as likes start from their served values in every test.
 */
package com.dorriren.fbapptemplate.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.TestSupport;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.adapters.FeedAdapterWithAds2;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.view.FeedView;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Like, comment, share and photo upload from the main screen's feed rows, against the
 * Graph API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FBSocialActionsTest {

	/**
	 * The post that every row action in these tests targets.
	 */
	private static final String POST = "100200300_1";
	/**
	 * The signed-out like test ends holding both of these permissions, and the other tests sign in
	 * with them up front.
	 */
	private static final List<String> PUBLISH = Arrays.asList("publish_actions", "publish_stream");

	private MainActivity _activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// The manifest asks for INTERNET; Robolectric grants no permission by itself.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The adapter must hold rows before row and position can find the post.
		TestSupport.waitFor(() -> _activity.getAdapter().getCount() > 0);
	}

	@After
	public void tearDown() throws Exception {
		// A test that never signs in may leave no session, hence the null check.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		TestSupport.stub("reset", "{}");
	}

	@Test
	public void likeFromRowSignedInSendsGraphLike() throws Exception {
		signIn(PUBLISH);
		row(POST).findViewById(R.id.btn_like).performClick();
		waitForToast(R.string.LIKE_SUCCESS);
		// Worked number: the post is served with 1536 likes, as the signed-out test shows, so one
		// like makes 1537.
		assertEquals(1537, likes(POST));
	}

	@Test
	public void likeSignedOutLogsInThenAsksPublishPermissionThenLikes() throws Exception {
		// Signed out, the click starts LoginActivity instead of sending a like.
		row(POST).findViewById(R.id.btn_like).performClick();
		// The login opens the session with read permissions only: the like asks for publish ones.
		acceptLoginDialog();
		// Still 1536: no like has been sent yet after the first login.
		assertEquals(1536, likes(POST));
		// The second dialog grants the publish permissions, after which the like is sent.
		acceptLoginDialog();
		waitForToast(R.string.LIKE_SUCCESS);
		assertTrue(Session.getActiveSession().getPermissions().containsAll(PUBLISH));
		assertEquals(1537, likes(POST));
	}

	@Test
	public void commentCancelOrEmptyPostsNothingAndTextIsPosted() throws Exception {
		signIn(PUBLISH);
		View comment = row(POST).findViewById(R.id.btn_comment);
		comment.performClick();
		// Cancel (null) and empty text both leave only the one served comment.
		answer(R.string.WRITE_YOUR_COMMENT, null);
		comment.performClick();
		answer(R.string.WRITE_YOUR_COMMENT, "");
		assertEquals(1, comments(POST).length());

		comment.performClick();
		answer(R.string.WRITE_YOUR_COMMENT, "Good dog");
		waitForToast(R.string.COMMENT_SUCCESS);
		// The new comment is second, after the one served with the post.
		assertEquals("Good dog", comments(POST).getJSONObject(1).getString("message"));
	}

	@Test
	public void shareChooserListsSendTargetsAndStartsThePickedOne() throws Exception {
		// Both apps take ACTION_SEND with text/plain, so the share chooser lists both.
		install("com.example.mail", "Mail", Intent.ACTION_SEND);
		install("com.facebook.katana", "Facebook", Intent.ACTION_SEND);
		row(POST).findViewById(R.id.btn_share).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < chooser.getListView().getAdapter().getCount(); i++) {
			// Each chooser row is built through its adapter so that its label view can be read.
			View view = chooser.getListView().getAdapter().getView(i, null, new FrameLayout(_activity));
			labels.add(((TextView) view.findViewById(R.id.shareAppLabel)).getText().toString());
		}
		assertEquals(Arrays.asList("Mail", "Facebook"), labels);

		shadowOf(chooser).clickOnItem(labels.indexOf("Mail"));
		Intent sent = shadowOf(_activity).getNextStartedActivity();
		// The picked app's activity is started by its explicit component.
		assertEquals(new ComponentName("com.example.mail", "com.example.mail.Activity"), sent.getComponent());
		assertEquals("", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The subject is empty, and the text is a newline followed by the post's link.
		assertEquals("\n" + item(POST)._itemLink, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void pickingFacebookInChooserSharesThroughTheFacebookApp() throws Exception {
		// This Facebook app also takes the platform activity action, which the started intent must
		// use.
		install("com.facebook.katana", "Facebook", Intent.ACTION_SEND, "com.facebook.platform.PLATFORM_ACTIVITY");
		// The SDK talks only to a Facebook app that lists the dialog versions it takes (its
		// PlatformProvider) and is signed by Facebook; on an emulator ("generic") a debug build of
		// this app takes any signature.
		ProviderInfo provider = new ProviderInfo();
		provider.authority = "com.facebook.katana.provider.PlatformProvider";
		provider.packageName = "com.facebook.katana";
		provider.name = "com.facebook.katana.provider.PlatformProvider";
		shadowOf(_activity.getPackageManager()).addOrUpdateProvider(provider);
		TestSupport.registerProvider(provider.authority, "version", 20121101, 20130502, 20130618, 20131107, 20140204,
				20140324, 20140701, 20141001, 20141028, 20141107, 20141218);
		ShadowBuild.setBrand("generic");
		// Debuggable together with the generic brand meets the signature condition described
		// above.
		_activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

		row(POST).findViewById(R.id.btn_share).performClick();
		// The Facebook app is the only chooser entry in this test, so it sits at index 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent dialog = shadowOf(_activity).getNextStartedActivity();
		assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", dialog.getAction());
		assertEquals("com.facebook.katana", dialog.getPackage());
		// The post's link travels in the method arguments bundle under LINK.
		assertEquals(item(POST)._itemLink, dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("LINK"));
	}

	@Test
	public void shareSignedInPostsLinkToOwnFeed() throws Exception {
		signIn(PUBLISH);
		// This share button asks for a message and then posts to the user's own feed.
		row(POST).findViewById(R.id.btn_share2).performClick();
		answer(R.string.WRITE_SOMETHING, "Look at this");
		waitForToast(R.string.SHARE_SUCCESS);
		// The newest entry of the user's feed comes first.
		JSONObject shared = graph("me/feed").getJSONArray("data").getJSONObject(0);
		assertEquals("Look at this", shared.getString("message"));
		assertEquals(item(POST)._itemLink, shared.getString("link"));
	}

	@Test
	public void postPhotoUploadsFileWithMessageToPage() throws Exception {
		signIn(PUBLISH);
		File photo = File.createTempFile("photo", ".png");
		// A real PNG is downloaded so that the uploaded bytes can be compared afterwards.
		try (InputStream in = new URL("http://localhost:8089/images/upload_me.png").openStream()) {
			Files.write(photo.toPath(), in.readAllBytes());
		}
		// A one-element array lets the callback report that the upload completed.
		boolean[] uploaded = {false};
		new FBSocialActions(_activity, null).postPhoto(Uri.fromFile(photo), () -> uploaded[0] = true);
		// The upload asks for its message in the same dialog that comments use.
		answer(R.string.WRITE_YOUR_COMMENT, "My dog");
		waitForToast(R.string.PHOTO_UPLOAD_SUCCESS);
		assertTrue(uploaded[0]);
		// The page's newest post must carry the message and a picture whose bytes equal the
		// uploaded file.
		JSONObject top = graph("100200300/feed?limit=1").getJSONArray("data").getJSONObject(0);
		assertEquals("My dog", top.getString("message"));
		try (InputStream in = new URL(top.getString("picture")).openStream()) {
			assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), in.readAllBytes()));
		}
	}

	@Test
	public void postPhotoRefusedByPageShowsInfoAndStopsPosting() throws Exception {
		// The stubbed settings refuse photos, so the upload must turn canPost off and show the
		// info dialog.
		TestSupport.stub("settings", "{\"photos_allowed\":false}");
		signIn(PUBLISH);
		File photo = File.createTempFile("photo", ".png");
		// Any bytes will do, since only the refusal is checked.
		Files.write(photo.toPath(), new byte[] {1, 2, 3});
		FBAppTemplateApplication app = (FBAppTemplateApplication) _activity.getApplication();
		new FBSocialActions(_activity, null).postPhoto(Uri.fromFile(photo), () -> { });
		answer(R.string.WRITE_YOUR_COMMENT, "My dog");
		TestSupport.waitFor(() -> !app.canPost());
		assertEquals("Funny Dogs cannot post photos to this page.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private void signIn(List<String> permissions) {
		Session.openActiveSessionWithAccessToken(_activity, AccessToken.createFromExistingAccessToken(
				"token", null, null, AccessTokenSource.TEST_USER, permissions), null);
		// Idling runs the work that opening the session posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The user signs in, or grants the permissions, in the web dialog of the LoginActivity that the
	 * main screen started; its result goes back to the main screen.
	 */
	private void acceptLoginDialog() throws Exception {
		// The main screen started LoginActivity for a result; that request's intent is passed to a
		// separate controller for the login activity.
		ShadowActivity.IntentForResult request = shadowOf(_activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, request.intent);
		// Gives the login activity the calling package it would have when started for a result,
		// set before setup runs its creation.
		shadowOf(login.get()).setCallingPackage(_activity.getPackageName());
		login.setup();
		// The web dialog's WebView is found inside the latest dialog's view tree.
		WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// A success redirect carrying a new token with a 3600-second expiry completes the login as
		// if the user had accepted.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success#access_token=token2&expires_in=3600");
		TestSupport.waitFor(login.get()::isFinishing);
		// The login's result code and intent are handed back to the main screen, which passes them
		// on to the session.
		shadowOf(_activity).receiveResult(request.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first WebView found, or null when the tree holds none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The loop runs only while the view is a ViewGroup; any other view falls through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = findWebView(((ViewGroup) view).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return null;
	}

	private FeedItem item(String id) {
		return _activity.getAdapter().getItem(position(id));
	}

	/** The list row that shows the post, as the feed list makes it. */
	private FeedView row(String id) {
		// A null convertView and a fresh parent build a new row for the post's position.
		return (FeedView) _activity.getAdapter().getView(position(id), null, new FrameLayout(_activity));
	}

	private int position(String id) {
		FeedAdapterWithAds2 adapter = _activity.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Positions whose item is null are skipped before the ids are compared.
			if (adapter.getItem(i) != null && adapter.getItem(i)._id.equals(id)) {
				return i;
			}
		}
		// Failing with the id shows which post the feed lacked.
		throw new AssertionError("no row for " + id);
	}

	/** Answers the text dialog: null presses Cancel, else the text is typed and Ok pressed. */
	private void answer(int titleId, String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the title confirms the expected dialog is the one being answered.
		assertEquals(_activity.getString(titleId), shadowOf(dialog).getTitle().toString());
		if (text == null) {
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		} else {
			((EditText) shadowOf(dialog).getView()).setText(text);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Idling runs whatever the pressed button posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForToast(int stringId) throws Exception {
		String text = _activity.getString(stringId);
		// Polls until the latest toast shows this string.
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Installs an app whose activity takes the given actions (ACTION_SEND with text/plain). */
	private void install(String packageName, String label, String... actions) throws Exception {
		ShadowPackageManager pm = shadowOf(_activity.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		ComponentName activity = new ComponentName(packageName, packageName + ".Activity");
		// Registers the app's activity so the intent filters below can be attached to it.
		pm.addActivityIfNotPresent(activity);
		for (String action : actions) {
			IntentFilter filter = new IntentFilter(action);
			// CATEGORY_DEFAULT is needed for the activity to match implicit intents passed to
			// startActivity.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if (action.equals(Intent.ACTION_SEND)) {
				// Only send filters get text/plain, so the share intent's type matches them.
				filter.addDataType("text/plain");
			}
			pm.addIntentFilterForActivity(activity, filter);
		}
	}

	private static int likes(String id) throws Exception {
		// Reads the post's like count from its likes summary.
		return graph(id).getJSONObject("likes").getJSONObject("summary").getInt("total_count");
	}

	private static JSONArray comments(String id) throws Exception {
		return graph(id).getJSONObject("comments").getJSONArray("data");
	}

	private static JSONObject graph(String path) throws Exception {
		// The path is appended to the versioned Graph API base as given, query string included.
		try (InputStream in = new URL("https://graph.facebook.com/v2.2/" + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
