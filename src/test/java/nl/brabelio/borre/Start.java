/*
 * Replays a scripted session against MainActivity, turning each word of taps into a back press, a
 * bridge alert or a link, and printing one line per word. A link the client does not override is
 * loaded and its onPageStarted is fired by hand, because the shadow WebView never calls the client
 * itself. The page variable tracks the current page so that relative words resolve against it.
 * screen and describe turn the visible view and any started intent into text.
 */
package nl.brabelio.borre;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric stands in for the Android host. Starts MainActivity, then does what the
 * host does for each word of the system property taps and prints what the app did:
 * mvn -q test -Dtest=Start -Dtaps="form.html back alert:Hallo https://example.org/ ..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = activity.findViewById(R.id.webView1);
		ShadowWebView shadowWeb = shadowOf(web);
		WebViewClient client = shadowWeb.getWebViewClient();
		String page = shadowWeb.getLastLoadedUrl();
		System.out.println("started, page " + page);
		// An empty or unset property splits into one empty word, which the next line skips.
		for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
			if (tap.isEmpty()) continue;
			System.out.print(tap + " -> ");
			if (tap.equals("back")) {
				shadowOf(Looper.getMainLooper()).idle();
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				System.out.println("last load " + shadowWeb.getLastLoadedUrl() + ", finishing " + activity.isFinishing()
						+ ", on screen " + screen(activity));
			} else if (tap.startsWith("alert:")) {
				((MainActivity.JavaScriptInterface) shadowWeb.getJavascriptInterface("android")).alert(tap.substring(6));
				// The dialog is read back rather than returned, since alert returns nothing.
				ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
				System.out.println("dialog " + dialog.getTitle() + ": " + dialog.getMessage());
			} else {
				String url = tap.contains(":") ? tap : page.substring(0, page.lastIndexOf('/') + 1) + tap;
				String before = screen(activity);
				Intent started;
				// There are three outcomes: not overridden means a page load; overridden with a
				// started intent means an outside app; otherwise a change of screen means the
				// video is shown, and no change means the link was swallowed.
				if (!client.shouldOverrideUrlLoading(web, url)) {
					// Only loaded pages update page, so later relative words resolve against the
					// last real page.
					web.loadUrl(page = url);
					client.onPageStarted(web, url, null);
					System.out.println("page " + url + ", vertical scroll bar " + web.isVerticalScrollBarEnabled());
				} else if ((started = shadowOf(activity).getNextStartedActivity()) != null) {
					System.out.println("started " + describe(started));
				} else {
					String shown = screen(activity);
					System.out.println(shown.equals(before) ? "swallowed" : "on screen " + shown);
				}
			}
		}
	}

	private static String screen(MainActivity activity) {
		// The content root's first child is either the page layout or the video group.
		View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		if (shown.getId() == R.id.FrameLayout1) return "the page layout";
		boolean keptOn = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
		// Outside the page layout, the first child is taken to be a group whose first child is the
		// VideoView.
		return "video " + shadowOf((VideoView) ((ViewGroup) shown).getChildAt(0)).getVideoURIString() + ", screen kept on " + keptOn;
	}

	private static String describe(Intent intent) {
		// A missing data URI or type prints as "null".
		StringBuilder s = new StringBuilder(intent.getAction() + " " + intent.getData() + " " + intent.getType());
		Bundle extras = intent.getExtras();
		// Without extras, no pairs are printed; a nested Intent, such as a chooser's EXTRA_INTENT,
		// is described recursively in brackets, and String[] uses Arrays.toString because an
		// array's own toString shows no elements.
		for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
			Object value = extras.get(key);
			s.append(" ").append(key).append("=").append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
					: value instanceof String[] ? Arrays.toString((String[]) value) : value);
		}
		return s.toString();
	}
}
