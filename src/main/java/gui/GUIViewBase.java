/*
 * Desktop launcher window that sets up and runs a bundled database server and Java web server,
 * shows their status and logs progress in an internal message pane. main takes a single-instance
 * lock and sets the look and feel, then init builds the Swing layout, and startup detects the OS
 * and working directory, resolves the Java binary folder and loads config.properties. On a first
 * run freshInstall picks free ports, sizes memory from physical RAM, writes the database option
 * file, server.xml and setenv scripts, starts and seeds the database and saves the settings; later
 * runs go straight to startAll. Servers are started and stopped by piping command lines into a
 * cmd.exe or bash child process, and their liveness lives in the inherited dbRunning and
 * serverRunning flags, refreshed by ping, HTTP probe and a scheduled executor.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.text.Document;

import unnamed.AppConfig;
import unnamed.DbConnection;
import unnamed.OsDetector;
import unnamed.OsType;
import unnamed.SingleInstanceLock;

/**
 * This is the main controller class.  It ensures that only one instance is
 * running at any given time.
 *
 */

public class GUIViewBase extends LauncherFrame {

    // Variables declaration - do not modify
    private JLabel jeeStatusLabel;
    /**
     * Toolbar icon label for the database state, switched between the running and idle images by
     * updateDatabaseIcon.
     */
    private JLabel dbStatusLabel;
    /**
     * Read-only log pane fed by logMessage and printDebug; it is also passed to the database
     * connection's connect and stop calls.
     */
    private JTextArea messageArea;
    /**
     * Internal frame holding the log pane; init iconifies it and startup restores and maximizes it
     * once the window is shown.
     */
    private JInternalFrame messageFrame;
    private ButtonGroup buttonGroup;
    private JDesktopPane desktopPane;
    /**
     * Glue with a 32767-pixel maximum width, added first to the toolbar so it absorbs spare width
     * and pushes the URL, status labels and launch button to the right edge.
     */
    private Box.Filler toolbarFiller;
    /**
     * Shows the browser address built by updateUrlLabel; the text set in buildComponents is only a
     * placeholder until servers start.
     */
    private JLabel urlLabel;
    private JLabel urlPrefixLabel;
    /**
     * Opens the admin page in the browser through ActionHandler, which leads to onLaunchClicked.
     */
    private JButton launchButton;
    private JLabel jeeLabel;

    private JLabel dbLabel;
    private JLayeredPane layeredPane;
    /**
     * Re-entry guard for exitApplication: set while a close is in progress, so a second close
     * request during the prompt or exit does nothing; reset if the user answers No.
     */
    boolean closing = false;

    /**
     * Scheduler for the periodic status and URL refresh; null means no tasks are scheduled, which
     * startServers uses to create it only once and stopAllServices restores after shutting it
     * down.
     */
    ScheduledExecutorService executor = null;
    private JScrollPane scrollPane;
    private JToolBar.Separator separator1;
    private JToolBar.Separator separator2;
    private JSeparator separator3;
    private JSeparator separator4;
    private JToolBar toolBar;
    private JPanel contentPanel;
    // End of variables declaration

    public void init() {
        // The icon resources are loaded from the classpath; a missing /gui/pos.png makes
        // getResource return null and the ImageIcon constructor fail, stopping init.
        setIconImage(new ImageIcon(getClass().getResource("/gui/pos.png")).getImage());
        // Components must exist before updateTitle and the setIcon call below, both of which touch
        // them.
        buildComponents();
        updateTitle();
        try {
            // Starts the message frame iconified; setIcon can throw PropertyVetoException, which
            // is ignored because the frame is only cosmetic at this point.
            messageFrame.setIcon(true);
        } catch (Exception ignored) {
        }
        // Registered last, after the window is built, so the ShutdownTask thread runs on JVM exit
        // whether the user closes the window or the process is stopped.
        addShutdownHook();
    }

    public void updateTitle() {
        // Title and version come from the inherited fields; version is a float parsed in
        // loadConfiguration, so before that it shows its initial value.
        setTitle(title + " " + version);
    }

