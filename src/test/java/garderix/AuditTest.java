/*
 * Runs GardeRix against ServerStandIn and holds KeyStandIn keys to the reader, waiting on the
 * frame's labels for each outcome. After every test the key is taken away and the test waits for
 * the show-key prompt. The last test calls WorkerThread.handleException directly, by reflection,
 * to check the message each kind of error produces.
 */
package garderix;

import static org.junit.Assert.*;

import com.dormerex.jirck.JIrCKSocketException;

import garderix.ServiceException.ErrorCode;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** A key's audit and configuration, Cancel, and the error messages. */
public class AuditTest {
  @BeforeClass
  public static void startApp() throws Exception {
    Gui.startWithServer();
  }

  @After
  public void takeKeyAway() throws Exception {
    Gui.takeKeyAway();
  }

  @Test
  public void keyIsAuditedConfiguredAndItsEventsSaved() throws Exception {
    // With these options the server ends up with 24 events and no lock list for K0012AB34, the
    // voltage reads 4.00 and no error is shown.
    Gui.hold("--id", "0012AB34", "--clock-offset", "600", "--events", "3");
    Gui.awaitOperation("message.key.configured");
    assertEquals(Gui.text("message.key.removenow"), Gui.status());
    assertEquals(Gui.text("status.battery.voltage") + " 4.00", Gui.frame().lblVoltage.getText());
    assertEquals(24, Gui.server.savedEvents("K0012AB34").length);
    assertNull(Gui.server.savedLocks("K0012AB34"));
    assertEquals("", Gui.error());
  }

  @Test
  public void cancelAbortsTheKeyAndTheLoopGoesOn() throws Exception {
    // The delay keeps the key busy long enough for Cancel to be clicked during the status read;
    // the loop then goes on and configures the key that is still held.
    Gui.hold("--delay", "3000");
    Gui.awaitStatus("message.key.status");
    Gui.click(Gui.text("button.cancel"));
    Gui.awaitOperation("message.cancel");
    Gui.awaitOperation("message.key.configured");
  }

  @Test
  public void invalidKeyAndLowBatteryAreShown() throws Exception {
    Gui.hold("--pid", "42");
    Gui.await("invalid key", () -> Gui.error().equals(Gui.text("key.error.invalid")));
    // The invalid key must leave before the next one is held.
    Gui.takeKeyAway();
    Gui.hold("--volt", "140");
    Gui.awaitOperation("message.key.configured");
    assertEquals(Gui.text("status.battery.voltage") + " 2.74" + Gui.text("message.low.battery"),
        Gui.frame().lblVoltage.getText());
  }

  @Test
  public void handleExceptionMapsEachErrorKind() throws Exception {
    // wt is a static field of GardeRix, and handleException is private; the first element of the
    // returned array is the message shown.
    WorkerThread wt = Gui.get(GardeRix.class, "wt");
    Method handle = WorkerThread.class.getDeclaredMethod("handleException", Exception.class);
    handle.setAccessible(true);
    Object[][] cases = {
      {new JIrCKSocketException("10048,in use"), "jirck.error.irmonitor"},
      {new JIrCKSocketException("10050,down"), "jirck.error.noport"},
      {new JIrCKSocketException("104,Connection reset by peer"), null},
      {new InvalidKeyException(), "key.error.invalid"},
      {new IOException("Connection refused: connect"), "comm.error.refused"},
      {new TimeoutException(), "key.error.missing"},
      {new InterruptedException("timeout"), "key.error.confirm"},
      {new ServiceException(ErrorCode.HIGH_SECURITY_BIT_SET), "key.error.database"},
      {new ServiceException(ErrorCode.CATALOG_DOESNT_EXIST), "comm.error.database"},
      {new ServiceException(ErrorCode.KEY_ADDITION_DENIED), "key.config.fail"},
      {new ProDeniedException("GardeRix does not work with Professional"), null},
    };
    for (Object[] c : cases) {
      String[] shown = (String[]) handle.invoke(wt, c[0]);
      // Where no text key is given, the exception's toString is expected, except for
      // ProDeniedException, whose bare message is shown. Socket codes 10048 and 10050 have their
      // own texts, while 104 falls through to toString.
      assertEquals(c[0].toString(), c[1] == null ? c[0] instanceof ProDeniedException
          ? ((Exception) c[0]).getMessage() : c[0].toString() : Gui.text((String) c[1]), shown[0]);
    }
    // Other IOExceptions read "IO error: " plus their message. An InterruptedException with
    // "aborted" shows nothing, unlike "timeout" above.
    assertEquals("IO error: closed", ((String[]) handle.invoke(wt, new IOException("closed")))[0]);
    assertNull(((String[]) handle.invoke(wt, new InterruptedException("aborted")))[0]);
    // The grandmaster cancel also fills the second element, which becomes the status text.
    String[] gm = (String[]) handle.invoke(wt, new InputCanceledException("No Grandmaster issue"));
    assertEquals(Gui.text("master.error.add"), gm[0]);
    assertEquals(Gui.text("master.remove"), gm[1]);
  }
}
