/*
 * Cancels the dialog it is attached to when the button is clicked, leaving the stored activity
 * unused by the click.
 */
package com.nortarix.fanbalancer;

import android.content.DialogInterface;

final class DialogCancelListenerTwo implements DialogInterface.OnClickListener
{
	private final MainActivity activity;

	DialogCancelListenerTwo(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}
}