    /**
     * Builds the whole window: root content pane, then a layered pane holding a bordered panel, in
     * which a desktop pane carries the message frame and a toolbar sits along the bottom edge,
     * then packs the frame to preferred sizes.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">

    private void buildComponents() {

        separator3 = new JSeparator();
        separator4 = new JSeparator();
        buttonGroup = new ButtonGroup();
        layeredPane = new JLayeredPane();
        contentPanel = new JPanel();
        desktopPane = new JDesktopPane();
        messageFrame = new JInternalFrame();
        scrollPane = new JScrollPane();
        messageArea = new JTextArea();
        toolBar = new JToolBar();
        toolbarFiller = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        urlPrefixLabel = new JLabel();
        urlLabel = new JLabel();
        separator1 = new JToolBar.Separator();
        dbLabel = new JLabel();
        dbStatusLabel = new JLabel();
        jeeLabel = new JLabel();
        jeeStatusLabel = new JLabel();
        separator2 = new JToolBar.Separator();
        launchButton = new JButton();

        // Closing the window does nothing by default; the WindowCloseHandler added next routes the
        // close to windowClosing, so exit always goes through exitApplication and its closing
        // guard.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowCloseHandler(this));

        contentPanel.setBorder(new LineBorder(new Color(204, 204, 204), 1, true));
        contentPanel.setOpaque(false);
        contentPanel.setPreferredSize(new Dimension(700, 500));

        // The desktop pane copies the panel background so the area behind the message frame
        // matches the panel.
        desktopPane.setBackground(contentPanel.getBackground());
        desktopPane.setBorder(BorderFactory.createLineBorder(new Color(153, 153, 153)));
        desktopPane.setPreferredSize(new Dimension(182, 460));

        messageFrame.setIconifiable(true);
        messageFrame.setMaximizable(true);
        messageFrame.setResizable(true);
        messageFrame.setTitle("Message Screen");
        messageFrame.setPreferredSize(new Dimension(182, 440));
        messageFrame.setVisible(true);

        messageArea.setEditable(false);
        messageArea.setColumns(20);
        messageArea.setLineWrap(true);
        messageArea.setRows(5);
        scrollPane.setViewportView(messageArea);

        GroupLayout messageFrameLayout = new GroupLayout(messageFrame.getContentPane());
        messageFrame.getContentPane().setLayout(messageFrameLayout);
        // The scroll pane fills the frame both ways: preferred 461 by 440, growing without limit.
        messageFrameLayout.setHorizontalGroup(
                messageFrameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 461, Short.MAX_VALUE)
        );
        messageFrameLayout.setVerticalGroup(
                messageFrameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
        );

        // The message frame must be on a layer of the desktop pane before the GroupLayout below
        // can place it.
        desktopPane.setLayer(messageFrame, JLayeredPane.DEFAULT_LAYER);

        GroupLayout desktopLayout = new GroupLayout(desktopPane);
        desktopPane.setLayout(desktopLayout);
        // Horizontally the frame takes preferred width 472 plus a stretchable gap of up to
        // Short.MAX_VALUE after it, so extra width is shared between frame and gap.
        desktopLayout.setHorizontalGroup(
                desktopLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(desktopLayout.createSequentialGroup()
                                .addComponent(messageFrame, GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE)
                                .addGap(0, 79, Short.MAX_VALUE))
        );
        // Vertically the frame is trailing-aligned between two container gaps, preferred height
        // 469.
        desktopLayout.setVerticalGroup(
                desktopLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, desktopLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(messageFrame, GroupLayout.DEFAULT_SIZE, 469, Short.MAX_VALUE)
                                .addContainerGap())
        );

        // A fixed, non-floating toolbar so it cannot be dragged out of the bottom strip the layout
        // reserves for it.
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.add(toolbarFiller);

        urlPrefixLabel.setText("URL:");
        toolBar.add(urlPrefixLabel);

        urlLabel.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 12));
        urlLabel.setText("http://serverip:port/");
        toolBar.add(urlLabel);

        // Separators get explicit widths, 20 and 10 pixels, to space the URL from the status
        // labels and the labels from the button.
        separator1.setPreferredSize(new Dimension(20, 0));
        toolBar.add(separator1);

        dbLabel.setText("  DB:");
        dbLabel.setToolTipText("DataBase Server Status");
        toolBar.add(dbLabel);

        dbStatusLabel.setIcon(new ImageIcon(getClass().getResource("/gui/idle-icon.png")));
        dbStatusLabel.setToolTipText("DataBase Server Status");
        toolBar.add(dbStatusLabel);

        jeeLabel.setText("  JEE:");
        jeeLabel.setToolTipText("JavaEE Server Status");
        toolBar.add(jeeLabel);

        jeeStatusLabel.setIcon(new ImageIcon(getClass().getResource("/gui/idle-icon.png")));
        jeeStatusLabel.setToolTipText("JavaEE Server Status");
        toolBar.add(jeeStatusLabel);

        separator2.setPreferredSize(new Dimension(10, 0));
        toolBar.add(separator2);

        launchButton.setIcon(new ImageIcon(getClass().getResource("/gui/icon.png")));
        launchButton.setFocusable(false);
        // Text positions are set although no text is given; only the icon shows on the button.
        launchButton.setHorizontalTextPosition(SwingConstants.CENTER);
        launchButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        launchButton.addActionListener(new ActionHandler(this));

        toolBar.add(launchButton);

        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        // Desktop pane and toolbar overlap in one parallel group, so both span the full width of
        // the panel.
        contentPanelLayout.setHorizontalGroup(
                contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(desktopPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 553, Short.MAX_VALUE)
                        .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(toolBar, GroupLayout.DEFAULT_SIZE, 878, Short.MAX_VALUE))
        );
        // Vertically the desktop pane is followed by a fixed 31-pixel gap, while the toolbar,
        // fixed at 28 pixels tall, is pushed to the bottom by a gap that grows from 0 to 580; the
        // 31-pixel gap keeps the desktop pane clear of the toolbar.
        contentPanelLayout.setVerticalGroup(
                contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(contentPanelLayout.createSequentialGroup()
                                .addComponent(desktopPane, GroupLayout.DEFAULT_SIZE, 495, Short.MAX_VALUE)
                                .addGap(31, 31, 31))
                        .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
                                        .addGap(0, 580, Short.MAX_VALUE)
                                        .addComponent(toolBar, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))));

        layeredPane.setLayer(contentPanel, JLayeredPane.DEFAULT_LAYER);

        GroupLayout layeredLayout = new GroupLayout(layeredPane);
        layeredPane.setLayout(layeredLayout);
        layeredLayout.setHorizontalGroup(
                layeredLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(contentPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 555, Short.MAX_VALUE)
        );
        layeredLayout.setVerticalGroup(
                layeredLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 528, Short.MAX_VALUE)
        );

        GroupLayout rootLayout = new GroupLayout(getContentPane());
        getContentPane().setLayout(rootLayout);
        // The empty 555-wide and, below, 528-tall gaps in a parallel group set a floor on the
        // content pane size; the layered pane itself is placed with zero margins.
        rootLayout.setHorizontalGroup(
                rootLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 555, Short.MAX_VALUE)
                        .addGroup(rootLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(rootLayout.createSequentialGroup()
                                        .addGap(0, 0, 0)
                                        .addComponent(layeredPane)
                                        .addGap(0, 0, 0))));
        rootLayout.setVerticalGroup(
                rootLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 528, Short.MAX_VALUE)
                        .addGroup(rootLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(rootLayout.createSequentialGroup()
                                        .addGap(0, 0, 0)
                                        .addComponent(layeredPane)
                                        .addGap(0, 0, 0))));

        // pack sizes the frame from the preferred sizes above, mainly the 700 by 500 content
        // panel.
        pack();
    }// </editor-fold>

    public void addShutdownHook() {
        // The task runs in a separate thread at JVM shutdown and receives this window so it can
        // reach its state.
        Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownTask(this)));
    }


    /**
     * Asks for confirmation when prompt is true, then starts an ExitTask thread so the exit work
     * runs off the calling thread, which for window events is the Swing event thread; the closing
     * flag blocks overlapping calls.
     */
    private void exitApplication(boolean prompt) {
        if (closing) return;
        closing = true;
        // Without a prompt the value stays YES_OPTION, so exit proceeds at once.
        int optionValue = JOptionPane.YES_OPTION;
        String message;
        String title2;

        if (prompt) {
            String[] options = {"Yes", "No"};

            message = "About to close/exit the APPLICATION SERVER"
                    + "\nAre you sure you want to exit?";

            title2 = "Confirm Application Server Close";

            // showOptionDialog returns the index of the chosen option: Yes at index 0 equals
            // YES_OPTION, No gives 1 and closing the dialog gives CLOSED_OPTION (-1); the default
            // focus is options[1], No, so pressing Enter does not exit.
            optionValue = JOptionPane.showOptionDialog(null, message, title2,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, options, options[1]);

        }
        if (optionValue == JOptionPane.YES_OPTION) {
            (new Thread(new ExitTask(this))).start();
        } else {
            // Any answer but Yes clears the guard so a later close request can prompt again.
            closing = false;
        }
    }

    void windowClosing(WindowEvent evt) {
        // Window close never prompts; it goes straight to the exit path.
        exitApplication(false);
    }

