package unnamed;

import java.net.Socket;

/**
 * Told by SingleInstanceLock what other starts of the application ask of the running one.
 */
public interface ManagerListener {

    void onNewInstance();

    void onShutdownRequest();

    void onSocketAccepted(Socket client);

    void onSocketClosed(Socket client);
}
