/*
 * Runs a single tray-based desktop instance that archives mailbox messages every 30 minutes. On
 * start it reads a stored port and probes localhost on it; if another instance answers, it asks
 * that instance to show its dialog and this process exits. Otherwise it scans upward to the first
 * free port, persists it, starts a daemon listener, adds a tray menu, and opens settings when no
 * mailbox is configured. The static listeningPort is shared: it must be settled by
 * detectAndChooseListeningPort before the tray tooltip reads it or getListeningPort is called.
 */
package com.norravio.fydlox;

import com.norravio.fydlox.common.configuration.ConfigurationData;
import com.norravio.fydlox.common.configuration.ConfigurationService;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.services.ArchivingTask;
import com.norravio.fydlox.common.services.FydloxClient;
import com.norravio.fydlox.common.services.RunningFydloxListener;
import com.norravio.fydlox.common.utilities.LogFileManager;
import com.norravio.fydlox.ui.AppConfig;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.dialogs.SettingsDialogs;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FydloxApp extends Application {
    private ConfigurationService configurationService;

    private static ResourceBundle bundle;
    private static final Logger LOGGER = LogManager.getLogger(FydloxApp.class);
    /**
     * Default port, used when the port file is missing or blank.
     */
    private static final int STARTPORT = 13173;
    /**
     * Overwritten by the stored value, then incremented until a bind succeeds.
     */
    private static int listeningPort = STARTPORT;
    public static final String SHOW_DIALOG_MESSAGE = "SHOW_DIALOG";
    private Timer archivingTimer;

    public static void main(String[] args) {
        try {
            LogFileManager.initialize();
        } catch (IOException e) {
            LOGGER.error("Failed to initialize log file management.", e);
        }
        launch();
    }

    @Override
    public void start(Stage stage) {
        // Set before addSystemTray, which runs later on the Swing thread, because createMenu reads
        // the bundle.
        bundle = AppConfig.getInstance().getBundle();
        configurationService = new ConfigurationService();
        Locale.setDefault(Locale.GERMAN);

        // Can end the process through System.exit when a running instance is found, so nothing
        // below runs in that case.
        handleRunningMultipleInstances();
        List<MailboxConfiguration> configurationList = ConfigurationData.getInstance().getMailboxConfigurations();

        // Keeps the JavaFX runtime alive with no window open, since the app lives in the tray and
        // its dialogs close.
        Platform.setImplicitExit(false);

        SwingUtilities.invokeLater(this::addSystemTray);

        if (configurationList.isEmpty()) {
            Platform.runLater(this::showSettingsDialog);
        }

        Timer timer = new Timer();
        archivingTimer = timer;
        TimerTask task = new TimerTask() {
            public void run() {
                LOGGER.debug("Starting archiving task");
                try {
                    LogFileManager.rotateIfNeeded();
                } catch (IOException e) {
                    LOGGER.warn("Log file rotation failed", e);
                }
                ConfigurationData configurationData = ConfigurationData.getInstance();
                configurationData.enrichIfNeeded();
                List<MailboxConfiguration> mailboxConfigurationList = configurationData.getMailboxConfigurations();
                ArchivingTask archivingTask = new ArchivingTask();
                archivingTask.archiveMessagesForMultipleConfiguration(mailboxConfigurationList);
            }
        };
        // Delay 0 makes the first archiving run immediate; the period is 30 minutes, i.e.
        // 1,800,000 ms.
        timer.schedule(task, 0, TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES));
        // Cancels the timer when the quit menu calls System.exit, which skips stop(); stop()
        // covers a normal JavaFX exit.
        Runtime.getRuntime().addShutdownHook(new Thread(timer::cancel));
    }

    @Override
    public void stop() {
        if (archivingTimer != null) {
            archivingTimer.cancel();
        }
    }

    private void showSettingsDialog() {
        SettingsDialogs settingsDialogs = new SettingsDialogs();
        settingsDialogs.showMailboxListDialog();
    }

    private void addSystemTray() {
        if (!SystemTray.isSupported()) {
            LOGGER.error("System tray is not supported on this platform.");
            // Without tray support no icon or menu is created, but archiving still runs.
            return;
        }

        PopupMenu menu = createMenu();

        // Load the SVG icon as a JavaFX Image
        Image image = IconLoader.loadImage("/icons/symbol_fydlox_2000.svg", 20, 20);

        // Convert the JavaFX Image to an AWT Image
        java.awt.Image awtImage = SwingFXUtils.fromFXImage(image, null);

        // The tooltip shows the port chosen during start, so this must run after
        // detectAndChooseListeningPort.
        TrayIcon trayIcon = new TrayIcon(awtImage, "Fydlox - Listening Port: " + listeningPort, menu);
        // Tray and menu listeners fire on the AWT event thread; Platform.runLater moves dialog
        // creation onto the JavaFX thread.
        trayIcon.addActionListener(e -> Platform.runLater(this::showSettingsDialog));
        trayIcon.setImageAutoSize(true);

        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException ex) {
            LOGGER.error("Failed to add icon to system tray. ", ex);
        }
    }

    private PopupMenu createMenu() {
        MenuItem openItem = new MenuItem(bundle.getString("ui.menu.open"));
        openItem.addActionListener(event -> {
            Platform.runLater(this::showSettingsDialog);
        });
        MenuItem exitItem = new MenuItem(bundle.getString("ui.menu.quit"));
        exitItem.addActionListener(e -> {
            // Exits the JVM, which triggers the shutdown hook that cancels the archiving timer.
            System.exit(0);
        });

        PopupMenu popupMenu = new PopupMenu();
        popupMenu.add(openItem);

        popupMenu.add(exitItem);

        return popupMenu;
    }

    /**
     * Any accepted connection on listeningPort counts as a running instance: it is sent
     * SHOW_DIALOG and true is returned; any exception, such as a refused connection, returns
     * false.
     */
    private boolean connectToRunningInstance() {
        FydloxClient fydloxClient = new FydloxClient();
        try {
            fydloxClient.startConnection("localhost", listeningPort);
            // A running instance of Fydlox was detected
            LOGGER.info("Another instance is running");
            fydloxClient.sendMessage(SHOW_DIALOG_MESSAGE);
            fydloxClient.stopConnection();
            return true; // Connection successful
        } catch (Exception e) {
            // No running instance of Fydlox found
            return false;
        }
    }

    /**
     * Tests availability by binding a server socket and closing it at once.
     */
    private boolean isPortAvailable(int portNr) {
        try {
            ServerSocket ignored = new ServerSocket(portNr);
            ignored.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void handleRunningMultipleInstances() {
        detectAndChooseListeningPort();
        // Daemon thread, so the listener alone does not keep the JVM running.
        Thread listenerThread = new Thread(new RunningFydloxListener());
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    /**
     * Order matters: the stored port is probed for a live instance before scanning, so a second
     * launch finds the first one. Example: the file holds "13175" and nothing answers there; if
     * 13175 is free it is kept and written back, and if it is busy 13176 is tried next.
     */
    private void detectAndChooseListeningPort() {
        try {
            String data = configurationService.loadUsedPortFromFile();
            if (StringUtils.isNotBlank(data)) {
                listeningPort = Integer.parseInt(data);
            }
        } catch (IOException e) {
            LOGGER.info("no 'UsedPort.txt' was found. The port " + listeningPort + " is available.");
        }

        if (connectToRunningInstance()) {
            System.exit(0);
        }

        while (!isPortAvailable(listeningPort)) {
            listeningPort++;
        }
        try {
            // A write failure is only logged; the next launch then starts from the old stored port
            // or 13173.
            configurationService.writeUsedPortToFile(listeningPort);
        } catch (IOException e) {
            LOGGER.error("could not write to the port file", e);
        }
    }

    public static int getListeningPort() {
        return listeningPort;
    }
}