    void onLaunchClicked(ActionEvent evt) {
        // The launch button and autoLaunchIfReady share launchBrowser; the event is not used by
        // it.
        launchBrowser(evt);
    }

    public static void setSystemLookAndFeel() {
        try {
            // Falls back to the default look and feel silently if the system one cannot be loaded.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException
                | ClassNotFoundException
                | InstantiationException
                | IllegalAccessException e) {
            // ignore
        }
    }

    public static void checkSingleInstance() {
        // Runs before any window exists, so a second copy exits with status 0 without showing
        // anything.
        if (!SingleInstanceLock.tryAcquire()) {
            System.out.println("Another instance of this application is already running.  Exiting.");
            System.exit(0);
        }
    }

    public static void addInstanceListener(final GUIViewBase main) {
        // The listener gets the window so the lock holder can react to later instance events; it
        // is added before init in startApplication.
        SingleInstanceLock.addListener(new AppManagerListener(main));
    }

    public static void main(String[] args) {
        // Lock and look and feel must be set before the frame is constructed, because Swing reads
        // the look and feel when components are created.
        prepareStartup();
        GUIViewBase main = new GUIViewBase();
        startApplication(main);
    }

    public static void prepareStartup() {
        checkSingleInstance();
        setSystemLookAndFeel();
    }

    /**
     * Order matters: init builds components, setVisible shows them, and only then does startup do
     * the slow detection, configuration and server start, so the log pane is on screen while it
     * runs.
     */
    public static void startApplication(final GUIViewBase main) {
        addInstanceListener(main);

        main.init();
        main.setVisible(true);
        main.startup();
    }

    /**
     * Runs on the thread that called startApplication, so configuration, port probing and server
     * start all block that thread until done.
     */
    protected void startup() {
        // Redirected first so output printed during the following steps is captured by whatever
        // redirectStdStreams sets up.
        redirectStdStreams();
        try {
            // Undoes the iconify from init and maximizes the message frame inside the desktop
            // pane; veto exceptions are ignored.
            messageFrame.setIcon(false);
            messageFrame.setMaximum(true);
        } catch (Exception ignored) {
        }


        // osType must be set before loadConfiguration, since freshInstall, the start and stop
        // commands and the browser launch all switch on it.
        osType = OsDetector.detect();
        // The working directory must be known before resolveBinPath and loadConfiguration, which
        // both build paths from it.
        detectWorkingDir();
        resolveBinPath();
        loadConfiguration();
    }

    /**
     * Loads settings from config.properties, falls back to config.default on first run, copies the
     * values into the port, version and build fields, checks the clock against the last saved
     * time, then runs either freshInstall or startAll.
     */
    private void loadConfiguration() {
        dbConnection = new DbConnection();

        config = new AppConfig(new File(workingDir + "" + fileSeparator + "config.properties"));
        if (debugMode) debugLog("Config Properties:" + config.describe());
        // A missing or blank isInitial key counts as a first run.
        boolean isInitial = true;
        if (isNotBlank(config.getProperty("isInitial"))) {
            isInitial = parseFlag(config.getProperty("isInitial"));
        }

        if (isInitial) {
            // On first run the defaults replace the loaded settings and are saved under the
            // config.properties name, so the steps below read and store the default values.
            config = new AppConfig(new File(workingDir + "" + fileSeparator + "config.default"));
            config.saveAs(workingDir + "" + fileSeparator + "config.properties");
        }

        autoStart = parseFlag(config.getProperty("usetomcat"));
        // Each numeric setting goes through parseIntOrZero, so a missing or unparsable value
        // becomes 0.
        httpPort = parseIntOrZero(config.getProperty("httpport"));
        httpsPort = parseIntOrZero(config.getProperty("httpsport"));
        shutdownPort = parseIntOrZero(config.getProperty("shutdownport"));
        mysqlPort = parseIntOrZero(config.getProperty("mysqlport"));
        version = parseFloatOrZero(config.getProperty("version"));
        build = parseIntOrZero(config.getProperty("build"));

        // The database connection keeps its port as a string, so the int is turned into text by
        // concatenation.
        dbConnection.port = mysqlPort + "";

        if (config.containsKey("systemtime")) {
            long sysTimeCache = parseLongOrZero(config.getProperty("systemtime"));
            // If the current time is earlier than the stored systemtime, the clock is assumed to
            // have gone backwards and a blocking dialog asks the user to correct it; execution
            // continues after OK either way.
            if (new Date().getTime() < sysTimeCache) {
                showInfoDialog("Its like the system time is not correct."
                        + "\nIts before the last seen time of "
                        + formatDateTime(sysTimeCache)
                        + "\nPlease check and correct it before clicking OK ",
                        "System Time/Clock Error");
            }
        }
        // The current time is always stored, even after the warning, so the next start compares
        // against this run.
        config.setProperty("systemtime", new Date().getTime() + "");
        config.store();

        // A first run ends in freshInstall, which itself calls startAll once setup succeeds;
        // otherwise the title is refreshed with the loaded version and servers start directly.
        if (isInitial) {
            if (debugMode) debugLog("Calling The initial starter");
            freshInstall();
        } else {
            updateTitle();
            if (debugMode) debugLog("Calling The server starter");
            startAll();
        }
    }

