/*
 * Adapts an OutputStream onto the view's error log so that a PrintStream can write there. Each
 * write is turned into a String at once and appended; single bytes are cast straight to char.
 */
package gui;

import java.io.OutputStream;

class LogOutputStream extends OutputStream {
	final LauncherFrame view;

	LogOutputStream(LauncherFrame view) {
		this.view = view;
	}

	@Override
	public void write(int b) {
		this.view.writeErrorLog(String.valueOf((char) b));
	}

	@Override
	public void write(byte[] b, int off, int len) {
		this.view.writeErrorLog(new String(b, off, len));
	}

	@Override
	public void write(byte[] b) {
		this.view.writeErrorLog(new String(b));
	}
}
