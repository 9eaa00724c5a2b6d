/*
 * Base launcher window that holds configuration defaults (ports, paths, database name, display
 * strings) and shared helpers for subclasses. It can start shell commands, derive the working
 * directory from where this class was loaded, and append timestamped text to an error log file. It
 * can also send System.out and System.err into that same log. The lenient parsers turn bad input
 * into zero or false instead of throwing. The log writer opens on the first write and reads
 * workingDir only at that moment, so detectWorkingDir should run before anything is logged.
 */
package gui;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import unnamed.AppConfig;
import unnamed.DbConnection;
import unnamed.OsType;

@SuppressWarnings("serial")
public class LauncherFrame extends JFrame {

	public OsType osType = OsType.Windows;
	protected int retryCount = 0;
	protected boolean running = false;
	protected boolean debugMode = false;
	protected boolean autoStart = true;

	protected String tomcatDir = "t";
	protected String dbType = "mysql";
	protected String hostAddress = "127.0.0.1";
	protected String serverHost = "127.0.0.1";
	protected String localHost = "localhost";
	protected int httpPort = 80;
	protected int httpsPort = 81;
	protected int shutdownPort = 6000;
	protected int mysqlPort;
	protected String javaBinPath = "C:\\Program Files\\Java\\jre7\\bin\\";
	protected String dbName = "erprev_s_cbt";
	protected DbConnection dbConnection;
	protected String workingDir = "";
	protected static String fileSeparator = System.getProperty("file.separator");
	protected String lastError = null;
	protected String statusMessage = "";
	protected String title = "SchoolIMS - CBT";
	protected String helpText = "";
	protected String contactUrl = "https://vendor.example/contact";
	protected String extraInfo = "";
	protected String notes = "";
	protected String pngIconPath = "gui/pos.png";
	protected String iconPath = "gui/pos.ico";
	protected String logoPath = "gui/pos2.png";
	protected float version = 1.1f;
	protected int build = 1;
	protected String userDir = System.getProperty("user.dir");
	protected boolean serverRunning = false;
	protected boolean dbRunning = false;
	protected AppConfig config = null;
	private FileWriter logWriter = null;
	protected NumberFormat numberFormat = NumberFormat.getInstance();
	protected String dateFormatPattern = "dd-MMM-yyyy";

	/**
	 * Runs the command through the Windows command interpreter and returns without waiting. Merged
	 * output is discarded, and only a failure to start the process is logged.
	 */
	protected void runCommand(String command) {
		String sh = "cmd.exe";
		String c = "/c";
		try {
			ProcessBuilder builder = new ProcessBuilder(sh, c, command);
			builder.redirectErrorStream(true);
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			builder.start();
		} catch (IOException ex) {
			logMessage("Error Occured :\n" + ex.getMessage());
		}
	}

