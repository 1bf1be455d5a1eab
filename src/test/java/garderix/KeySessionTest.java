/*
 * Loads the jirck native library once, then talks to KeyStandIn keys through KeySessionHandler
 * directly, without the GUI. It checks that a session keeps to the first key it saw, that
 * waitForAllKeysToLeave ends when the key goes or the abort flag is set, and that KeyOperations
 * tells key types apart from a status reply.
 */
package garderix;

import static org.junit.Assert.*;

import com.dormerex.misc.AbortFlag;

import java.util.concurrent.TimeoutException;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.KeyStandIn;

/** The infrared session rules and KeyOperations on a status read over the link. */
public class KeySessionTest {
  @BeforeClass
  public static void load() {
    System.loadLibrary("jirck");
  }

  @Test
  public void differentKeyInSessionIsRefused() throws Exception {
    KeySessionHandler session = new KeySessionHandler(new AbortFlag(false));
    KeyStandIn first = new KeyStandIn("--id", "0012AB34").start();
    // The serial is K plus the ID; the same handler then refuses a key with another ID and throws
    // this message.
    assertEquals("K0012AB34", session.connectToKeyServer());
    first.stop();
    KeyStandIn second = new KeyStandIn("--id", "00AABBCC").start();
    try {
      session.connectToKeyServer();
      fail("a second key was taken into the session");
    } catch (Exception e) {
      assertEquals("different key in session, aborting.", e.getMessage());
    } finally {
      second.stop();
    }
  }

  @Test
  public void waitForAllKeysToLeaveEndsWhenKeyGoesOrFlagAborts() throws Exception {
    AbortFlag flag = new AbortFlag(false);
    KeySessionHandler session = new KeySessionHandler(flag);
    KeyStandIn key = new KeyStandIn().start();
    session.connectToKeyServer();
    Exception[] ended = new Exception[1];
    Thread waiting = waitForKeysToLeave(session, ended);
    // Still waiting after 2.5 s while the key is present; once the key stops, the wait ends within
    // 6 s by throwing TimeoutException.
    waiting.join(2500);
    assertTrue("returned while the key is still there", waiting.isAlive());
    key.stop();
    waiting.join(6000);
    assertFalse(waiting.isAlive());
    assertTrue(ended[0] instanceof TimeoutException);

    key = new KeyStandIn().start();
    Thread aborted = waitForKeysToLeave(session, ended);
    Thread.sleep(1500);
    // Setting the flag must end the wait while the key is still present; how it ends is not
    // checked.
    flag.abort = true;
    aborted.join(3000);
    key.stop();
    assertFalse(aborted.isAlive());
  }

  private static Thread waitForKeysToLeave(KeySessionHandler session, Exception[] ended) {
    Thread waiting = new Thread(() -> {
      try {
        session.waitForAllKeysToLeave();
      } catch (Exception e) {
        ended[0] = e;
      }
    });
    waiting.start();
    return waiting;
  }

  private static byte[] statusOf(String type) throws Exception {
    KeyStandIn key = new KeyStandIn("--type", type, "--id", "00C0FFEE").start();
    try {
      KeySessionHandler session = new KeySessionHandler(new AbortFlag(false));
      session.connectToKeyServer();
      // Sends one byte, then connects as client to read the reply that the KeyOperations checks
      // below inspect.
      session.sendBytesToKey(new byte[] {0x33});
      session.connectToKeyClient();
      return session.getBytesFromKey();
    } finally {
      key.stop();
    }
  }

  @Test
  public void keyOperationsTellProgrammerAndGrandmaster() throws Exception {
    byte[] programmer = statusOf("programmer");
    assertTrue(KeyOperations.isFromProgrammer(programmer));
    assertFalse(KeyOperations.isFromGrandMaster(programmer));
    // The serial comes from the reply: K plus the ID given to the key.
    assertEquals("K00C0FFEE", KeyOperations.getKeySerial(programmer));
    byte[] grandmaster = statusOf("grandmaster");
    assertFalse(KeyOperations.isFromProgrammer(grandmaster));
    assertTrue(KeyOperations.isFromGrandMaster(grandmaster));
    byte[] user = statusOf("user");
    assertFalse(KeyOperations.isFromProgrammer(user));
    assertFalse(KeyOperations.isFromGrandMaster(user));
  }
}
