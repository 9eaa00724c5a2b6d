/*
 * Only when the database is running, stops all services with argument 0, logging timestamped lines
 * before and after.
 */
package gui;

class ShutdownTask implements Runnable {
	
	final GUIViewBase view;
	
	ShutdownTask(GUIViewBase view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (view.dbRunning) {
			view.logWithTime("System wide shutdown triggered");
			view.stopAllServices(0);
			view.logWithTime("System wide shutdown triggered finished");
		}
	}
}