	/**
	 * Runs the command through a POSIX shell and reads its merged output to end of stream, so the
	 * call blocks until the process closes its output. The text is dropped, and start failures are
	 * printed to standard output.
	 */
	protected void runExternal(String command) {
		String[] cmdArray = new String[] { "/bin/sh", "-c", command };
		try {
			ProcessBuilder builder = new ProcessBuilder(cmdArray);
			builder.redirectErrorStream(true);
			Process p = builder.start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line = null;
				// drain the process output
				while ((line = r.readLine()) != null) {
				}
			}
		} catch (IOException ex) {
			System.out.println("Error Occured at call to runExternal:\n" + ex.getMessage());
		}
	}

	protected String getClassResourcePath() {
		return "gui/GUIViewBase.class";
	}

	/**
	 * Starts from user.dir and then trims the class resource path. It cuts at .jar, normalises
	 * separators, drops the jar name and the first element, and keeps the next two elements. For
	 * example, file:/opt/app/bin/launcher.jar!/gui/GUIViewBase.class gives opt/app, and on Linux a
	 * leading separator makes it /opt/app. If the path has no .jar or too few separators, the
	 * substring calls throw and user.dir is kept.
	 */
	protected void detectWorkingDir() {
		workingDir = userDir;
		String pathName = getClass().getClassLoader().getResource(getClassResourcePath()).getFile();
		try {
			String tmp = pathName.substring(0, pathName.indexOf(".jar")).replace("/", fileSeparator).replace("\\", fileSeparator);
			tmp = tmp.substring(0, tmp.lastIndexOf(fileSeparator));
			tmp = tmp.substring(tmp.indexOf(fileSeparator) + 1);
			tmp = tmp.substring(0, tmp.indexOf(fileSeparator, tmp.indexOf(fileSeparator) + 1));
			if (this.osType == OsType.Linux) {
				tmp = fileSeparator + tmp;
			}
			workingDir = tmp;
		} catch (Exception e) {
		}
		this.logMessage("Working Dir: " + workingDir);
	}

	/**
	 * Has an empty body in this class, so log calls take effect only when a subclass overrides it;
	 * the same holds for printDebug.
	 */
	public void logMessage(String message) {
	}

	public void printDebug(String message) {
	}

	public void debugLog(String message) {
		if (this.debugMode) {
			this.printDebug(message);
		}
	}

	/**
	 * Stack traces print only in debug mode and go to System.out, which redirectStdStreams can
	 * route into the error log.
	 */
	public void logException(Exception e) {
		if (this.debugMode) {
			e.printStackTrace(System.out);
		}
	}

	protected boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	protected boolean isNotBlank(String value) {
		return !isBlank(value);
	}

	protected float parseFloatOrZero(String val) {
		try {
			return Float.parseFloat(val);
		} catch (Exception e) {
			return 0;
		}
	}

	public static int parseIntOrZero(String val) {
		try {
			return Integer.parseInt(val);
		} catch (Exception e) {
			return 0;
		}
	}

	public static long parseLongOrZero(String val) {
		try {
			return Long.parseLong(val);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Null, empty, "1" and "0" are handled explicitly. Anything else goes to Boolean.parseBoolean,
	 * so "TRUE" gives true while "yes" or "2" give false.
	 */
	public static boolean parseFlag(String val) {
		if (val == null) {
			return false;
		} else if (val.equals("1")) {
			return true;
		} else if (val.equals("0")) {
			return false;
		} else if (val.equals("")) {
			return false;
		}
		return Boolean.parseBoolean(val);
	}

	protected String readFile(String filePath) {
		return readFileContents(new File(filePath));
	}

	/**
	 * Joins lines with CRLF and adds no trailing terminator. An empty file therefore returns null,
	 * exactly like a read failure.
	 */
	protected String readFileContents(File file) {
		String contents = null;
		try {
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					if (contents == null) {
						contents = line;
					} else {
						contents += "\r\n" + line;
					}
				}
			}
			return contents;
		} catch (Exception fileEx) {
			if (this.debugMode) {
				debugLog("File Reading Failed:" + fileEx.getMessage());
			}
		}
		return null;
	}

	/**
	 * Both streams share one autoflushing writer, so output and error text interleave in the log
	 * file in write order.
	 */
	protected void redirectStdStreams() {
		LogOutputStream stream = new LogOutputStream(this);
		System.setOut(new PrintStream(stream, true));
		System.setErr(new PrintStream(stream, true));
	}

	public void showInfoDialog(String message, String title) {
		showDialog(message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public void showDialog(String message, String title, int type) {
		JOptionPane.showMessageDialog(this, message, title, type);
	}

	/**
	 * On first use, opens msg_error.log in append mode under workingDir and writes a timestamp
	 * header after two newlines. Later calls reuse the open writer and flush after each write.
	 * Every exception is swallowed, so logging never throws to the caller.
	 */
	public void writeErrorLog(String text) {
		try {
			if (this.logWriter == null) {
				this.logWriter = new FileWriter(workingDir + fileSeparator + "msg_error.log", true);
				this.logWriter.write("\n\n" + getTimestamp());
			}
			this.logWriter.write(text);
			this.logWriter.flush();
		} catch (Exception ia) {
		}
	}

	public void logWithTime(String message) {
		String t = formatTimeOfDay(new Date().getTime());
		this.writeErrorLog("\n" + t + "\t" + message);
	}

	/**
	 * Nulls the writer after closing it, so the next writeErrorLog reopens the file and writes a
	 * fresh timestamp header.
	 */
	public void closeLog() {
		try {
			if (this.logWriter != null) {
				this.logWriter.close();
				this.logWriter = null;
			}
		} catch (Exception ia) {
		}
	}

	public void showWaitCursor(String message) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void showDefaultCursor() {
		setCursor(Cursor.getDefaultCursor());
	}

	protected String getTimestamp() {
		return new SimpleDateFormat(this.dateFormatPattern + " hh:mm aaa").format(new Date());
	}

	protected String formatDateTime(long datetime) {
		return formatTime("hh:mm aaa " + this.dateFormatPattern, datetime);
	}

	protected String formatTimeOfDay(long timeOfDay) {
		return formatTime("hh:mm:ss aaa", timeOfDay);
	}

	/**
	 * The time is in epoch milliseconds and is formatted in the default time zone. The literal
	 * pattern Y-m-d, in any case, is mapped to yyyy-MM-dd before formatting.
	 */
	protected String formatTime(String format, long timeOfDay) {
		if (format.equalsIgnoreCase("Y-m-d")) {
			format = "yyyy-MM-dd";
		}
		Date date = new Date();
		date.setTime(timeOfDay);
		return new SimpleDateFormat(format).format(date);
	}
}
