/*
 * Shows a web page whose title, URL and optional share menu come from fragment arguments.
 * onCreateView reads those arguments, configures the WebView with LinkWebViewClient and starts the
 * load. The client keeps http and https links inside the view, sends mailto links to an email
 * chooser, and passes every other scheme to an ACTION_VIEW intent. It also shows the progress view
 * when a page starts and hides it when the page finishes. handleBackPress walks back through the
 * web history before the host pops the fragment.
 */
package de.jaldanex.kleinanzeigen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ShareCompat;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.util.Checkable;
import de.jaldanex.kleinanzeigen.util.DialogUtils;

/**
 * Fragment showing a web page in a WebView
 *
 */
public class WebViewFragment extends BaseFragment implements Checkable {

	private WebView webView;
	private String urlToLoad;
	private String actionBarTitle;
	private View progressView;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setRetainInstance(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_webview, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

		// getArguments() must not be null here; callers such as MainFragment always set a Bundle
		// before showing this fragment.
		actionBarTitle = getArguments().getString("ARGS_ACTION_BAR_TITLE");
		urlToLoad = getArguments().getString("ARGS_URL_TO_LOAD");
		// The share menu appears only when ARGS_ENABLE_SHARE is true; the help and terms calls in
		// MainFragment never set it, so those pages show no menu.
		setHasOptionsMenu(getArguments().getBoolean("ARGS_ENABLE_SHARE", false));

		final View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = rootView.findViewById(R.id.web_view);
		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setDomStorageEnabled(true);
		// DOM storage and the web database are kept in the app-private "databases" directory.
		final String databasePath = getActivity().getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDatabaseEnabled(true);
		webView.loadUrl(urlToLoad);
		webView.getSettings().setJavaScriptEnabled(true);

		progressView = rootView.findViewById(R.id.web_view_progress);
		
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_share) {
			// getOriginalUrl gives the URL that started the current page; a null or blank value
			// skips sharing, yet the item still counts as handled.
			final String url = webView.getOriginalUrl();
			if (url != null && url.trim().length() > 0) {
				final Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// The shared text is the send_to_prefix string formatted with the page URL.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_to_prefix, url));
				sendIntent.setType("text/plain");
				final Intent chooser = Intent.createChooser(sendIntent, getResources().getText(R.string.send_to_title));
				startActivity(chooser);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// actionBarTitle is already set here because onCreateView runs before onResume.
		getMainActivity().getSupportActionBar().setTitle(actionBarTitle);
		getMainActivity().getSupportActionBar().setSubtitle(null);
		getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setFabState(MainActivity.MainFabState.DISABLED);
	}

	private class LinkWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// http and https links are loaded in this same WebView instead of being handed to
			// another app.
			if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
				view.loadUrl(url);
				return false;
			} else if (url != null && url.startsWith("mailto:")) {
				// Only the recipient is taken from the mailto link; the subject is always the app
				// name. A parse failure or a missing mail app ends in a toast.
				try {
					final MailTo mailTo = MailTo.parse(url);

					final ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getMainActivity());
					builder.setType("message/rfc822");
					builder.addEmailTo(mailTo.getTo());
					builder.setSubject(getString(R.string.app_name));
					builder.startChooser();
				} catch (Exception e) {
					DialogUtils.showShortToast(getActivity(), R.string.error_no_mail_app);
				}
				return true;
			} else {
				// Any other scheme goes to whichever app handles ACTION_VIEW; startActivity throws
				// when none exists, and that is shown as a toast. Returning true keeps the WebView
				// from loading the link itself.
				final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(i);
				} catch (Exception e) {
					DialogUtils.showShortToast(getActivity(), R.string.error_link_type_not_supported);
				}
				return true;
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressView.setVisibility(View.GONE);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Goes back in the web view history if possible, otherwise stops loading.
	 *
	 * @return true if the web view went back
	 */
	@Override
	public boolean handleBackPress() {
		// A false result leaves the Back press to the caller, which can then leave this screen.
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			webView.stopLoading();
			return false;
		}
	}
}
