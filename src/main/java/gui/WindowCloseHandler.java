/*
 * Hands window-closing events to the view's own windowClosing method, so the view decides what
 * closing does.
 */
package gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

@SuppressWarnings("serial")
class WindowCloseHandler extends WindowAdapter {
	final GUIViewBase view;

	WindowCloseHandler(GUIViewBase view) {
		this.view = view;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		view.windowClosing(e);
	}
}
