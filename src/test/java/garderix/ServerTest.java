/*
 * Drives the running Swing app through its server checks in a fixed order. The tests a_ to d_ run
 * by name, so each one starts from the state the previous one left. A security manager grants
 * every permission but turns each System.exit called on an AWT event thread into a
 * SecurityException and counts it in exits, so exit buttons can be clicked without ending the JVM.
 * The app starts with the setting productLevel=2, which the first test expects to be refused.
 */
package garderix;

import static org.junit.Assert.*;

import java.security.Permission;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The server connection, its refusal, its errors and its version notices. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@SuppressWarnings("removal")
public class ServerTest {
  /**
   * This field is written on the event thread and polled by the test thread, hence volatile. Tests
   * c and d expect it to step to 1, 2 and 3, which holds only in the fixed test order.
   */
  static volatile int exits;

  @BeforeClass
  public static void startApp() throws Exception {
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission perm) {
      }

      public void checkExit(int status) {
        // Exits from any other thread pass this check and go ahead.
        if (Thread.currentThread().getName().startsWith("AWT-EventQueue")) {
          exits++;
          throw new SecurityException("exit");
        }
      }
    });
    Gui.startWithServer("productLevel=2");
    Gui.hold();
  }

  @AfterClass
  public static void allowExit() {
    // Removing the manager restores normal exits once the class is done.
    System.setSecurityManager(null);
  }

  @Test
  public void a_professionalServerIsRefused() throws Exception {
    Gui.await("refusal", () -> Gui.error().equals("GardeRix does not work with Professional"));
    // After the refusal, no events are expected to be stored for the key.
    assertNull(Gui.server.savedEvents("K0012AB34"));
    Gui.removeKey();
  }

  /**
   * Waits for the button to appear, clicks it, then waits until it is gone, so the next step
   * cannot find a stale copy of the same dialog.
   */
  private static void awaitDialogAndClick(String button) throws Exception {
    Gui.await(button, () -> Gui.find(javax.swing.JButton.class, button) != null);
    Gui.click(button);
    Gui.await(button + " gone", () -> Gui.find(javax.swing.JButton.class, button) == null);
  }

  @Test
  public void b_connectionErrorOffersSettingsAndRetry() throws Exception {
    // With the server stopped, the settings change is expected to raise a connection error that
    // offers retry and settings. Cancelling the settings box brings the retry offer back.
    Gui.server.stop();
    GardeRix.connectionSettingsChanged();
    awaitDialogAndClick(Gui.text("connect.retry"));
    awaitDialogAndClick(Gui.text("connect.title"));
    Gui.window(MainFrame_SettingsBox.class);
    Gui.click(Gui.text("button.cancel"));
    Gui.await("retry", () -> Gui.find(javax.swing.JButton.class, Gui.text("connect.retry")) != null);
    // The server returns reporting gardeRixVer=11. Retry now leads to a dialog that is cancelled,
    // then to the key prompt; exits stays 0 because no exit was chosen.
    Gui.serve("gardeRixVer=11");
    awaitDialogAndClick(Gui.text("connect.retry"));
    awaitDialogAndClick(Gui.text("button.cancel"));
    Gui.awaitStatus("message.show.key");
    assertEquals(0, exits);
  }

  @Test
  public void c_requiredVersionExits() throws Exception {
    // When the minimum version is 11, only the exit choice is expected, with no yes button.
    Gui.serve("gardeRixVer=12", "gardeRix_min_Ver=11");
    GardeRix.connectionSettingsChanged();
    Gui.await("required notice", () -> Gui.find(javax.swing.JButton.class, Gui.text("version.exit")) != null);
    assertNull(Gui.find(javax.swing.JButton.class, Gui.text("version.yes")));
    Gui.click(Gui.text("version.exit"));
    Gui.await("exit", () -> exits == 1);
  }

  @Test
  public void d_updateNoticeAndConnectionErrorChoices() throws Exception {
    UIHandler ui = Gui.app.getUIHandler();
    // Neither of these calls is expected to raise an exit dialog. The third call runs on its own
    // thread so the test thread stays free to click the dialog it raises.
    ui.handleUpdateNotice(10, 10, 0);
    ui.handleUpdateNotice(10, 9, 10);
    assertNull(Gui.find(javax.swing.JButton.class, Gui.text("version.exit")));
    new Thread(() -> ui.handleUpdateNotice(10, 12, 10)).start();
    awaitDialogAndClick(Gui.text("version.yes"));
    Gui.await("exit", () -> exits == 2);
    new Thread(() -> ui.connectionError("down")).start();
    awaitDialogAndClick(Gui.text("connect.exit"));
    Gui.await("exit", () -> exits == 3);
  }
}
