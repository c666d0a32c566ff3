/*
 * Finds the donut view on the activity and passes the stored value to setProgress, doing nothing
 * if the view is absent.
 */
package com.nortarix.fanbalancer;

final class ProgressUpdater implements Runnable
{
	private final MainActivity activity;
	final int value;

	ProgressUpdater(MainActivity activity, int value)
	{
		this.activity = activity;
		this.value = value;
	}

	@Override
	public final void run()
	{
		DonutProgress circle = activity.findViewById(R.id.donut_progress);
		if(circle != null) circle.setProgress(value);
	}
}
