/*
 * Checks three readers the key jobs depend on, using fixed inputs. CyberAgentClient's handling of
 * HTTP replies from a loopback server, whether values or exceptions; ConfigInfo's split of a
 * config reply into header, optional PIN block and message; and KeyStatus's fields from an 89-byte
 * status block. The helpers config and status set only the bytes those assertions read and leave
 * every other byte zero. The class setup builds an AppRenderer before any test runs, and the
 * battery checks later read AppRenderer.instance.
 */
package garderix;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import garderix.ServiceException.ErrorCode;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the key jobs rest on: server replies and errors, config headers, key status. */
public class RulesTest {
  @BeforeClass
  public static void renderer() {
    // The new object is not kept; keyStatusFieldsAndLowBattery reaches a renderer through
    // AppRenderer.instance instead.
    new AppRenderer();
  }

  /**
   * Returns what the call threw, or null when it returned normally. A call that wrongly succeeds
   * therefore fails the test through assertNotNull, or through a NullPointerException when the
   * caller reads the result's message or fields.
   */
  private static Exception failure(java.util.concurrent.Callable<?> call) {
    try {
      call.call();
      return null;
    } catch (Exception e) {
      return e;
    }
  }

  @Test
  public void clientMapsServerRepliesAndErrors() throws Exception {
    // Port 0 lets the system choose a free port, which the base URL below reads back with
    // getAddress().getPort().
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Each row is a service name, the HTTP status and the reply body. The 555 rows use the error
    // form, a line ERROR followed by a code line; the test expects code 12 to give
    // UNKNOWN_ISSUE_NUMBER and code 99 to give no known code.
    String[][] replies = {
      {"getServerProperties", "200", "productLevel=3\ngardeRixVer=12\ngardeRix_min_Ver=9\n"},
      {"issue", "555", "ERROR\n12\n"},
      {"getEventRequest", "555", "ERROR\n99\n"},
      {"saveKeyEvents", "555", "oops"},
      {"getKeyClockCorrection", "500", ""},
      {"initializeKey", "299", ""},
      {"issueKey", "200", "1"},
    };
    for (String[] r : replies) {
      // The context path combines the /gx base URL set below with services/cellnode/NAME.do. The
      // lambda captures its own row r on each pass.
      http.createContext("/gx/services/cellnode/" + r[0] + ".do", ex -> {
        byte[] body = r[2].getBytes("US-ASCII");
        // With HttpServer a length of -1 means that no body follows, while 0 would mean a chunked
        // body of unknown length, so an empty reply must use -1.
        ex.sendResponseHeaders(Integer.parseInt(r[1]), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
          out.write(body);
        }
      });
    }
    http.start();
    try {
      // These static settings are set before the client is built; the /gx path in the URL matches
      // the prefix of every context above.
      GardeRix.cellNodeID = "C0FFEE";
      GardeRix.serverURL = new URL("http://localhost:" + http.getAddress().getPort() + "/gx");
      CyberAgentClient client = new CyberAgentClient(null);
      ServerProperties props = client.getServerProperties();
      assertEquals(3, props.productLevel);
      assertEquals(12, props.gardeRixVer);
      assertEquals(9, props.gardeRix_min_Ver);
      // With productLevel 3 the properties count as lite.
      assertTrue(props.isLite());

      // The block lambda returns null so that a void call fits Callable.
      Exception e = failure(() -> { client.issueCellNode(1); return null; });
      assertEquals(ErrorCode.UNKNOWN_ISSUE_NUMBER, ((ServiceException) e).errorCode);
      byte[] status = new byte[89];
      assertEquals("Unrecognized web service exception: #99",
          failure(() -> client.getEventRequest("K1", status)).getMessage());
      assertEquals("Unrecognized web service exception response: oops",
          failure(() -> client.saveKeyEvents(new byte[0], null, "K1")).getMessage());
      // A 500 reply with no body surfaces as an exception whose message is the HTTP status line.
      assertEquals("HTTP/1.1 500 Internal Server Error",
          failure(() -> client.getKeyClockCorrection("K1", 0, status)).getMessage());
      // A 299 status with no body gives null here, and the body "1" gives true on the next line.
      assertNull(client.initializeKey("K1", status, null));
      assertTrue(client.issueKey(5, status, "K1", null));
    } finally {
      // Runs even after a failed assertion, so the port is always released; 0 means no wait for
      // exchanges still in progress.
      http.stop(0);
    }
  }

  /**
   * Lays out a header of size bytes, with the length stored in byte 3, then the optional PIN block
   * (a 0xFF marker and 20 PIN bytes, 21 in all), then the message. For example, config(18, true,
   * 'C') is 40 bytes: 0xFF at 18, the PIN at 19 to 38 and 'C' at 39.
   */
  private static byte[] config(int size, boolean pin, byte... message) {
    byte[] b = new byte[size + (pin ? 21 : 0) + message.length];
    b[3] = (byte) size;
    // Bytes 8 to 11 hold the ID 0x01020304 that configID reads, byte 15 the lock count 2, and byte
    // 17 the disabled flag.
    b[8] = 1;
    b[9] = 2;
    b[10] = 3;
    b[11] = 4;
    b[15] = 2;
    b[17] = 1;
    if (pin) {
      b[size] = (byte) 0xFF;
      System.arraycopy(Util.stringPinToBytes("1234"), 0, b, size + 1, 20);
    }
    // The message always ends the array, whether or not there is a PIN block; an empty message
    // copies nothing.
    System.arraycopy(message, 0, b, b.length - message.length, message.length);
    return b;
  }

