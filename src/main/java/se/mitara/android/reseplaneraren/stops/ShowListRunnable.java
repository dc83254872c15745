package se.mitara.android.reseplaneraren.stops;

/**
 * A runnable that displays the loaded list of lines from a {@link StopsFetchTask}
 */
class ShowListRunnable implements Runnable {
	final StopsFetchTask owner;

	ShowListRunnable(StopsFetchTask t) {
		owner = t;
	}

	@Override
	public void run() {
		// Applies the task's filterLines through onLinesSelected, then enables footer dividers.
		owner.stopsResult.onLinesSelected(owner.filterLines);
		owner.stopsResult.resultList.setFooterDividersEnabled(true);
	}
}
