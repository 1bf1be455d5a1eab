package garderix;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Thread that holds the listening port open and closes every connection it accepts without reading
 * from it.
 */
public class Listener extends Thread {
	private volatile boolean running = true;
	
	public void run() {
		listen();
	}

	public void stopListener() {
		running = false;
	}

	private void listen() {
		// The port is released when the loop ends or accept fails.
		try (ServerSocket listener = new ServerSocket(17920)) {
			
			// The flag is only checked after accept returns, so stopping takes effect at the next
			// connection.
			while (running) {
				// Accept incoming connections and close them straight away
				Socket sock = listener.accept();
				sock.close();
			}

		} catch (IOException ioe) {
			System.out.println("failed to start listener: " + ioe);
		}
	}
}
