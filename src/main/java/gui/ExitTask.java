/*
 * Stops the servers and refreshes status if the database is running, then closes the log, and
 * exits only if the database is no longer running.
 */
package gui;

class ExitTask implements Runnable {
	final GUIViewBase view;

	ExitTask(GUIViewBase view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (view.dbRunning) {
			view.stopServers();
			view.refreshStatus();
		}
		view.closeLog();
		view.closing = false;
		if (!view.dbRunning) {
			System.exit(0);
		}
	}
}