  @Test
  public void configInfoReadsHeaderWithAndWithoutPin() {
    ConfigInfo plain = new ConfigInfo();
    byte[] in = config(20, false, (byte) 'C', (byte) 9);
    plain.extractExtraInfo(in);
    assertEquals(0x01020304, plain.configID());
    assertArrayEquals(new byte[] {1, 2, 3, 4}, plain.getConfigIDBytes());
    assertEquals(2, plain.getNumLocks());
    assertEquals(1, plain.getDisabledFlag());
    assertFalse(plain.pinRequired());
    assertNull(plain.getPINBytes());
    // The message is whatever follows the 20-byte header, here 'C' and 9.
    assertArrayEquals(new byte[] {'C', 9}, plain.extractMessage(in));

    ConfigInfo withPin = new ConfigInfo();
    in = config(18, true, (byte) 'C');
    withPin.extractExtraInfo(in);
    assertTrue(withPin.pinRequired());
    assertArrayEquals(Util.stringPinToBytes("1234"), withPin.getPINBytes());
    assertArrayEquals(new byte[] {'C'}, withPin.extractMessage(in));

    // Each of these must throw: 17 bytes end before byte 17 where the disabled flag sits, a
    // 40-byte header leaves no room for a message, and a PIN reply cut from 39 to 30 bytes loses
    // most of its PIN.
    assertNotNull(failure(() -> { new ConfigInfo().extractExtraInfo(new byte[17]); return null; }));
    assertNotNull(failure(() -> { new ConfigInfo().extractExtraInfo(config(40, false)); return null; }));
    assertNotNull(failure(() -> { new ConfigInfo().extractExtraInfo(Arrays.copyOf(config(18, true), 30)); return null; }));
  }

  /**
   * Bytes 3 to 6 hold the key ID 0x0012AB34, bytes 8 to 23 are ASCII '0', and bytes 33 to 36 hold
   * the config ID low byte first. PID and SWV appear both at 0 and 1 and again at 49 and 50; byte
   * 59 is the voltage and bytes 63 and 64 are the flags.
   */
  private static byte[] status(int pid, int swv, int volt, int flags63, int flags64) {
    byte[] b = new byte[89];
    b[0] = (byte) pid;
    b[1] = (byte) swv;
    b[3] = 0x00;
    b[4] = 0x12;
    b[5] = (byte) 0xAB;
    b[6] = 0x34;
    Arrays.fill(b, 8, 24, (byte) '0');
    b[33] = 4;
    b[34] = 3;
    b[35] = 2;
    b[36] = 1;
    b[49] = (byte) pid;
    b[50] = (byte) swv;
    b[59] = (byte) volt;
    b[63] = (byte) flags63;
    b[64] = (byte) flags64;
    b[73] = (byte) 153;
    return b;
  }

  @Test
  public void keyStatusFieldsAndLowBattery() {
    KeyStatus user = new KeyStatus(status(0x6C, 0x18, 204, 0, 0));
    // The ID is "K" followed by bytes 3 to 6 in hex.
    assertEquals("K0012AB34", user.getKeyID());
    assertEquals(0x6C, user.getPID());
    assertEquals(0x18, user.getSWV());
    assertEquals(0x18, user.getSWVFromConfigBytes());
    assertArrayEquals(new byte[] {1, 2, 3, 4}, user.getFileConfigBytes());
    assertEquals(0x01020304, user.getCurrentKeySetting());
    assertEquals("4.00", user.getVoltage());
    assertFalse(user.isGrandMaster() || user.isProgrammer() || user.isConfigureKey());

    String low = AppRenderer.instance.render("message.low.battery");
    // The same raw byte scales differently by PID. PID 0x6C turns 204 into 4.00 but 140 into 2.74
    // with the low-battery text appended, while PID 0x66 turns 0x80 into 2.50 and 0x28 into 1.56
    // with that text.
    assertEquals("2.74" + low, new KeyStatus(status(0x6C, 0x18, 140, 0, 0)).getVoltage());
    assertEquals("2.50", new KeyStatus(status(0x66, 0x18, 0x80, 0, 0)).getVoltage());
    assertEquals("1.56" + low, new KeyStatus(status(0x66, 0x18, 0x28, 0, 0)).getVoltage());

    // PID 0x6A with byte 64 set to 8 is a grand master but not a programmer. An SWV with its top
    // bit set (0x98) marks a programmer, and byte 63 set to 1 marks a configure key unless byte 64
    // is 8.
    KeyStatus master = new KeyStatus(status(0x6A, 0x18, 204, 0, 8));
    assertTrue(master.isGrandMaster());
    assertFalse(master.isProgrammer());
    assertTrue(new KeyStatus(status(0x6C, 0x98, 204, 0, 0)).isProgrammer());
    assertTrue(new KeyStatus(status(0x6C, 0x18, 204, 1, 0)).isConfigureKey());
    assertFalse(new KeyStatus(status(0x6C, 0x18, 204, 1, 8)).isConfigureKey());
  }
}
