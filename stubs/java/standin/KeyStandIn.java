/*
 * Stand-in for the key held to the infrared reader: a device this machine lacks. Run it while "a
 * key is held to the reader"; stopping it takes the key away. libjirck.so reaches it over TCP on
 * localhost. One connection at a time: on accept it sends its ID; if a command file follows, it
 * works on it, waits --delay ms, then sends its ID, the reply's length and the reply, and closes.
 *
 * Options: --port (else JIRCK_PORT, else 17921), --id (8 hex digits), --pid (hex, default 6C),
 * --swv (hex, default 18), --type user|programmer|grandmaster|configure, --events N (default 3),
 * --locks N (default 2), --clock-offset S (seconds its clock is off), --volt (status byte 59,
 * default 204), --delay MS.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KeyStandIn implements Runnable {
  /** Seconds from the Unix epoch to the key's epoch (garderix.Util.beginTimeSecs). */
  static final long KEY_EPOCH = 820454400L;

  private int port = System.getenv("JIRCK_PORT") != null ? Integer.parseInt(System.getenv("JIRCK_PORT")) : 17921;
  private int id = 0x0012AB34;
  private int pid = 0x6C;
  private int swv = 0x18;
  private String type = "user";
  private int events = 3;
  private int locks = 2;
  private long clockOffset;
  private int volt = 204;
  private long delay;
  private int configId;
  private ServerSocket server;
  private Thread thread;
  private volatile Socket current;

  public KeyStandIn(String... args) {
    for (int i = 0; i + 1 < args.length; i += 2) {
      String v = args[i + 1];
      switch (args[i]) {
        case "--port": port = Integer.parseInt(v); break;
        case "--id": id = (int) Long.parseLong(v, 16); break;
        case "--pid": pid = Integer.parseInt(v, 16); break;
        case "--swv": swv = Integer.parseInt(v, 16); break;
        case "--type": type = v; break;
        case "--events": events = Integer.parseInt(v); break;
        case "--locks": locks = Integer.parseInt(v); break;
        case "--clock-offset": clockOffset = Long.parseLong(v); break;
        case "--volt": volt = Integer.parseInt(v); break;
        case "--delay": delay = Long.parseLong(v); break;
        default: throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
    if (type.equals("grandmaster")) {
      pid = 0x6A;
    }
  }

  public static void main(String[] args) throws IOException {
    KeyStandIn key = new KeyStandIn(args);
    key.listen();
    key.run();
  }

  /** Holds the key to the reader: listens, then answers on a thread of its own. */
  public KeyStandIn start() throws IOException {
    listen();
    thread = new Thread(this, "key stand-in");
    thread.setDaemon(true);
    thread.start();
    return this;
  }

  /** Takes the key away. */
  public void stop() throws IOException, InterruptedException {
    server.close();
    if (current != null) {
      current.close();
    }
    thread.join();
  }

  private void listen() throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    System.out.printf("key %08X (%s, PID %X, SWV %X) at the reader, port %d%n", id, type, pid, swv, port);
  }

  public void run() {
    while (!server.isClosed()) {
      try (Socket s = server.accept()) {
        current = s;
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        DataInputStream in = new DataInputStream(s.getInputStream());
        out.writeInt(id);
        out.flush();
        byte[] command;
        try {
          command = new byte[in.readInt()];
        } catch (IOException noCommand) {
          continue;
        }
        in.readFully(command);
        byte[] reply = answer(command);
        Thread.sleep(delay);
        out.writeInt(id);
        out.writeInt(reply.length);
        out.write(reply);
        out.flush();
      } catch (IOException | InterruptedException e) {
        if (!server.isClosed()) {
          System.out.println("link lost: " + e);
        }
      }
    }
  }

  synchronized byte[] answer(byte[] command) {
    ByteBuffer arg = ByteBuffer.wrap(command, 1, command.length - 1);
    switch (command.length == 0 ? 0 : command[0]) {
      case 0x33:
        System.out.println("status request");
        return status();
      case 'E':
        System.out.println("E: " + events + " events read");
        return events();
      case 'L':
        System.out.println("L: " + locks + " locks in the lock list");
        ByteBuffer list = ByteBuffer.allocate(4 * locks);
        for (int k = 1; k <= locks; k++) {
          list.putInt(0x1000 + k);
        }
        return list.array();
      case 'C':
        configId = arg.getInt();
        System.out.println("C: configuration " + configId + " written");
        return events();
      case 'T':
        clockOffset = arg.getInt() - (System.currentTimeMillis() / 1000 - KEY_EPOCH);
        System.out.println("T: clock set, now " + clockOffset + " s off");
        return status();
      case 'F':
        swv = arg.get() & 0xFF;
        System.out.printf("F: firmware updated, SWV %X%n", swv);
        return new byte[0];
      default:
        System.out.println("unknown command " + (command.length == 0 ? "(empty)" : command[0]));
        return new byte[0];
    }
  }

  private byte[] events() {
    ByteBuffer b = ByteBuffer.allocate(8 * events);
    int now = (int) (System.currentTimeMillis() / 1000 - KEY_EPOCH + clockOffset);
    for (int k = 1; k <= events; k++) {
      b.putInt(0x1000 + k).putInt(now - 60 * k);
    }
    return b.array();
  }

  /** The 89-byte status as garderix.KeyStatus reads it. */
  private byte[] status() {
    ByteBuffer b = ByteBuffer.allocate(89);
    b.put(0, (byte) pid).put(1, (byte) swv).put(2, (byte) 1).putInt(3, id);
    byte[] hex = String.format("%016X", id & 0xFFFFFFFFL).getBytes();
    for (int k = 0; k < 16; k++) {
      b.put(8 + k, hex[k]);
    }
    b.order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(33, configId).putInt(37, (int) (System.currentTimeMillis() / 1000 - KEY_EPOCH + clockOffset));
    b.put(49, (byte) pid).put(50, (byte) swv).put(59, (byte) volt).put(73, (byte) 153);
    b.put(63, (byte) (type.equals("configure") ? 1 : 0)).put(64, (byte) (type.equals("programmer") ? 8 : 0));
    return b.array();
  }
}
