package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

/**
 * Shared by the ad stand-ins in stubs/: the plain placeholder they show for a full-screen ad, a
 * dialog that names the network and closes with its button.
 */
public final class PlaceholderAd {
	private PlaceholderAd() {
	}

	/** @return whether it showed: only an activity that is not finishing can show it */
	public static boolean show(Context context, String network, final Runnable onClose) {
		return show(context, network, null, onClose);
	}

	/** With onOpen, the ad also has an Open button, its click-through. */
	public static boolean show(final Context context, final String network, final Runnable onOpen, final Runnable onClose) {
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return false;
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Called from a game thread: shown on the UI thread.
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					show(context, network, onOpen, onClose);
				}
			});
			return true;
		}
		Log.i("PlaceholderAd", network + " ad shown");
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(network)
				.setMessage("Placeholder ad")
				.setPositiveButton("Close", null);
		if (onOpen != null) builder.setNeutralButton("Open", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onOpen.run();
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (onClose != null) onClose.run();
					}
				})
				.show();
		return true;
	}
}