    /**
     * First-run setup: adjusts and checks ports, writes the database option file and server
     * config, starts the database, creates databases if no data file exists, saves settings and
     * starts all servers; any failure in the file-writing part logs and returns before the
     * settings are marked initialized.
     */
    private void freshInstall() {
        logMessage("Fresh setup/installation");

        try {

            // On Linux the configured ports are scaled: an http port of 80 becomes 8000 and a
            // shutdown port of 800 becomes 8000, moving them above the range that needs root on
            // that platform.
            if (osType == OsType.Linux) {
                httpPort *= 100;
                httpsPort *= 100;
                shutdownPort *= 10;
            }

            // checkPorts may move each port to a free one, so every use of the ports below must
            // come after it.
            checkPorts();

            // Set again because checkPorts may have changed mysqlPort since loadConfiguration
            // copied it.
            dbConnection.port = mysqlPort + "";
            String ymFileName = workingDir + "" + fileSeparator + dbType + fileSeparator + "ym.cty";
            File ymCnfFile
                    = new File(ymFileName);
            // This cast needs the com.sun.management extension of the MXBean, which gives total
            // physical memory in bytes; dividing twice by 1024 gives megabytes.
            com.sun.management.OperatingSystemMXBean osm = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            long memorySize = osm.getTotalPhysicalMemorySize() / 1024 / 1024;
            System.out.println("\nMemory Size Raw:" + memorySize);
            long memSz = memorySize;
            // Memory of 2048 MB or more is capped at 2048: 8192 MB gives 8192/1024 = 8, which is
            // at least 2, so 2048 is used, while 1536 MB gives 1 and stays 1536.
            if ((memSz / 1024) >= 2) {
                memSz = (2048);
                System.out.println("\n Forcing usage of :" + memSz);
            }


            // The web server gets 35 percent and the database 40 percent of the capped figure:
            // 2048 gives 716 and 819 MB, 1536 gives 537 and 614 MB, with integer division rounding
            // down.
            long memorySizeTomcat = (35 * memSz) / 100;
            long memorySizeMysql = (40 * memSz) / 100;

            System.out.println("\n Final choice memorySize-tomcat: " + memorySizeTomcat);

            System.out.println("\n Final choice memorySize-mysql: " + memorySizeMysql);

            // The database log file size is a quarter of its buffer pool: 819 MB gives 204 MB.
            long innodbLogFileSize = memorySizeMysql / 4;

            // The option file is written only if absent, so a user-edited file survives a repeated
            // first-run setup.
            if (!ymCnfFile.exists()) {//File doesnt exist.. create it
                System.out.println("\n the file does not exist , creating new one ");
                FileWriter fstream = new FileWriter(ymCnfFile);

                // Paths in the option file use forward slashes on every platform, because
                // backslash acts as an escape inside these option values.
                String wDir = workingDir.replace("\\", "/");
                // The file is written with CRLF line endings and takes the chosen port, the
                // socket, base, temp and data paths under the working directory, and the memory
                // sizes computed above.
                fstream.write("[client]\r\n"
                        + "port = " + mysqlPort + "\r\n"
                        + "socket= \"" + wDir + "/" + dbType + "/mysql.sock\"\r\n"
                        + "[mysqld]\r\n"
                        + "default-time-zone=+00:00\r\n"
                        + "sql_mode=NO_ENGINE_SUBSTITUTION\r\n"
                        + "lc_messages_dir = \"" + wDir + "/" + dbType + "/share\"\r\n"
                        + "max_connections = 500\r\n"
                        + "max_connect_errors = 10\r\n"
                        + "server-id=1\r\n"
                        + "log-bin=database-logbin\r\n"
                        + "binlog-format=row\r\n"
                        + "expire_logs_days=28\r\n"
                        + "port= " + mysqlPort + "\r\n"
                        + "socket= \"" + wDir + "/" + dbType + "/mysql.sock\"\r\n"
                        + "basedir=\"" + wDir + "/" + dbType + "\"\r\n"
                        + "tmpdir=\"" + wDir + "/" + dbType + "/tmp\"\r\n"
                        + "datadir=\"" + wDir + "\"\r\n"
                        + "log_error=\"mysql_error.log\"\r\n"
                        + "max_allowed_packet = 16M\r\n"
                        + "table_open_cache = 2048\r\n"
                        + "sort_buffer_size = 8M\r\n"
                        + "join_buffer_size = 8M\r\n"
                        + "read_buffer_size = 2M\r\n"
                        + "read_rnd_buffer_size = 16M\r\n"
                        + "key_buffer_size = 16M\r\n"
                        + "myisam_sort_buffer_size = 8M\r\n"
                        + "innodb_file_per_table=1\r\n"
                        + "innodb_data_home_dir = \"" + wDir + "\"\r\n"
                        + "innodb_data_file_path = ibdata1:10M:autoextend\r\n"
                        + "innodb_log_group_home_dir = \"" + wDir + "\"\r\n"
                        + "innodb_buffer_pool_size = " + memorySizeMysql + "M\r\n"
                        + "innodb_log_file_size = " + innodbLogFileSize + "M\r\n"
                        + "innodb_log_buffer_size = 8M\r\n"
                        + "innodb_flush_log_at_trx_commit = 1\r\n"
                        + "innodb_lock_wait_timeout = 50\r\n"
                        + "[mysqldump]\r\n"
                        + "quick\r\n"
                        + "max_allowed_packet = 16M\r\n"
                        + "[mysql]\r\n"
                        + "no-auto-rehash\r\n"
                        + "[myisamchk]\r\n"
                        + "key_buffer = 20M\r\n"
                        + "sort_buffer_size = 20M\r\n"
                        + "read_buffer = 2M\r\n"
                        + "write_buffer = 2M\r\n"
                        + "[mysqlhotcopy]\r\n"
                        + "interactive-timeout\r\n"
                        + "[mysqld_safe]\r\n"
                        + "open-files-limit = 8192\r\n"
                );
                // The writer is flushed and closed only on the success path; an exception from
                // write skips both and lands in the catch below.
                fstream.flush();
                fstream.close();
            } else {
                System.out.println("\n  file exists and was not overwritten");
            }
            // Create conf/server.xml here
            String fileName = workingDir + "" + fileSeparator + tomcatDir + fileSeparator + "conf" + fileSeparator + "server.xml";
            // Unlike the option file, server.xml is always overwritten so it carries the ports
            // chosen by checkPorts on this run.
            File destFile
                    = new File(fileName);
            FileWriter xfstream = new FileWriter(destFile);
            // The shutdown port goes on the Server element, the http port on the HTTP/1.1
            // connector and the https port as that connector's redirect target.
            xfstream.write("<?xml version='1.0' encoding='utf-8'?>\n"
                    + "<Server port=\"" + shutdownPort + "\" shutdown=\"SHUTDOWN\">\n"
                    + "  <Listener className=\"org.apache.catalina.core.AprLifecycleListener\" SSLEngine=\"on\" />  \n"
                    + "  <Listener className=\"org.apache.catalina.core.JreMemoryLeakPreventionListener\" />\n"
                    + "  "
                    + "<Listener className=\"org.apache.catalina.mbeans.GlobalResourcesLifecycleListener\" />\n"
                    + "  <Listener className=\"org.apache.catalina.core.ThreadLocalLeakPreventionListener\" />\n"
                    + "  <GlobalNamingResources>\n"
                    + "\t\t<Resource name=\"UserDatabase\" auth=\"Container\" type=\"org.apache.catalina.UserDatabase\" description=\"User database that can be updated and saved\" factory=\"org.apache.catalina.users.MemoryUserDatabaseFactory\" pathname=\"conf/tomcat-users.xml\" />\n"
                    + "  </GlobalNamingResources>\n"
                    + "  <Service name=\"Catalina\">\n"
                    + "    <Connector port=\"" + httpPort + "\" protocol=\"HTTP/1.1\" connectionTimeout=\"20000\" redirectPort=\"" + httpsPort + "\" />\n"
                    + "    <Engine name=\"Catalina\" defaultHost=\"localhost\">      \n"
                    + "      <Realm className=\"org.apache.catalina.realm.UserDatabaseRealm\" resourceName=\"UserDatabase\"/>\n"
                    + "      <Host name=\"localhost\"  appBase=\"webapps\" unpackWARs=\"true\" autoDeploy=\"true\">\n"
                    + "        <Valve className=\"org.apache.catalina.valves.AccessLogValve\" directory=\"logs\"  prefix=\"localhost_access_log.\" suffix=\".txt\" pattern=\"%h %l %u %t &quot;%r&quot; %s %b\" resolveHosts=\"false\"/>\n"
                    + "      </Host>\n"
                    + "    </Engine>\n"
                    + "  </Service>\n"
                    + "</Server>"
            );
            xfstream.flush();
            xfstream.close();

            // The setenv scripts are written only when the usetomcat setting is true, giving the
            // container a heap limit of the 35 percent figure, for example -Xmx716m on a capped
            // 2048 MB machine.
            if (autoStart) {// Create bat files only as neccessary
                // Create Bin/setenv.bat file
                String mybatFileName = workingDir + "" + fileSeparator + tomcatDir + fileSeparator + "bin" + fileSeparator + "setenv.bat";
                File mybatCnfFile
                        = new File(mybatFileName);
                // Both a Windows batch file and a shell script are written regardless of osType,
                // with the same heap value.
                FileWriter mybatfstream = new FileWriter(mybatCnfFile);

                mybatfstream.write("set \"JAVA_OPTS= -Xmx" + memorySizeTomcat + "m \"");
                mybatfstream.flush();
                mybatfstream.close();
                // Create Bin/setenv.sh file
                String myshFileName = workingDir + "" + fileSeparator + tomcatDir + fileSeparator + "bin" + fileSeparator + "setenv.sh";
                File myshCnfFile
                        = new File(myshFileName);
                FileWriter myshfstream = new FileWriter(myshCnfFile);
                myshfstream.write("JAVA_OPTS=\"$JAVA_OPTS -Xmx" + memorySizeTomcat + "m \"\n");
                myshfstream.write("export JAVA_OPTS\n");
                myshfstream.flush();
                myshfstream.close();
            }
        } catch (Exception ex) {
            // Returning here leaves the ports, version and isInitial unchanged in the settings,
            // and the database is not started.
            logMessage("Error Occured Configuring the JAVA SERVER:\n" + ex.getMessage());
            return;
        }

        // The possibly changed ports and the loaded version and build are copied back into the
        // settings, and isInitial is set to false so the next start skips this setup.
        config.setProperty("httpport", httpPort + "");
        config.setProperty("httpsport", httpsPort + "");
        config.setProperty("shutdownport", shutdownPort + "");
        config.setProperty("mysqlport", mysqlPort + "");
        config.setProperty("version", version + "");
        config.setProperty("build", build + "");
        config.setProperty("isInitial", "false");
        config.setProperty("DateInitialized", getTimestamp());

        // An existing ibdata1 in the working directory means database files already exist, so
        // databases are not recreated; the same flag also makes startDatabase use its longer waits
        // for a new data folder.
        boolean newDb = true;
        if (new File(workingDir + "" + fileSeparator + "ibdata1").exists()) {
            newDb = false;
        }

        // startDatabase itself pings first, so this guard only saves that call when the flag is
        // already set.
        if (!dbRunning) {
            startDatabase(newDb, false);
        }
        // Waits 5 seconds and pings again unless the flag is already true, giving a slow server
        // one more chance.
        checkDatabaseRunning(true);

        if (!dbRunning) {
            logMessage("Could not start database or Connection Failed");
            return;
        } else {
            // Connects with the database bin folder so the connection can use the client tools
            // there.
            dbConnection.connect(osType, messageArea, debugMode, workingDir, workingDir + "" + fileSeparator + dbType + fileSeparator + "bin" + fileSeparator);
            if (newDb) {
                createDatabases();
                logMessage("Finished creating databases");
            }
            logMessage("Saving Configuration Settings");
            // Settings are saved only after the database is confirmed up, so a failed start leaves
            // config.properties as loadConfiguration stored it.
            config.store(new File(workingDir + "" + fileSeparator + "config.properties"));
            // The same settings are exported to the web application's WEB-INF/conf folder for the
            // server-side code to read.
            config.exportTo(workingDir + "" + fileSeparator + tomcatDir + fileSeparator + "webapps" + fileSeparator + "ROOT" + fileSeparator + "WEB-INF" + fileSeparator + "conf" + fileSeparator + "online.config");

            logMessage("About to start the application servers");
            startAll();
        }
    }

