package gui;

class ExitTask implements Runnable {
	final GUIViewBase view;

	ExitTask(gui.GUIViewBase view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (view.shuttingDown) {
			view.stopServers();
			view.refreshStatus();
		}
		view.closeLog();
		view.closing = false;
		if (!view.shuttingDown) {
			System.exit(0);
		}
	}
}
