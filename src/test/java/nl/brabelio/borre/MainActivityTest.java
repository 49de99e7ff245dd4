/*
 * Tests MainActivity under Robolectric by calling its WebViewClient, its key handling and its page
 * bridge directly, then reading what the activity started, loaded or put on screen. Before each
 * test, launch builds a fresh activity and caches its WebView, that view's shadow and the
 * installed client, so no state carries over between tests. The helpers read shared state:
 * pressBack sends a full back press, screenKeptOn reads the window flags, and
 * assertPageLayoutShown checks which layout fills the content root.
 */
package nl.brabelio.borre;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Base of the bundled asset pages; page URLs are built from it so they match what the activity
	 * loads.
	 */
	private static final String PAGES = "file:///android_asset/";
	private MainActivity activity;
	private WebView web;
	private ShadowWebView shadowWeb;
	private WebViewClient client;

	@Before
	public void launch() {
		// setup() creates, starts and resumes the activity, so the layout exists and the start
		// page load has been issued before the views are looked up.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = activity.findViewById(R.id.webView1);
		shadowWeb = shadowOf(web);
		// The shadow WebView loads nothing itself, so the tests call this client's callbacks the
		// way a real WebView would.
		client = shadowWeb.getWebViewClient();
	}

	private void pressBack() {
		// Posted main-thread work runs first, so earlier callbacks have settled before the key
		// arrives.
		shadowOf(Looper.getMainLooper()).idle();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private boolean screenKeptOn() {
		// The AND with FLAG_KEEP_SCREEN_ON is nonzero only when that bit is set, whatever other
		// window flags are on.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private void assertPageLayoutShown() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The page layout counts as shown when FrameLayout1 is the first child of the content
		// root; during video that child is the group holding the VideoView.
		assertEquals(R.id.FrameLayout1, content.getChildAt(0).getId());
	}

	@Test
	public void launchLoadsStartPageWithScriptsAndBridge() {
		assertEquals(PAGES + "index.html", shadowWeb.getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertNotNull(shadowWeb.getJavascriptInterface("android"));
	}

	@Test
	public void webLinksOpenOutsideAndStoreLinksInTheMarket() {
		// True means the client handled the link itself; the last loaded URL staying on index.html
		// shows the WebView did not navigate.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/a"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/a", view.getDataString());
		assertEquals(PAGES + "index.html", shadowWeb.getLastLoadedUrl());

		// A store web link is rewritten to the market scheme with the same query.
		client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=nl.brabelio.borre");
		assertEquals("market://details?id=nl.brabelio.borre", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void mailLinkOpensChooserWithAddressSubjectAndBody() {
		// The address before '?' becomes a one-element EXTRA_EMAIL array, and the subject and body
		// parameters become EXTRA_SUBJECT and EXTRA_TEXT.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.org?subject=Vraag&body=Hallo"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("E-mail versturen", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertArrayEquals(new String[] { "info@example.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Vraag", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hallo", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private ShadowVideoView playVideo() {
		// The intro.mp4 asset link is played from the raw resource R.raw.intro, as the URI check
		// below shows.
		assertTrue(client.shouldOverrideUrlLoading(web, PAGES + "intro.mp4"));
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Video layout: the content root's first child is a group whose first child is the
		// VideoView.
		ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
		assertEquals("android.resource://nl.brabelio.borre/" + R.raw.intro, video.getVideoURIString());
		assertTrue(screenKeptOn());
		return video;
	}

	@Test
	public void videoPlaysFullScreenUntilCompletionBackOrError() {
		// Each of the three exits (completion, back, error) starts from a fresh playVideo, and
		// each must bring back the page layout.
		playVideo().getOnCompletionListener().onCompletion(new MediaPlayer());
		assertPageLayoutShown();
		assertFalse(screenKeptOn());

		playVideo();
		pressBack();
		assertPageLayoutShown();
		assertFalse(screenKeptOn());
		assertFalse(activity.isFinishing());

		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener.
		assertTrue(playVideo().getOnErrorListener().onError(new MediaPlayer(), 1, 0));
		assertPageLayoutShown();
	}

	@Test
	public void onlyTheMenuInterfaceLinkIsSwallowed() {
		// Only the menu host is consumed; other interface links return false and are left to the
		// WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, "interface://menu/"));
		assertFalse(client.shouldOverrideUrlLoading(web, "interface://other/x"));
	}

	@Test
	public void backStepsThroughRecordedPagesThenFinishes() {
		// False means the WebView loads the page itself; the client records each load it sees.
		assertFalse(client.shouldOverrideUrlLoading(web, PAGES + "form.html"));
		client.shouldOverrideUrlLoading(web, PAGES + "form.html");
		client.shouldOverrideUrlLoading(web, PAGES + "index.html");
		// With three recorded loads, two back presses stay in the app (the first runs
		// history.back() through a loaded script URL), and the third finishes the activity.
		pressBack();
		assertFalse(activity.isFinishing());
		assertTrue(shadowWeb.getLastLoadedUrl().contains("history.back()"));
		pressBack();
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void verticalScrollBarShowsOnFormPagesOnly() {
		// The scroll bar follows the page being started: on for form.html, off for index.html; a
		// null favicon is accepted.
		client.onPageStarted(web, PAGES + "form.html", null);
		assertTrue(web.isVerticalScrollBarEnabled());
		client.onPageStarted(web, PAGES + "index.html", null);
		assertFalse(web.isVerticalScrollBarEnabled());
	}

	@Test
	public void pageAlertShowsDialogThatOkDismisses() {
		((MainActivity.JavaScriptInterface) shadowWeb.getJavascriptInterface("android")).alert("Hallo!");
		// The bridge's alert opens a dialog, which is fetched as the latest one shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Borre", shadowOf(dialog).getTitle());
		assertEquals("Hallo!", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dismissal is posted, so the looper must idle before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
