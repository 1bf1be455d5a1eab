/*
 * Starts GardeRix with a saved account and checks that the first window close only iconifies the
 * frame. It then closes the frame again under a SecurityManager that records System.exit's status
 * and throws, so the JVM keeps running. Status 0, both threads stopped and a rewritten settings
 * file are expected.
 */
package garderix;

import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.security.Permission;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Closing the window iconifies it, closing it again exits as File > Exit does. */
public class ExitTest {
  /**
   * Volatile because the thread calling exit writes it and the test thread polls it.
   */
  static volatile Integer exitStatus;

  @Test
  @SuppressWarnings("removal")
  public void closeIconifiesThenExitStopsAndSaves() throws Exception {
    GardeRix.useProductID = true;
    Gui.start("server.account=acme\n");
    MainFrame frame = Gui.frame();
    SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    assertEquals(JFrame.ICONIFIED, frame.getState());
    // Deleted so that finding the file at the end shows the exit wrote the settings.
    new File("GardeRix.properties").delete();

    System.setSecurityManager(new SecurityManager() {
      // Every other permission is allowed, so only exits are stopped.
      public void checkPermission(Permission perm) {
      }

      public void checkExit(int status) {
        exitStatus = status;
        throw new SecurityException("exit");
      }
    });
    SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    try {
      Gui.await("exit", () -> exitStatus != null);
    } finally {
      // Removed in finally so later tests can exit normally.
      System.setSecurityManager(null);
    }
    assertEquals(0, exitStatus.intValue());
    assertFalse(((Thread) Gui.get(Gui.app, "listener")).isAlive());
    assertFalse(((WorkerThread) Gui.get(GardeRix.class, "wt")).isAlive());
    assertTrue(new File("GardeRix.properties").exists());
  }
}
