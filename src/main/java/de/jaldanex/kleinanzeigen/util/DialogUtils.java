package de.jaldanex.kleinanzeigen.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.jaldanex.kleinanzeigen.free.R;

/**
 * Toasts and simple dialogs. Callers may be on any thread: everything is posted to the main
 * thread, and nothing happens for a null context or a finishing activity. Dialogs need an
 * activity; any other context gets a toast instead.
 */
public class DialogUtils {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static void showShortToast(Context context, int res, Object... args) {
		if (context != null) {
			toast(context, context.getString(res, args), Toast.LENGTH_SHORT);
		}
	}

	public static void showShortToastText(Context context, String text) {
		toast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(Context context, int res) {
		if (context != null) {
			toast(context, context.getString(res), Toast.LENGTH_LONG);
		}
	}

	public static void showErrorDialog(Context context, int res, Object... args) {
		if (context != null) {
			dialog(context, R.string.dialog_error_title, context.getString(res, args));
		}
	}

	public static void showErrorDialogTitled(Context context, int title, int res, Object... args) {
		if (context != null) {
			dialog(context, title, context.getString(res, args));
		}
	}

	public static void showErrorDialogText(Context context, String text) {
		dialog(context, R.string.dialog_error_title, text);
	}

	public static void showErrorWithDetail(Context context, int res, String detail) {
		if (context != null) {
			dialog(context, R.string.dialog_error_title, context.getString(res) + "\n" + detail);
		}
	}

	public static void showMessage(Context context, int res) {
		if (context != null) {
			dialog(context, R.string.dialog_info_title, context.getString(res));
		}
	}

	public static void showMessage(Context context, int title, int res) {
		if (context != null) {
			dialog(context, title, context.getString(res));
		}
	}

	public static void showMessage(Context context, String text) {
		dialog(context, R.string.dialog_info_title, text);
	}

	/**
	 * Opens the URL in a browser or another app that shows it.
	 */
	public static void openUrl(final Context context, final String url) {
		if (isGone(context)) {
			return;
		}
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					if (!(context instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, R.string.error_link_type_not_supported, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private static boolean isGone(Context context) {
		return context == null || (context instanceof Activity && ((Activity) context).isFinishing());
	}

	private static void toast(final Context context, final String text, final int duration) {
		if (isGone(context)) {
			return;
		}
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	private static void dialog(final Context context, final int title, final String text) {
		if (!(context instanceof Activity)) {
			toast(context, text, Toast.LENGTH_LONG);
			return;
		}
		if (isGone(context)) {
			return;
		}
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				if (!((Activity) context).isFinishing()) {
					new AlertDialog.Builder(context).setTitle(title).setMessage(text)
							.setPositiveButton(R.string.alert_ok, null).show();
				}
			}
		});
	}
}
