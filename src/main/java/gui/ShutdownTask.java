package gui;

class ShutdownTask implements Runnable {
	
	final GUIViewBase view;
	
	ShutdownTask(GUIViewBase view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (view.shuttingDown) {
			view.logWithTime("System wide shutdown triggered");
			view.stopAllServices(0);
			view.logWithTime("System wide shutdown triggered finished");
		}
	}
}
