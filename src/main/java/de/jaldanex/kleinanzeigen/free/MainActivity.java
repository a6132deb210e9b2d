/*
 * The free edition of the main activity, which adds an ad banner to the shared MainActivity.
 * onCreate marks the app as non-pro before the base setup runs. initAnalytics schedules
 * showAdBanner for 500 ms later. showAdBanner inflates the banner into ad_super_container, builds
 * one shared AdRequest and loads it. The lifecycle callbacks forward pause, resume and destroy to
 * the AdView once it exists. A network error while the device is online leads to an ad blocker
 * dialog.
 */
package de.jaldanex.kleinanzeigen.free;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.jaldanex.kleinanzeigen.util.AppSettings;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.Tracker;

import timber.log.Timber;

public class MainActivity extends de.jaldanex.kleinanzeigen.MainActivity {

	private AdView adView;
	/**
	 * The request is static, so it is built once per process and reused by later instances of this
	 * activity.
	 */
	private static AdRequest adRequest;

	private boolean hasInternetConnection() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network the result is false; otherwise it is true only when that network
		// is connected or connecting.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	@Override
	public void initAnalytics() {
		super.initAnalytics();

		// The banner is added 500 ms after analytics start, and is skipped if the activity has
		// begun finishing by then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					showAdBanner();
				}
			}
		}, 500);
	}

	protected void showAdBanner() {
		try {
			final LinearLayout container = findViewById(R.id.ad_super_container);
			container.setVisibility(View.VISIBLE);
			final View adContainer = LayoutInflater.from(this).inflate(R.layout.create_free, container, false);
			// Index 0 puts the banner before any existing children of the container.
			container.addView(adContainer, 0);

			adView = adContainer.findViewById(R.id.adView);

			if( adRequest == null ) {
				final AdRequest.Builder builder = new AdRequest.Builder();
				builder.addTestDevice("1592BE46E83D47FA0F3F5CCB47675EAC");
				builder.addTestDevice("9E3D081950A583261599EC483275CEFE");
				adRequest = builder.build();
			}
			
			// a network error while the device is online points to an ad blocker
			adView.setAdListener(new AdListener(){ 
				@Override public void onAdFailedToLoad(final int errorCode) {
					if( !isFinishing() ) {
						// Other error codes, and network errors while offline, are ignored.
						if( errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR && hasInternetConnection() ) {
							DialogUtils.showErrorDialogTitled(MainActivity.this, R.string.adblocker_title, R.string.adblocker_message );
							Tracker.logEvent(Tracker.TrackingEvent.AdBlockMessageShown);
						}
					}
				}
			});
			
			adView.loadAd(adRequest);
		} catch(Exception e) {
			Timber.e(e, "Unexpected error");
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// This is set before super.onCreate so the base class setup already sees the free mode.
		AppSettings.isPro = false;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// adView stays null until the delayed banner is shown, so these null checks cover pause
		// and destroy arriving before that.
		if( adView != null )
			adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if( adView != null )
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if( adView != null )
			adView.resume();
	}
}
