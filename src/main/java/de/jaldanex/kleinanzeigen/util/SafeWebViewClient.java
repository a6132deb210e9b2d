/*
 * Intercepts every navigation in a WebView and routes it by scheme. http and https links to hosts
 * ending in one of the listed domains load directly; other hosts load only after the user confirms
 * a dialog. mailto links open an email chooser, and any other scheme is handed to the system as a
 * view intent. Page start and finish callbacks are forwarded to the listener given at
 * construction.
 */
package de.jaldanex.kleinanzeigen.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;

import de.jaldanex.kleinanzeigen.free.R;

public final class SafeWebViewClient extends WebViewClient {

	private static final String[] trustedDomains = {
			".ebay-kleinanzeigen.de", ".markt.de", ".quoka.de", ".dhd24.com", ".kalaydo.de"
	};

	private PageEventListener pageListener;
	private AppCompatActivity activity;

	public SafeWebViewClient(final AppCompatActivity activity, PageEventListener pageListener) {
		this.activity = activity;
		this.pageListener = pageListener;
	}

	/**
	 * Matching looks only at the host suffix of the target URL; scheme, path and the currentUrl
	 * argument play no part.
	 */
	private boolean isTrustedUrl(String currentUrl, String url) {
		Uri uri = Uri.parse(url);
		for (String domain : trustedDomains) {
			if (uri.getHost().endsWith(domain)) {
				return true;
			}
		}
		return false;
	}

	private void showDangerousUrlDialog(final WebView webView, final String url) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Back cannot dismiss the dialog; yes loads the URL in the same WebView and no only closes
		// it.
		builder.setCancelable(false)
				.setTitle(R.string.dangerous_url_title)
				.setMessage(activity.getString(R.string.dangerous_url_message, Uri.parse(url).getHost()))
				.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						webView.loadUrl(url);
					}
				})
				.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onPageFinished(WebView view, String url) {

		super.onPageFinished(view, url);

		pageListener.onPageFinish(view, url);

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		pageListener.onPageStart(view, url, favicon);
	}

	/**
	 * Returning true in every case stops the WebView from loading anything by itself, so pages
	 * load only through the explicit loadUrl calls here; a null URL is consumed with no action.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		if (url != null) {
			if ((url.startsWith("http://") || url.startsWith("https://"))) {
				if (isTrustedUrl(view.getUrl(), url)) {
					view.loadUrl(url);
				} else {
					showDangerousUrlDialog(view, url);
				}
			} else if (url.startsWith("mailto:")) {
				try {
					MailTo mailTo = MailTo.parse(url);
					// Only the recipient comes from the mailto link; the subject is always the app
					// name. Any failure, such as no mail app, ends in a toast.
					ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
					intentBuilder.setType("message/rfc822");
					intentBuilder.addEmailTo(mailTo.getTo());
					intentBuilder.setSubject(activity.getString(R.string.app_name));
					intentBuilder.startChooser();
				} catch (Exception e) {
					DialogUtils.showShortToast(activity, R.string.error_no_mail_app);
				}
			} else {
				try {
					// Any other scheme goes to whichever app handles the URI; if none can be
					// started, a toast is shown.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					DialogUtils.showShortToast(activity, R.string.error_link_type_not_supported);
				}
			}
		}
		return true;
	}

	public interface PageEventListener {
		void onPageStart(WebView view, String url, Bitmap favicon);

		void onPageFinish(WebView view, String url);
	}
}
