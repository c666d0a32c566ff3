/*
 * Finds the donut view and passes it the inverse percentage, so percent 30 fills 70 percent of the
 * ring; a missing view is skipped.
 */
package com.nortarix.fanbalancer;

final class PercentProgressUpdater implements Runnable
{
	private final MainActivity activity;
	private final int percent;

	PercentProgressUpdater(MainActivity activity, int percent)
	{
		this.activity = activity;
		this.percent = percent;
	}

	@Override
	public final void run()
	{
		DonutProgress circle = activity.findViewById(R.id.donut_progress);
		if(circle != null) circle.setPercentCalc(100-percent);
	}
}