    /*
     Checks if the database server is already responding
     */
    private void checkDatabaseRunning(boolean retry) {
        // With retry true this waits 5 seconds before the ping; with retry false it pings at once.
        checkDatabaseStatus(retry, 5);
    }

    /**
     * Sets dbRunning from dbConnection.ping, after sleeping secondsWait seconds when retry is true
     * and secondsWait is positive; returns at once if the flag is already true, so callers must
     * clear the flag first to force a fresh check.
     */
    private void checkDatabaseStatus(boolean retry, int secondsWait) {
        if (dbRunning) {
            return;
        }
        if (retry && secondsWait > 0) {
            try {
                // secondsWait 15 sleeps 15000 ms; an interrupt cuts the sleep short and the ping
                // still runs.
                Thread.sleep(secondsWait * 1000);
            } catch (Exception ignored) {
            }
        }
        dbRunning = dbConnection.ping();
    }

    /**
     * Sends the stop command, then checks twice whether the server still answers, waiting
     * secondsWait and then half of it: 4 gives 4 s then 2 s; the lock file is removed only once
     * the server no longer answers.
     */
    private void stopDatabase(int secondsWait) {
        if (!dbRunning) {
            return;
        }
        dbConnection.stop(osType, messageArea, debugMode, workingDir, workingDir + "" + fileSeparator + dbType + fileSeparator + "bin" + fileSeparator);
        // Cleared before the check, because checkDatabaseStatus returns early while the flag is
        // true.
        dbRunning = false;
        checkDatabaseStatus(true, secondsWait);
        if (dbRunning) {
            dbRunning = false; // else the second check returns at once
            checkDatabaseStatus(true, secondsWait / 2);
            if (dbRunning) {
                logMessage("Database failed to stop ");
            }
        }
        if (!dbRunning) {
            removeLockFile();
        }
    }

    private void removeLockFile() {
        try {
            // File.delete returns false rather than throwing when the file is missing, so the
            // catch only covers other errors such as a SecurityException.
            new File(workingDir + fileSeparator + "_dbruning.lck").delete();
        } catch (Exception e) {
            if (debugMode) logException(e);
        }
    }

