/*
 * Hosts a web app built from bundled HTML assets in a WebView and decides how each link it opens
 * is handled. onCreate connects a WebViewClient subclass, a plain chrome client and a JavaScript
 * bridge named "android", then loads index.html. shouldOverrideUrlLoading passes http(s) and
 * mailto links to other apps and plays .m4v/.mp4 links from raw resources in a VideoView that
 * replaces the layout. It also records visited .html pages, and onBackPressed reads that list to
 * choose between stepping back inside the page and leaving the activity. During playback the
 * screen is kept on until back, completion or an error puts the saved FrameLayout back.
 */
package nl.brabelio.borre;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

	private WebView mWebView;
	private MyWebViewClient mWebViewClient; 
	private WebChromeClient mWebChromeClient;
	private JavaScriptInterface mInterface;
	
	/**
	 * Shows the message in a dialog titled with the app name; its OK button only dismisses the
	 * dialog.
	 */
	private void alert(String message) {
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message).setPositiveButton("OK", new OK()).show();
	}

	@Override
	public void onBackPressed() {
		mWebChromeClient.onHideCustomView();
		// Only .html URLs passed through shouldOverrideUrlLoading are recorded, so page history is
		// tracked there and the start page is not in it; each step back drops the last page. The
		// script closes an open jQuery Mobile popup if there is one, otherwise steps back in the
		// page history.
		if (mWebViewClient.mHistory.size() > 0) {
			mWebViewClient.mHistory.remove(mWebViewClient.mHistory.size() - 1);
			mWebView.loadUrl("javascript:void((typeof jQuery<'u'&&$.mobile.popup.active)?$.mobile.popup.active._close():history.back())");
		}
		else super.onBackPressed();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before the try block so that the catch can still show an error dialog if
		// inflating the layout or setting up the WebView throws.
		mInterface = new JavaScriptInterface(this);
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			
			mWebView = findViewById(R.id.webView1);
			mWebView.setBackgroundColor(Color.BLACK);
			mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebChromeClient = new WebChromeClient();
			mWebView.setWebChromeClient(mWebChromeClient);
			mWebViewClient = new MyWebViewClient(this);
			mWebView.setWebViewClient(mWebViewClient);
			// Page scripts reach the bridge's @JavascriptInterface methods as window.android, for
			// example android.alert("text").
			mWebView.addJavascriptInterface(mInterface, "android");
			final WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDatabaseEnabled(true);
			settings.setDomStorageEnabled(true);
			// Content is always loaded fresh and never taken from the WebView cache.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowFileAccess(true);

			mWebView.loadUrl("file:///android_asset/index.html");
		} catch (Exception e) { 
			String m = e.getMessage();
			if (m == null) m = e.toString();
			// A message that spans several lines is shown as it is, while a one-line message gets
			// the ERROR string resource in front of it.
			if (m.indexOf('\n')!=-1) mInterface.alert(m);
			else mInterface.alert(getString(R.string.ERROR)+m);
		} 
	}

	private class OK implements OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	
	/**
	 * Bridge object exposed to page JavaScript; the context it holds is the activity, so its
	 * dialogs appear over the activity.
	 */
	public final class JavaScriptInterface  {
		private Context mContext;
		
		public JavaScriptInterface(Context context){
			mContext = context;
		}
		
		/**
		 * On newer API levels, only methods with this annotation can be called from JavaScript.
		 */
		@JavascriptInterface
		public void alert(String s){
			new AlertDialog.Builder(mContext).setTitle(R.string.app_name).setMessage(s)
			.setPositiveButton(R.string.OK, new OK()).show();
		}
        private class OK implements OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }
	}

	/**
	 * Keeps the page history that onBackPressed uses and the state of the video currently playing,
	 * and receives the player's completion and error callbacks.
	 */
	private class MyWebViewClient extends WebViewClient implements
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		/**
		 * Holds .html URLs in the order they were visited, never with the same URL twice in a row;
		 * onBackPressed removes the last one on each back press.
		 */
		public ArrayList<String> mHistory;
		private final Activity mActivity;
		private FrameLayout mContentView;
		private FrameLayout mVideoContainer;
		private VideoView mVideoView;

		public MyWebViewClient(final Activity activity) {
			mActivity = activity;
			mHistory = new ArrayList<String>();
			// Runs after setContentView in onCreate, so this finds the layout's frame, which is
			// put back on screen when video playback ends.
			mContentView = mActivity.findViewById(R.id.FrameLayout1);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			final Pattern patternURL = Pattern.compile("https?:.*");
			final Pattern patternStore = Pattern.compile("https?:/*play.google.com/.*?([^/]*)");
			final Pattern patternMailTo = Pattern.compile("mailto:.*");
			final Pattern patternFile = Pattern.compile(".*/(.*)\\.(m4v|mp4)");
			final Pattern patternInterface = Pattern.compile("interface://(\\w+)/(.*)");
			if (url != null) { // laat zelf externe url's en mailto: afhandelen
				
				if (patternURL.matcher(url).matches()) {
					Matcher m = patternStore.matcher(url);
					url = m.matches() ? "market://" + m.group(1) : url;
					// Returning true keeps the WebView on the current page while the other app
					// handles the link.
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				} 
				
				if (patternMailTo.matcher(url).matches()) {
					// The recipient, subject and body of the mailto link are copied into an
					// ACTION_SEND intent shown in a chooser.
					final MailTo mailTo = MailTo.parse(url);
					view.getContext().startActivity(Intent.createChooser(
							new Intent(Intent.ACTION_SEND)
									.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() })
									.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject()).putExtra(Intent.EXTRA_TEXT, mailTo.getBody())
									.setType("text/plain"), "E-mail versturen"));
					return true;
				} 
				
				if (patternFile.matcher(url).matches()) {
					Matcher m = patternFile.matcher(url);
					if (m.matches()) {
						mVideoContainer = new FrameLayout(mActivity);
						// Catches the back key while the video has focus, because the video
						// container replaces the layout that holds the WebView.
						class MyVideoView extends VideoView {
							private FrameLayout mContentView;
							public MyVideoView(Context context, FrameLayout contentView) {
								super(context);
								mContentView = contentView;
							}

							public boolean onKeyDown(int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									stopPlayback();
									setVisibility(View.GONE);
									mContentView.setVisibility(View.VISIBLE);
									// Does the same as onCompletion: puts the saved layout back,
									// lets the screen turn off and moves the WebView back one
									// page.
									mActivity.setContentView(mContentView);
									MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
									mWebView.goBack();
									return true;
								}
								return super.onKeyDown(keyCode, event);
							}
						}
						mVideoView = new MyVideoView(view.getContext(), mContentView);
						mVideoContainer.addView(mVideoView);
						FrameLayout.LayoutParams videoContainerLayout = new FrameLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
						mVideoContainer.setLayoutParams(videoContainerLayout);
						mVideoView.setLayoutParams(videoContainerLayout);
						MainActivity.this.setContentView(mVideoContainer);
						mVideoView.setVideoURI(Uri.parse("android.resource://" + view.getContext().getPackageName() + "/" 
								+ MainActivity.this.getResources().getIdentifier(m.group(1), "raw", MainActivity.this.getPackageName())));
						mVideoView.setMediaController(new MediaController(view.getContext()));
						mVideoView.requestFocus();
						// Both callbacks go to this client's onCompletion and onError.
						mVideoView.setOnCompletionListener(this);
						mVideoView.setOnErrorListener(this);
						mVideoView.start();
						// Cleared again by the back key in MyVideoView, by onCompletion and by onError.
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						return true;
					}
				}
				else {
					Matcher m = patternInterface.matcher(url);
					if (m.matches() && m.group(1).equals("menu")) return true;
				}
			}
			if (url != null && url.endsWith(".html")) { // controle voor HTML formulieren
				int i = mHistory.size();
				// Example: opening a.html twice in a row records it once, so a single back press
				// leaves it.
				if (i == 0 || !(mHistory.get(i - 1).equals(url))) mHistory.add(url); // voeg alleen op'volgende' bestanden toe
			}
			// Returning false lets the WebView load the URL itself.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.setVerticalScrollBarEnabled(Pattern.compile(".*/form.html").matcher(url).matches());
		}

		/**
		 * Removes the video view and clears both video fields, so the next video link builds a new
		 * container and view.
		 */
		public void onCompletion(MediaPlayer mp) {
			mp.stop();
			mVideoView.stopPlayback();
			mVideoView.setVisibility(View.GONE);
			mVideoContainer.removeView(mVideoView);
			mVideoView = null;
			mVideoContainer.setVisibility(View.GONE);
			mVideoContainer = null;
			mContentView.setVisibility(View.VISIBLE);
			mActivity.setContentView(mContentView);
			MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mWebView.goBack();
		}

		/**
		 * Returning true marks the error as handled, so onCompletion is not called; playback stops,
		 * the page layout is restored and the screen may turn off again.
		 */
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mVideoView.stopPlayback();
			mActivity.setContentView(mContentView);
			MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			return true;
		}
	}
}
