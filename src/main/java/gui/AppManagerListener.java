/*
 * Handles application-manager events for the launcher window. A newly detected instance brings the
 * existing window back into view. A shutdown request stops the servers, closes the log, disposes
 * the window and exits the JVM, in that order.
 */
package gui;

import java.net.Socket;

import unnamed.ManagerListener;

final class AppManagerListener implements ManagerListener {
	final GUIViewBase view;

	AppManagerListener(GUIViewBase view) {
		this.view = view;
	}

	@Override
	public void onNewInstance() {
		this.view.debugLog("New instance detected...");
		this.view.setVisible(true);
		this.view.toFront();
	}

	@Override
	public void onShutdownRequest() {
		this.view.logMessage("Application Manager about to shutdown");
		this.view.stopServers();
		this.view.closeLog();
		this.view.dispose();
		System.exit(0);
	}

	@Override
	public void onSocketAccepted(Socket client) {
	}

	@Override
	public void onSocketClosed(Socket client) {
	}
}