    /**
     * Runs the container's shutdown script in a shell and waits for that shell to end, then marks
     * the server as not running without probing it; on an osType other than Windows or Linux no
     * command runs but the flag is still cleared.
     */
    private void stopServerProcess() {
        switch (osType) {
            case Windows:
                // start /B runs the script in the background of the same console, and exit ends
                // cmd.exe so waitFor can return.
                runWindowsCommands(new String[]{
                        "cd " + workingDir + "" + fileSeparator + tomcatDir + fileSeparator + "bin" + fileSeparator + "",
                        " start /B \"Java Server\" shutdown_.bat",
                        "exit",}, "Stopping the server", true);
                break;
            case Linux:
                runLinuxCommands(new String[]{
                        "cd " + workingDir + "" + fileSeparator + tomcatDir + fileSeparator + "bin" + fileSeparator + "",
                        "./shutdown.sh",
                        "exit",}, "Stopping the server", true);
                break;
        }
        serverRunning = false;
    }

    /**
     * Starts the database only if a ping fails: removes a stale lock file, launches the server in
     * the background, polls until it answers and creates the lock file when it does.
     */
    private void startDatabase(boolean waitABit, boolean removePid) {
        // With retry false this pings immediately without waiting.
        checkDatabaseRunning(false);
        if (dbRunning) return;
        try {
            // A leftover lock file from an earlier run is deleted before starting, so its presence
            // afterwards means this start reached a running server.
            File pidFile = new File(workingDir + fileSeparator + "_dbruning.lck");
            if (pidFile.exists()) {
                pidFile.delete();
            }
        } catch (Exception e) {
            if (debugMode) logException(e);
        }

        switch (osType) {
            case Windows:
                // The shell is not waited for, because the server process keeps running after
                // start /B returns control.
                runWindowsCommands(new String[]{

                        "cd " + workingDir + "" + fileSeparator + dbType + fileSeparator + "bin",
                        " start /B \"DataBase Server\" mysqld.exe "
                                + "--defaults-file=" + workingDir + "" + fileSeparator + dbType + fileSeparator + "ym.cty",
                        "exit",}, "Starting The Database Server", false);
                break;
            case Linux:
                // nohup and the trailing & keep mysqld running after the bash child exits; both
                // platforms pass the same option file written by freshInstall.
                runLinuxCommands(new String[]{
                        "cd " + workingDir + "" + fileSeparator + dbType + fileSeparator + "bin",
                        "nohup ./mysqld --defaults-file=" + workingDir + "" + fileSeparator + dbType + fileSeparator + "ym.cty &",
                        "exit",}, "Starting The Database Server", false);
        }
        //Check for db up and only proceed if its up
        dbRunning = false;

        // waitABit is true on the new-database path in freshInstall, where startup takes longer.
        if (waitABit) {
            logMessage("Waiting for database server to start.");
        }

        // Up to four checks follow: with waitABit they wait 15 s each, 60 s in total; without it
        // they wait 4, 2, 3 and 3 s, 12 s in total, stopping at the first successful ping.
        checkDatabaseStatus(true, waitABit ? 15 : 4);
        if (!dbRunning) {
            if (waitABit) {
                logMessage("Waiting for database server to start. Please wait!");
            }
            checkDatabaseStatus(true, waitABit ? 15 : 2);
            if (!dbRunning) {
                if (waitABit) {
                    logMessage("Waiting for database server to start. Please wait!");
                }
                checkDatabaseStatus(true, waitABit ? 15 : 3);
                if (!dbRunning) {
                    if (waitABit) {
                        logMessage("Waiting for database server to start. Please wait a little more!");
                    }
                    checkDatabaseStatus(true, waitABit ? 15 : 3);
                    if (!dbRunning) {
                        logMessage("Database failed to start or Connection not established. ");

                    }
                }
            }
        }
        if (dbRunning) {
            try {
                // createNewFile does nothing and returns false if the file already exists, so
                // repeated starts leave one lock file.
                new File(workingDir + fileSeparator + "_dbruning.lck").createNewFile();
            } catch (Exception e) {
                if (debugMode) logException(e);
            }
        }
    }

