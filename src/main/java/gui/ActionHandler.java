/*
 * Passes each action event from the control it is registered on to the view's launch-click
 * handler.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionHandler implements ActionListener {
	final GUIViewBase view;

	ActionHandler(GUIViewBase view) {
		this.view = view;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		this.view.onLaunchClicked(ev);
	}
}
