/*
 * Builds and shows a result dialog whose custom layout displays the wobble size to one decimal and
 * the rounded mean of two accuracy values. Try again cancels the dialog and resets tracking on the
 * activity's camera view when one exists; Next cancels it and advances the activity's setup step.
 * All values are fixed at construction, so running it later shows the numbers captured then.
 */
package com.nortarix.fanbalancer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.Locale;

final class ResultDialogRunnable implements Runnable
{
	private final MainActivity activity;
	private final Context context;
	private final double wobbleSize;
	private final double firstAccuracy;
	private final double secondAccuracy;

	ResultDialogRunnable(MainActivity activity, Context context, double wobbleSize,
						 double firstAccuracy, double secondAccuracy)
	{
		this.activity = activity;
		this.context = context;
		this.wobbleSize = wobbleSize;
		this.firstAccuracy = firstAccuracy;
		this.secondAccuracy = secondAccuracy;
	}

	@Override
	public final void run()
	{
		// setCancelable(false) blocks the back key and outside taps, so only the two buttons close
		// the dialog.
		AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
		alert2.setTitle(activity.getString(R.string.good_data)).setView(R.layout.dialog_showpercent).setCancelable(false).
				setNegativeButton(activity.getString(R.string.try_again), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (activity.cameraView != null) activity.cameraView.resetTracking();
					}
				}).
				setPositiveButton(activity.getString(R.string.next), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						activity.advanceSetupStep();
					}
				});
		AlertDialog alert = alert2.create();
		alert.show();
		// These lookups follow show(), which creates the dialog and its custom layout; looked up
		// before show(), the TextViews would not yet be found.
		TextView wobble = alert.findViewById(R.id.textShowWobbleStrength);
		TextView accuracy = alert.findViewById(R.id.textShowAccuracy);
		wobble.setText(String.format(Locale.ENGLISH,"%.1f", wobbleSize));
		// Rounded after halving: 85 and 90 give (int)(87.5 + 0.5) = 88.
		accuracy.setText(String.format(Locale.ENGLISH,"%d%%", (int)((firstAccuracy+secondAccuracy)/2+0.5)));
	}
}