    /**
     * discover the address of the local machine running this instance
     *
     * @return the first IPv4 address of an active non-loopback interface, or null
     */
    public InetAddress getLocalAddress() {
        // Stays null until the first suitable address; later ones are only logged in debug mode.
        InetAddress inetAddress = null;
        try {
            // Walks every interface that is up and not loopback; IPv6 addresses are skipped so
            // only IPv4 can be returned.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (!intf.isLoopback() && intf.isUp()) {
                    if (debugMode) debugLog("Interface: " + intf.getDisplayName());
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress ipInetAddress = enumIpAddr.nextElement();
                        if (ipInetAddress instanceof Inet6Address) {
                            continue;
                        }
                        if (debugMode) {
                            debugLog("\n\tHostAddress: " + ipInetAddress.getHostAddress()
                                    + "\n\t getHostName: " + ipInetAddress.getHostName()
                                    + "\n\t isAnyLocalAddress: " + ipInetAddress.isAnyLocalAddress()
                                    + "\n\t isSiteLocalAddress: " + ipInetAddress.isSiteLocalAddress()
                            );
                        }
                        if (inetAddress == null) {
                            inetAddress = ipInetAddress;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failure while listing interfaces is printed and the address found so far, possibly
            // null, is returned.
            ex.printStackTrace(System.out);
        }
        return inetAddress;
    }

    public void updateUrlLabel() {
        InetAddress inetAddress = getLocalAddress();
        if (inetAddress == null) {
            hostAddress = "127.0.0.1";
        } else {
            hostAddress = inetAddress.getHostAddress();
        }

        // The two branches build the same URL text and differ only in the prefix label.
        if (!hostAddress.equals("127.0.0.1") && !hostAddress.equals("::1")) {
            urlPrefixLabel.setText("Network-URL:");
            urlLabel.setText("http://" + hostAddress + (httpPort == 80 ? "" : ":" + httpPort) + " ");
        } else {
            urlPrefixLabel.setText("Local-URL:");
            urlLabel.setText("http://" + hostAddress + (httpPort == 80 ? "" : ":" + httpPort) + " ");
        }
    }

    /**
     * Launches the container's startup script without waiting for it; whether the server actually
     * answers is learned later through checkServerResponding.
     */
    private void startServerProcess() {
        try {
            switch (osType) {
                case Windows:
                    runWindowsCommands(new String[]{
                                    "cd " + workingDir + fileSeparator + tomcatDir + fileSeparator + "bin" + fileSeparator + "",
                                    " start /B \"Java Server\" startup_.bat",
                                    "exit",},
                            "Starting the server", false);
                    break;

                case Linux:
                    runLinuxCommands(new String[]{
                                    "cd " + workingDir + fileSeparator + tomcatDir + fileSeparator + "bin" + fileSeparator + "",
                                    " ./startup.sh",
                                    "exit",},
                            "Starting the server", false);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Starts the database if needed, then, only if it answers, the web container, updates the
     * icons and URL and schedules the background refreshes; returns early with a log line when the
     * database is down.
     */
    private void startServers() {
        logMessage("Starting the servers");
        if (!dbRunning) {
            // Without waiting for a new data folder this polls for up to 12 seconds.
            startDatabase(false, true);
        }
        // An immediate ping confirms the state left by startDatabase before the container is
        // started.
        checkDatabaseRunning(false);
        if (!dbRunning) {
            logMessage("Database not running.");
            return;
        } else {
            logMessage("Database started");
            updateDatabaseIcon();
            // The container is started only after the database answers.
            startServerProcess();

            logMessage("Server started");
            updateUrlLabel();
            // Scheduled once per executor: RefreshTask runs once after 5 seconds, UrlUpdateTask
            // every 5 minutes starting after 5 minutes; repeated starts do not add duplicate tasks
            // until stopAllServices clears the executor.
            if (executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(new RefreshTask(this), 5, TimeUnit.SECONDS);
                executor.scheduleAtFixedRate(new UrlUpdateTask(this), 5, 5, TimeUnit.MINUTES);
            }
        }
    }

    /**
     * Redraws both status icons from the current flags; it does not probe the servers itself.
     */
    final void refreshStatus() {
        updateServerIcon();
        updateDatabaseIcon();
    }

    final void stopServers() {
        // Uses a 4-second first wait, then 2 seconds, when confirming the database stopped.
        stopAllServices(4);
    }

    /**
     * Stops the scheduled refreshes first so they cannot report or relaunch while the servers go
     * down, then stops the container and waits for its shutdown shell, then the database.
     */
    void stopAllServices(int secondsWait) {
        if (executor != null) {
            // shutdown lets a task already running finish but cancels the pending periodic runs;
            // nulling the field lets startServers create a fresh executor.
            executor.shutdown();
            executor = null;
        }
        logMessage("Stopping the servers(if any)");
        stopServerProcess();
        stopDatabase(secondsWait);
        logMessage("Stopping of servers completed");
    }

    public void startAll() {
        startServers();
        // Icons are refreshed right away; serverRunning is usually still false here, since the
        // container is only confirmed later by checkServerResponding.
        refreshStatus();
    }

    private void autoLaunchIfReady() {
        // The browser is opened only when both servers are known to be up; it is called after each
        // successful HTTP probe in checkServerResponding.
        if (dbRunning && serverRunning) {
            launchBrowser(null);
        }
    }

    public void launchBrowser(ActionEvent evt) {
        logMessage("Launching the application in your default browser");

        switch (osType) {
            case Windows:
                // On Windows the start built-in opens the URL with the default browser, so it goes
                // through runCommand; on Linux xdg-open does the same as an external program.
                runCommand("start http://127.0.0.1" + ":" + httpPort + "/admin");
                break;
            case Linux:
                runExternal("xdg-open http://127.0.0.1" + ":" + httpPort + "/admin");
                break;
        }
    }

    /**
     * The title is refreshed here too, so it picks up a version loaded after the window was built.
     */
    final void updateServerIcon() {
        if (serverRunning) {
            jeeStatusLabel.setIcon(new ImageIcon(getClass().getResource("/gui/running.gif")));
            jeeStatusLabel.setToolTipText("Running");
        } else {
            jeeStatusLabel.setIcon(new ImageIcon(getClass().getResource("/gui/idle-icon.png")));
            jeeStatusLabel.setToolTipText("Not Running");
        }
        updateTitle();
    }

    private void updateDatabaseIcon() {
        if (dbRunning) {
            dbStatusLabel.setIcon(new ImageIcon(getClass().getResource("/gui/running.gif")));
            dbStatusLabel.setToolTipText("Running");
        } else {
            dbStatusLabel.setIcon(new ImageIcon(getClass().getResource("/gui/idle-icon.png")));
            dbStatusLabel.setToolTipText("Not Running");
        }
    }

    /**
     * Recreates the application database from scratch: drops and creates it by dbName, selects it
     * and runs the setup script; the first failing statement logs its message and skips the rest.
     */
    protected void createDatabases() {
        if (!dbRunning) {
            logMessage("Database server not running.\n Click on Start Servers First");
            return;
        }

        // The connection is made again even if freshInstall already connected.
        dbConnection.connect(osType, messageArea, debugMode, workingDir, workingDir + "" + fileSeparator + dbType + fileSeparator + "bin" + fileSeparator);

        try {
            // The name is wrapped in backticks so the statements accept names with characters that
            // would otherwise need quoting.
            dbConnection.runSql("drop database `" + dbName + "`");
            dbConnection.runSql("create database `" + dbName + "`");
            dbConnection.runSql("use `" + dbName + "`");
            loadSetupScript();
        } catch (Exception ex) {
            logMessage("Error :\n" + ex.getMessage());
            return;
        }
    }

    /**
     * Prefers a jre folder bundled under the working directory; if that folder is missing, uses
     * the bin folder of the running JVM's java.home.
     */
    private void resolveBinPath() {
        //set the Java Binary Location
        javaBinPath = workingDir + "" + fileSeparator + "jre" + fileSeparator + "bin" + fileSeparator; //Assume the Bundled version
        if (!new File(javaBinPath).exists()) { //bundled jre does not exists. Go for default java
            javaBinPath = System.getProperty("java.home") + fileSeparator + "bin" + fileSeparator;
        }
    }

    /**
     * Each port is moved to the next free odd or even neighbour by findFreePort; they are checked
     * one after another, so two settings that start on the same free port both keep it.
     */
    private void checkPorts() {
        logMessage("Checking required ports for availability");
        httpPort = findFreePort(httpPort);
        httpsPort = findFreePort(httpsPort);
        mysqlPort = findFreePort(mysqlPort);
        shutdownPort = findFreePort(shutdownPort);
    }

    /**
     * Probes the container over HTTP at serverHost and the http port; any HTTP status, even 404 or
     * 500, counts as running, while a connection failure or a response that is not valid HTTP
     * marks it stopped.
     */
    public void checkServerResponding() {
        try {
            URL urlDoc = new URL("http://" + serverHost + ":" + httpPort + "/");
            HttpURLConnection urlConnect = (HttpURLConnection) urlDoc.openConnection();
            int responseCode = urlConnect.getResponseCode();
            // getResponseCode returns -1 when the reply cannot be read as HTTP; turning that into
            // an IOException sends it to the stopped branch.
            if (responseCode == -1) {
                throw new IOException("Invalid Server Response ");
            }
            serverRunning = true;
            autoLaunchIfReady();
        } catch (MalformedURLException ex) {
            // A bad URL only logs; serverRunning keeps its previous value.
            logMessage("MalformedURLException: " + ex.getMessage());
        } catch (IOException ex) {
            serverRunning = false;
            logMessage("IOException:Connecting to Server " + ex.getMessage());
        }
    }

    protected void loadSetupScript() {
        String scriptName = workingDir + "" + fileSeparator + fileSeparator + tomcatDir + fileSeparator + "webapps" + fileSeparator + "ROOT" + fileSeparator + "WEB-INF" + fileSeparator + "conf" + fileSeparator + "setup.sql";
        // The whole setup.sql text is read by readFile and handed to runScript together with the
        // ";;;" marker.
        dbConnection.runScript(readFile(scriptName), ";;;");
    }

    /**
     * Empty here, so the wait-cursor calls in runWindowsCommands have no visible effect in this
     * window.
     */
    @Override
    public void showWaitCursor(String message) {
    }

    @Override
    public void showDefaultCursor() {
    }

    /**
     * Returns portNumber if nothing accepts a connection on it at serverHost, otherwise tries
     * upward in steps of 2: with 8080 and 8082 taken and 8084 free, it returns 8084.
     */
    protected int findFreePort(int portNumber) {
        int ctr = 1;
        while (ctr != 0) {
            try {
                if (isPortInUse(serverHost, portNumber)) {
                    throw new IOException("Port in use");
                }
                ctr = 0;
            } catch (IOException ex) {
                logMessage("Port:" + portNumber + " is already taken.  trying another port.");
                portNumber += 2;
            }
        }
        return portNumber;
    }

    /**
     * A port counts as in use when a connection to it succeeds within 500 ms; a refused connection
     * or a timeout counts as free.
     */
    public boolean isPortInUse(String host, int port) {
        return checkPort(host, port, 500); // 500ms
    }

    /**
     * Returns true only if a TCP connection to host and port completes within timeout
     * milliseconds; every exception, including an unknown host, gives false, and the socket is
     * closed in every case.
     */
    public boolean checkPort(String host, int portNumber, int timeout) {

        Socket socket = null;
        try {
            socket = new Socket();
            // The read timeout is set alongside the connect timeout, though nothing is read from
            // the socket.
            socket.setSoTimeout(timeout);
            SocketAddress sockaddr = new InetSocketAddress(host, portNumber);
            socket.connect(sockaddr, timeout);

            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void logMessage(String message) {
        // Each line is prefixed with the time of day and a tab, appended to the pane and also
        // passed to writeErrorLog with the same text.
        String timestamp = formatTimeOfDay(new Date().getTime());
        messageArea.append("\n" + timestamp + "\t" + message);
        scrollToEnd();
        writeErrorLog("\n" + timestamp + "\t" + message);
    }

    @Override
    public void printDebug(String message) {
        String timestamp = formatTimeOfDay(new Date().getTime());
        // Same output path as logMessage, so debug lines look like ordinary log lines.
        messageArea.append("\n" + timestamp + "\t" + message);
        scrollToEnd();
        writeErrorLog("\n" + timestamp + "\t" + message);
    }

    public void scrollToEnd() {
        // Moving the caret to the end of the document makes the text area scroll to the newest
        // line inside its scroll pane.
        Document d = messageArea.getDocument();
        messageArea.select(d.getLength(), d.getLength());
    }

    /**
     * Starts cmd.exe in the working directory, feeds it the commands on its standard input one
     * line at a time and optionally waits for it to end; a failure to start the shell is logged
     * and the cursor is always restored.
     */
    protected void runWindowsCommands(String[] cmds, String pleaseWaitMessage, boolean pleaseWait) {
        Process process = null;
        try {
            showWaitCursor(pleaseWaitMessage);
            ProcessBuilder shell = new ProcessBuilder("cmd.exe");
            shell.directory(new File(workingDir));
            // Errors are merged into standard output so both share the one discarded stream.
            shell.redirectErrorStream(true);
            shell.redirectOutput(ProcessBuilder.Redirect.DISCARD); // nothing reads it: a full pipe would block the shell
            process = shell.start();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            for (String cmd : cmds) {
                try {
                    if (debugMode) debugLog(cmd);
                    // Each command is flushed immediately so the shell runs it without waiting for
                    // the next; a write failure is printed only in debug mode and the loop moves
                    // on.
                    writer.write(cmd);
                    writer.newLine();
                    writer.flush();

                } catch (IOException ex) {
                    if (debugMode) System.out.println(ex);
                }
            }
            // Closing the writer ends the shell's input, so it exits even if the command list
            // lacks an exit line.
            writer.close();
            if (pleaseWait) {
                try {
                    // Only callers that need the commands finished wait; an interrupt ends the
                    // wait early and the interrupt flag is set again for the caller.
                    process.waitFor();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            // With the error stream merged, this stream carries nothing; it is closed so its
            // handle is released.
            process.getErrorStream().close();

        } catch (IOException ex) {
            logMessage("Error Occured :\n" + ex.getMessage());
            return;
        } finally {
            showDefaultCursor();
        }
    }

    /**
     * Same pattern as runWindowsCommands but with /bin/bash and no cursor calls; a failure to
     * start the shell is printed to standard output instead of the message pane.
     */
    protected void runLinuxCommands(String[] cmds, String pleaseWaitMessage, boolean pleaseWait) {
        Process process = null;
        try {
            ProcessBuilder shell = new ProcessBuilder("/bin/bash");
            shell.directory(new File(workingDir));
            shell.redirectErrorStream(true);
            shell.redirectOutput(ProcessBuilder.Redirect.DISCARD); // nothing reads it: a full pipe would block the shell

            process = shell.start();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            for (String cmd : cmds) {
                try {
                    writer.write(cmd);
                    writer.newLine();
                    // Flushed per line so bash runs each command as it arrives; background
                    // commands ending in & do not block the following lines.
                    writer.flush();

                } catch (IOException ex) {
                    if (debugMode) System.out.println(ex);
                }
            }
            // End of input terminates bash after the last command, which lets waitFor return when
            // pleaseWait is true.
            writer.close();

            if (pleaseWait) {
                try {
                    process.waitFor();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            // With the error stream merged into the discarded output, this only releases the
            // stream handle.
            process.getErrorStream().close();

        } catch (IOException ex) {
            System.out.println("Error Occured at call to runExternal:\n" + ex.getMessage());
            return;
        }
    }

}
