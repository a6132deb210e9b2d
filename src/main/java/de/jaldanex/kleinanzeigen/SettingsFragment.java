/*
 * Settings screen that shows each stored preference as a summary, validates what the user types,
 * checks marketplace logins in the background and moves the template database to or from a backup.
 * While the fragment is started it listens to its shared preferences: each change is validated,
 * may start a LoginCheckTask, and ends with a fresh pass of summaries. The export and import menu
 * items store the chosen action in pendingAction, and it runs only after both storage permissions
 * are known to be granted, either at once in onClick or later in onRequestPermissionsResult.
 */
package de.jaldanex.kleinanzeigen;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import de.jaldanex.kleinanzeigen.category.EbayWebClient;
import de.jaldanex.kleinanzeigen.category.QuokaPortal;
import de.jaldanex.kleinanzeigen.category.SearchApi;
import de.jaldanex.kleinanzeigen.dialog.CreateTemplateDialog;
import de.jaldanex.kleinanzeigen.dialog.ProgressDialogFragment;
import de.jaldanex.kleinanzeigen.exception.ConfigException;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.storage.TemplateDatabase;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class SettingsFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnClickListener {

	/**
	 * The template transfer chosen in the menu, waiting for storage permission; it is cleared
	 * after it runs once, and a permission result that fails any check leaves it as is.
	 */
	private Runnable pendingAction;

	/**
	 * Logs in with an email and password on a background thread while a cancellable progress
	 * dialog is shown, then reports the outcome and removes the stored password when the login
	 * fails.
	 */
	private class LoginCheckTask extends
			AsyncTask<String, Void, Boolean> {

		private final Platform portal;

		/**
		 * Picked in the constructor from the portal and shared by the background login and the
		 * cancel listener, so a cancel reaches the connector that is logging in.
		 */
		private SearchApi connector;

		private final ProgressDialogFragment progressDialog = new ProgressDialogFragment();

		/**
		 * Uses getActivity(), so the task must be created while the fragment is attached.
		 */
		LoginCheckTask(Platform portal) {
			this.portal = portal;

			switch (portal) {
			case EBAY:
				connector = EbayWebClient.getInstance(getActivity());
				break;
			case QUOKA:
				connector = QuokaPortal.getInstance(getActivity());
				break;
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Clears the connector's earlier state before each login attempt.
			connector.reset();

			// The caller passes exactly two values, email first and password second, as in
			// onSharedPreferenceChanged.
			String username = params[0], password = params[1];
			try {
				connector.login(username, password, null);
				return true;
			} catch (ConfigException e) {
				DialogUtils.showErrorDialog(getActivity(),
						R.string.pref_check_login_msg_error, e.getMessage());
				Timber.e(e);
			} catch (GeneralException e) {
				// operation aborted
				DialogUtils.showMessage(getActivity(),
						R.string.action_aborted);
			}
			// Reached after either handled exception; onPostExecute then treats the login as
			// failed.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Looked up by the same tag used when showing it in onPreExecute; none once the screen
			// has been left.
			Fragment fragment = getActivity() == null ? null : getActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
			if (fragment != null) {
				((ProgressDialogFragment) fragment).dismiss();
			}

			// The login result is logged for the portal whether it succeeded or not.
			Tracker.logAdAction(portal, result);

			if (result) {
				DialogUtils
						.showMessage(getActivity(),
								R.string.pref_check_login_msg_ok);
			} else {
				// The password cleanup below needs getActivity() for the preferences, so it is skipped when
				// getActivity() is null.
				if (getActivity() == null) {
					return;
				}

				// The password key is removed both from the default preferences and from the
				// fragment's own preference store, each with commit. That removal fires
				// onSharedPreferenceChanged, which refreshes the summary to its hint text; the
				// email is still set but the password is now empty, so no new login check starts.
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				switch (portal) {
				case EBAY:
					pref.edit()
							.remove(getString(R.string.pref_password_key))
							.commit();
					getPreferenceManager()
							.getSharedPreferences().edit()
							.remove(getString(R.string.pref_password_key))
							.commit();
					break;
				case QUOKA:
					pref.edit()
							.remove(getString(R.string.pref_password_key_quoka))
							.commit();
					getPreferenceManager()
							.getSharedPreferences().edit()
							.remove(
									getString(R.string.pref_password_key_quoka))
							.commit();
					break;
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress message is passed as a fragment argument under the key "ARGS_MESSAGE".
			Bundle bundle = new Bundle();
			bundle.putString("ARGS_MESSAGE",
					getString(R.string.pref_check_login_msg));
			progressDialog.setArguments(bundle);
			progressDialog.setCancelable(true);
			// Cancelling the dialog asks the connector to abort the login that doInBackground is
			// running.
			progressDialog
					.setCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							connector.abort();
						}
					});
			progressDialog.show(getActivity().getSupportFragmentManager(),
					ProgressDialogFragment.TAG);
		}

	}

	/**
	 * Formats install and update times with the weekday abbreviation, day.month.two-digit year and
	 * 24-hour time, with German names for the days.
	 */
	public static final DateFormat dateFormat = new SimpleDateFormat(
			"EE, dd.MM.yy HH:mm", Locale.GERMAN);

	/**
	 * Returns one asterisk per character, so "abc" becomes "***"; null gives an empty string. The
	 * mask keeps the password's length.
	 */
	private String maskPassword(String password) {
		if (password == null)
			return "";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < password.length(); i++)
			sb.append("*");
		return sb.toString();
	}

	@SuppressLint("NewApi")
	private void showAppVersion() {
		try {
			PackageInfo packageInfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			// The template version comes from the config store; 0 is taken to mean none is stored
			// there, and the parser config's file version is shown instead.
			int tpl_version = App.getInstance(getContext())
					.getConfigStore().getLastVersion();
			if (tpl_version == 0) {
				tpl_version = ParserConfig.getInstance(getContext()).getFileVersion();
			}
			// The summary string resource is filled with version name, version code, install time,
			// last update time and template version, in that order.
			String res = getString(
					R.string.app_summary_success,
					packageInfo.versionName,
					packageInfo.versionCode,
					dateFormat.format(new Date(packageInfo.firstInstallTime)),
					dateFormat.format(new Date(packageInfo.lastUpdateTime)),
					tpl_version);

			findPreference(getString(R.string.pref_app_version)).setSummary(res);
		} catch (PackageManager.NameNotFoundException e) {
			// Should the app's own package not be found, an error summary replaces the version
			// details.
			Timber.e(e, "How can THAT ever happen???");
			findPreference(getString(R.string.pref_app_version)).setSummary(
					getString(R.string.app_summary_error));
		}
	}

	/**
	 * Copies the stored values into the summaries of their preferences, using hint texts where a
	 * value is missing.
	 */
	private void updatePreferenceSummaries() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// For email and name the hint text is also the default, and a value that is blank after
		// trimming shows the hint as well.
		String value = prefs.getString(getString(R.string.pref_email_key),
				getString(R.string.pref_email_comment));
		findPreference(getString(R.string.pref_email_key))
				.setSummary(
						value.trim().length() > 0 ? value
								: getString(R.string.pref_email_comment));

		// Passwords never appear in clear text: a stored value is masked, and an empty or blank
		// one shows the hint.
		value = prefs.getString(getString(R.string.pref_password_key), "");
		findPreference(getString(R.string.pref_password_key))
				.setSummary(
						value.trim().length() > 0 ? maskPassword(value)
								: getString(R.string.pref_password_comment));

		value = prefs.getString(getString(R.string.pref_name_key),
				getString(R.string.pref_name_comment));
		findPreference(getString(R.string.pref_name_key))
				.setSummary(
						value.trim().length() > 0 ? value
								: getString(R.string.pref_name_comment));

		value = prefs.getString(getString(R.string.pref_email_key_quoka),
				getString(R.string.pref_email_comment_quoka));
		findPreference(getString(R.string.pref_email_key_quoka))
				.setSummary(
						value.trim().length() > 0 ? value
								: getString(R.string.pref_email_comment_quoka));

		value = prefs.getString(getString(R.string.pref_password_key_quoka), "");
		findPreference(getString(R.string.pref_password_key_quoka))
				.setSummary(
						value.trim().length() > 0 ? maskPassword(value)
								: getString(R.string.pref_password_comment_quoka));

		// The postal code shows the mandatory-field hint when unset, but a stored empty string is
		// shown as it is.
		value = prefs.getString(getString(R.string.pref_plz_key),
				getString(R.string.pref_mandatory_field_comment));
		findPreference(getString(R.string.pref_plz_key))
				.setSummary(value);

		value = prefs.getString(getString(R.string.pref_street_key),
				"");
		findPreference(getString(R.string.pref_street_key))
				.setSummary(value);

		value = prefs.getString(getString(R.string.pref_street_nr_key),
				"");
		findPreference(getString(R.string.pref_street_nr_key))
				.setSummary(value);

		value = prefs.getString(getString(R.string.pref_telephone_key),
				"");
		findPreference(getString(R.string.pref_telephone_key))
				.setSummary(value);

		value = prefs.getString(getString(R.string.pref_telephone_prefix_key),
				"");
		findPreference(getString(R.string.pref_telephone_prefix_key))
				.setSummary(value);

		value = prefs.getString(getString(R.string.pref_city_key),
				"");
		findPreference(getString(R.string.pref_city_key))
				.setSummary(value);

		// The orientation is stored as a string that holds an index into the labels array; with
		// nothing stored, "0" selects labels[0], and a stored "2" selects labels[2].
		int orientation_default = 0, orientation = Integer.valueOf(prefs
				.getString(getString(R.string.pref_freeze_orientation),
						String.valueOf(orientation_default)));
		String[] orientation_labels = getResources().getStringArray(R.array.pref_freeze_orientation_labels);

		findPreference(getString(R.string.pref_freeze_orientation))
				.setSummary(orientation_labels[orientation]);
		
		value = prefs.getString(getString(R.string.pref_imprint_key),
				"");
		findPreference(getString(R.string.pref_imprint_key))
		.setSummary(value);
		
		value = prefs.getString(getString(R.string.pref_footer_key),
				"");
		findPreference(getString(R.string.pref_footer_key))
		.setSummary(value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained instance keeps pendingAction and the login tasks bound to the same fragment
		// across configuration changes.
		setRetainInstance(true);

		// Without this call onCreateOptionsMenu would not be invoked.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		this.addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_prefs, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_export_templates) {
			// The action is stored before the dialog is shown, so it is in place when onClick or
			// the permission result runs it.
			pendingAction = new Runnable() {
				public void run() {
					transferTemplates(false);
				}
			};

			CreateTemplateDialog.show(this, false);
			return true;
		} else if (item.getItemId() == R.id.action_import_templates) {
			pendingAction = new Runnable() {
				public void run() {
					transferTemplates(true);
				}
			};

			CreateTemplateDialog.show(this, true);
			return true;
		}

		// Unhandled items return false so that other handlers get them.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

		// unregister the preferenceChangeListener
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The action runs only for this request code, with both permissions granted and the
		// fragment visible.
		if (requestCode == 1987 
				&& 2 == grantResults.length
				&& PackageManager.PERMISSION_GRANTED == grantResults[0]
				&& PackageManager.PERMISSION_GRANTED == grantResults[1]
				&& isVisible()) {
			if (pendingAction != null) {
				pendingAction.run();
				pendingAction = null;
			}
		}
	}

	@Override
	public void onStart() {
		// The listener registered below is removed again in onPause().
		super.onStart();

		// Summaries are refreshed before the listener is registered, so changes made while the
		// screen was paused show up as well.
		updatePreferenceSummaries();
		showAppVersion();

		// set up a listener whenever a key changes
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_settings);
		((MainActivity) getActivity()).getSupportActionBar().setSubtitle(null);
		((MainActivity) getActivity()).updateFab(MainActivity.MainFabState.DISABLED);
		((MainActivity) getActivity()).expandAppBar();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Neither the dialog nor the chosen button is read: the pending action runs if both
		// storage permissions are granted, and if not they are requested with the code that
		// onRequestPermissionsResult checks.
		if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
				getActivity(), "android.permission.READ_EXTERNAL_STORAGE")
				&& PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
						getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
			if (pendingAction != null) {
				pendingAction.run();
				pendingAction = null;
			}
		} else {
			requestPermissions(new String[] {
					"android.permission.READ_EXTERNAL_STORAGE",
					"android.permission.WRITE_EXTERNAL_STORAGE"
			}, 1987);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The email is read on every change, but it is only checked when its own key changed;
		// blank values pass.
		String value = prefs.getString(getString(R.string.pref_email_key), "")
				.trim();
		if (key.equals(getString(R.string.pref_email_key))
				&& !"".equals(value)
				&& !value
						.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")) {
			DialogUtils.showErrorDialog(getActivity(),
					R.string.error_invalid_email);
			//Remove invalid value
			prefs.edit().remove(getString(R.string.pref_email_key)).apply();
		}

		value = prefs
				.getString(getString(R.string.pref_email_key_quoka), "").trim();
		if (key.equals(getString(R.string.pref_email_key_quoka))
				&& !"".equals(value)
				&& !value
						.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")) {
			DialogUtils.showErrorDialog(getActivity(),
					R.string.error_invalid_email);
			// Remove invalid value
			prefs.edit().remove(getString(R.string.pref_email_key_quoka)).apply();
		}

		String emailKey = getString(R.string.pref_email_key);
		// A login check starts when either credential changes and both are non-blank. An invalid
		// email removed above has already been taken out of the in-memory preferences by apply, so
		// no check starts for it.
		if (key.equals(getString(R.string.pref_password_key))
				|| key.equals(emailKey)) {
			String email = prefs.getString(emailKey, "").trim(), pw = prefs
					.getString(getString(R.string.pref_password_key), "").trim();

			if (email.length() > 0 && pw.length() > 0) {
				new LoginCheckTask(Platform.EBAY).execute(email, pw);
			}
		}

		emailKey = getString(R.string.pref_email_key_quoka);
		if (key.equals(getString(R.string.pref_password_key_quoka))
				|| key.equals(emailKey)) {
			String email = prefs.getString(emailKey, "").trim(), pw = prefs
					.getString(getString(R.string.pref_password_key_quoka), "")
					.trim();

			if (email.trim().length() > 0 && pw.trim().length() > 0) {
				new LoginCheckTask(Platform.QUOKA).execute(email, pw);
			}
		}

		if (key.equals(getString(R.string.pref_street_nr_key))) {
			String nr = prefs.getString(getString(R.string.pref_street_nr_key),
					"");
			// A house number must start with a digit followed by letters or digits: "12a" passes,
			// "a12" fails.
			if (nr.trim().length() > 0 && !nr.matches("^[0-9][0-9a-zA-Z]*$")) {
				// Wrong user input --> remove invalid value
				DialogUtils.showErrorDialog(getActivity(),
						R.string.error_invalid_house_nr);
				prefs.edit().remove(getString(R.string.pref_street_nr_key)).apply();
			}
		}

		if (key.equals(getString(R.string.pref_telephone_key))) {
			String tel = prefs.getString(
					getString(R.string.pref_telephone_key), "");
			// A phone number needs at least two digits and no leading zero: "301234" passes,
			// "0301234" and "5" fail.
			if (tel.trim().length() > 0 && !tel.matches("^[1-9][0-9]+$")) {
				DialogUtils.showErrorDialog(getActivity(),
						R.string.error_invalid_tel_nr);
				prefs.edit().remove(getString(R.string.pref_telephone_key)).apply();
			}
		}

		if (key.equals(getString(R.string.pref_name_key))) {
			String nick = prefs.getString(getString(R.string.pref_name_key), "");
			// A nickname needs at least two letters anywhere in it: "ab" and "a-b" pass, "a1"
			// fails.
			if (nick.trim().length() > 0
					&& !nick.matches(".*?[a-zA-Z]+.*?[a-zA-Z]+.*?")) {
				// Wrong user input --> remove invalid value
				DialogUtils.showErrorDialog(getActivity(),
						R.string.error_invalid_nickname);
				prefs.edit().remove(getString(R.string.pref_name_key)).apply();
			}
		}

		if (key.equals(getString(R.string.pref_freeze_orientation))) {
			((MainActivity) getActivity()).lockOrientation();
		}
		
		if (key.equals(getString(R.string.pref_enable_crashlytics_key))
				|| key.equals(getString(R.string.pref_enable_tracking_key))) {
			DialogUtils.showMessage(getActivity(),
					R.string.pref_enable_tracking_hint_restart);
		}

		// Runs after every change, including the removals above, so summaries always show the
		// values as they now stand.
		updatePreferenceSummaries();
	}

	/**
	 * Import restores the template database from its backup and export writes one; each ends in a
	 * message dialog, and any exception shows its message and is logged.
	 */
	public void transferTemplates(boolean doImport) {
		try {
			if (doImport) {
				boolean success = TemplateDatabase.getInstance(
						getActivity())
						.restoreBackup();
				// A false result from restoreBackup is reported as a missing backup file.
				if (success) {
					DialogUtils
							.showMessage(getActivity(),
									R.string.create_template_import_success);
				} else {
					DialogUtils
							.showErrorDialog(getActivity(),
									R.string.create_template_import_file_not_found);
				}
			} else {
				TemplateDatabase.getInstance(
						getActivity()).backup();
				DialogUtils
						.showMessage(getActivity(),
								R.string.create_template_export_success);
			}
		} catch (Exception e) {
			DialogUtils.showErrorDialogText(getActivity(),
					e.getMessage());
			Timber.e(e);
		}
	}
}
