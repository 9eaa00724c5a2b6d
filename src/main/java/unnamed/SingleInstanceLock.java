/*
 * Uses a loopback server socket on port 44331 as a lock. tryAcquire binds the port and starts a
 * listener thread; a start that cannot bind sends NEW_INSTANCE to the holder and returns false.
 * Each accepted connection produces onSocketAccepted, then onNewInstance or onShutdownRequest
 * depending on its first line, then onSocketClosed. Because listeners sit in a
 * CopyOnWriteArrayList, addListener can run while the thread iterates.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one running instance: the first start holds a loopback port, a later start tells it and gives way.
 */
public class SingleInstanceLock {

    public static final int PORT = 44331;
    static final String NEW_INSTANCE = "NEW_INSTANCE";
    static final String SHUTDOWN = "SHUTDOWN";

    private static final List<ManagerListener> listeners = new CopyOnWriteArrayList<>();
    private static ServerSocket serverSocket;

    public static boolean tryAcquire() {
        try {
            serverSocket = new ServerSocket(PORT, 10, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            send(NEW_INSTANCE);
            return false;
        }
        Thread t = new Thread(SingleInstanceLock::listen, "SingleInstanceLock");
        // A daemon thread, so the listener does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return true;
    }

    public static void addListener(ManagerListener listener) {
        listeners.add(listener);
    }

    static void send(String message) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
            new PrintWriter(socket.getOutputStream(), true).println(message);
        } catch (Exception e) {
        }
    }

    private static void listen() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                listeners.forEach(l -> l.onSocketAccepted(client));
                // Only the first line is read; any other text triggers neither callback but still
                // produces the accepted and closed events.
                String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                if (NEW_INSTANCE.equals(line)) {
                    listeners.forEach(ManagerListener::onNewInstance);
                } else if (SHUTDOWN.equals(line)) {
                    listeners.forEach(ManagerListener::onShutdownRequest);
                }
                listeners.forEach(l -> l.onSocketClosed(client));
            } catch (Exception e) {
            }
        }
    }
}
