/*
 * Stand-in for the key server that GardeRix's CyberAgentClient talks to: a server this machine
 * lacks. It serves <server.url>/services/cellnode/NAME.do over HTTP on localhost, keeps its state
 * in memory and prints one line per request with its result. Its settings come from the
 * properties file given as its argument (a sample: stubs/server.properties): port, productLevel,
 * gardeRixVer, gardeRix_min_Ver, cellnodes and keys (already issued and initialised),
 * cellnode.issue, key.issue, mission.issue (issue numbers it accepts), programmer.jobs,
 * pin.<keySerial>, firmware (the SWV keys should run, hex), disabled (serials whose first config comes
 * back disabled). Lists are comma-separated. An error is status 555 with the body
 * "ERROR\n<ordinal of ServiceException.ErrorCode>\n".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import garderix.KeyOperations;
import garderix.ServiceException.ErrorCode;
import garderix.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ServerStandIn {
  /** A key the server knows, under one or two names (its serial and M + mission number). */
  static class Key {
    boolean initialised;
    byte[] status;
    int configs;
  }

  /** Thrown to answer a request with an error code. */
  static class Refusal extends Exception {
    final ErrorCode code;

    Refusal(ErrorCode code) {
      super(code.toString());
      this.code = code;
    }
  }

  private final Properties settings;
  private final Set<String> cellnodes;
  private final Map<String, Key> keys = new HashMap<String, Key>();
  private final Map<String, byte[]> savedEvents = new HashMap<String, byte[]>();
  private final Map<String, byte[]> savedLocks = new HashMap<String, byte[]>();
  private HttpServer http;

  public ServerStandIn(Properties settings) {
    this.settings = settings;
    cellnodes = list("cellnodes");
    for (String serial : list("keys")) {
      Key k = new Key();
      k.initialised = true;
      keys.put(serial, k);
    }
  }

  public static void main(String[] args) throws IOException {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/server.properties")) {
      settings.load(in);
    }
    new ServerStandIn(settings).start();
  }

  public ServerStandIn start() throws IOException {
    int port = Integer.parseInt(settings.getProperty("port", "18080"));
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
    System.out.println("key server stand-in on http://localhost:" + port + "/");
    return this;
  }

  public void stop() {
    http.stop(0);
  }

  /** The events last saved under this name, or null. */
  public synchronized byte[] savedEvents(String serial) {
    return savedEvents.get(serial);
  }

  /** The lock list last saved under this name, or null. */
  public synchronized byte[] savedLocks(String serial) {
    return savedLocks.get(serial);
  }

  private Set<String> list(String name) {
    Set<String> set = new HashSet<String>();
    for (String s : settings.getProperty(name, "").split(",")) {
      if (!s.trim().isEmpty()) {
        set.add(s.trim());
      }
    }
    return set;
  }

  private boolean listed(String list, String number) {
    try {
      for (String s : list(list)) {
        if (Integer.parseInt(s) == Integer.parseInt(number)) {
          return true;
        }
      }
    } catch (NumberFormatException e) {
      // not a number: not listed
    }
    return false;
  }


  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String name = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
    Map<String, byte[]> form = parse(ex);
    String cellNode = text(form, "cellNodeID");
    String serial = text(form, "keySerial");
    int status = 200;
    byte[] body;
    String result;
    try {
      synchronized (this) {
        body = path.endsWith("/services/cellnode/" + name + ".do") ? answer(name, form, cellNode, serial) : null;
      }
      result = body == null ? "not found" : body.length + " bytes";
    } catch (Refusal r) {
      status = 555;
      body = ("ERROR\n" + r.code.ordinal() + "\n").getBytes(StandardCharsets.US_ASCII);
      result = r.code.toString();
    }
    if (body == null) {
      status = 404;
      body = new byte[0];
    }
    System.out.println(name + " cellNodeID=" + cellNode + (serial != null ? " keySerial=" + serial : "") + " -> " + result);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private byte[] answer(String name, Map<String, byte[]> form, String cellNode, String serial) throws Refusal {
    if (name.equals("getServerProperties")) {
      StringBuilder sb = new StringBuilder();
      for (String p : new String[] {"productLevel", "gardeRixVer", "gardeRix_min_Ver", "gardeRixPath"}) {
        if (settings.getProperty(p) != null) {
          sb.append(p).append('=').append(settings.getProperty(p)).append('\n');
        }
      }
      return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
    if (name.equals("issue")) {
      if (!listed("cellnode.issue", text(form, "issueNumber"))) {
        throw new Refusal(ErrorCode.UNKNOWN_ISSUE_NUMBER);
      }
      cellnodes.add(cellNode);
      System.out.println("cell node " + cellNode + " issued");
      return new byte[0];
    }
    if (!cellnodes.contains(cellNode)) {
      throw new Refusal(ErrorCode.CELLNODE_DOESNT_EXIST);
    }
    byte[] statusData = form.get("statusData");
    if (name.equals("issueKey")) {
      return issueKey(text(form, "issueNumber"), serial, statusData);
    }
    Key key = keys.get(serial);
    if (key == null) {
      throw new Refusal(ErrorCode.KEY_DOESNT_EXIST);
    }
    if (statusData != null) {
      key.status = statusData;
    }
    if (name.equals("initializeKey")) {
      key.initialised = true;
      System.out.println("key " + serial + " initialised");
      return new byte[0];
    }
    if (!key.initialised) {
      throw new Refusal(ErrorCode.KEY_UNINITIALIZED);
    }
    switch (name) {
      case "getEventRequest":
        if (Integer.parseInt(settings.getProperty("firmware", "0"), 16) > (statusData[1] & 0x7F)) {
          throw new Refusal(ErrorCode.FW_UPDATE_NEEDED);
        }
        return new byte[] {'E'};
      case "getKeyClockCorrection":
        int requestTime = Integer.parseInt(text(form, "requestTime"));
        int keyClock = ByteBuffer.wrap(statusData).order(ByteOrder.LITTLE_ENDIAN).getInt(37);
        if (Math.abs((long) requestTime - keyClock) > 60) {
          System.out.println("key clock " + (keyClock - requestTime) + " s off: correction sent");
          return ByteBuffer.allocate(5).put((byte) 'T').putInt(requestTime).array();
        }
        return new byte[0];
      case "getLockListBytesRequest":
        return new byte[] {'L'};
      case "getKeyConfig":
        return config(form, serial, key);
      case "saveKeyEvents":
        byte[] locks = form.get("lockListData");
        savedEvents.put(serial, form.get("eventData"));
        savedLocks.put(serial, locks);
        System.out.println("saved " + form.get("eventData").length / 8 + " events"
            + (locks != null ? " and " + locks.length / 4 + " locks" : "") + " of " + serial);
        return new byte[0];
      case "getStealthFirmware":
        return new byte[] {'F', (byte) Integer.parseInt(settings.getProperty("firmware"), 16)};
      default:
        return null;
    }
  }

  private byte[] issueKey(String number, String serial, byte[] statusData) throws Refusal {
    boolean mission = number != null && listed("mission.issue", number);
    boolean programmer = KeyOperations.isFromProgrammer(statusData);
    boolean unnumbered = number == null || number.equals("0");
    if (!mission && !listed("key.issue", number) && !(unnumbered && (settings.getProperty("productLevel", "1").equals("3") || programmer))) {
      throw new Refusal(ErrorCode.UNKNOWN_ISSUE_NUMBER);
    }
    Key key = new Key();
    key.status = statusData;
    keys.put(serial, key);
    if (mission) {
      keys.put("M" + Integer.parseInt(number), key);
    }
    System.out.println("key " + serial + " issued" + (mission ? " as mission M" + Integer.parseInt(number) : ""));
    return (mission ? "1" : "0").getBytes(StandardCharsets.US_ASCII);
  }

  private byte[] config(Map<String, byte[]> form, String serial, Key key) throws Refusal {
    if (KeyOperations.isFromProgrammer(key.status) && !listed("programmer.jobs", text(form, "programmerCode"))) {
      throw new Refusal(ErrorCode.PROG_JOB_NOT_FOUND);
    }
    boolean disabled = list("disabled").contains(serial);
    if (disabled && key.configs > 0) {
      throw new Refusal(ErrorCode.KEY_ADDITION_DENIED);
    }
    key.configs++;
    int configId = Integer.parseInt(text(form, "requestTime"));
    byte[] locks = form.get("lockListData");
    ByteBuffer b = ByteBuffer.allocate(18 + 21 + 5);
    b.putInt(18).putInt(configId + 86400).putInt(configId).putInt(locks != null ? locks.length / 4 : 0);
    b.put((byte) 0).put((byte) (disabled ? 1 : 0));
    String pin = settings.getProperty("pin." + serial);
    if (pin != null) {
      b.put((byte) 0xFF).put(Util.stringPinToBytes(pin));
    }
    b.put((byte) 'C').putInt(configId);
    System.out.println("config " + configId + " for " + serial + (disabled ? " (disabled)" : "") + (pin != null ? " with PIN" : ""));
    return Arrays.copyOf(b.array(), b.position());
  }

  private static String text(Map<String, byte[]> form, String name) {
    byte[] v = form.get(name);
    return v == null ? null : new String(v, StandardCharsets.ISO_8859_1);
  }

  /** The fields of a form post or a multipart post, by name. */
  private static Map<String, byte[]> parse(HttpExchange ex) throws IOException {
    Map<String, byte[]> form = new HashMap<String, byte[]>();
    byte[] body = ex.getRequestBody().readAllBytes();
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("multipart/form-data")) {
      byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
      byte[] data = new byte[body.length + 2];
      data[0] = '\r';
      data[1] = '\n';
      System.arraycopy(body, 0, data, 2, body.length);
      int at = indexOf(data, boundary, 0);
      while (at >= 0) {
        int start = at + boundary.length + 2;
        int next = indexOf(data, boundary, start);
        if (next < 0) {
          break;
        }
        int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        String headers = new String(data, start, headersEnd - start, StandardCharsets.ISO_8859_1);
        int n = headers.indexOf("name=\"") + 6;
        form.put(headers.substring(n, headers.indexOf('"', n)), Arrays.copyOfRange(data, headersEnd + 4, next));
        at = next;
      }
    } else {
      for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
              URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.ISO_8859_1));
        }
      }
    }
    return form;
  }

  private static int indexOf(byte[] data, byte[] part, int from) {
    outer:
    for (int i = from; i <= data.length - part.length; i++) {
      for (int j = 0; j < part.length; j++) {
        if (data[i + j] != part[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
