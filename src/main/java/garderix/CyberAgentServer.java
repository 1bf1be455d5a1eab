/*
 * Runs one request-and-reply exchange with a key for each public method. Each method passes its
 * command bytes to doKeyTransaction, which sends them, posts a waiting message to the UI, connects
 * back to the key as client, records a time and reads the reply. After each exchange the method
 * copies that time into the public expectedTime field, except sendFirmwareUpdate, which leaves the
 * field unchanged. Status and clock-correction replies are parsed into KeyStatus; event and config
 * replies are returned as raw bytes.
 */
package garderix;

public class CyberAgentServer {
  private UIHandler uiHandler;
  public int expectedTime;

  public CyberAgentServer(UIHandler uiHandler) {
    this.uiHandler = uiHandler;
    // Holds Integer.MIN_VALUE until the first exchange that copies a time in.
    expectedTime = Integer.MIN_VALUE;
  }

  //Request the key's status file
  public KeyStatus requestStatus(KeySessionHandler sessionHandler) throws Exception {
    // Fixed command file sent exactly as written; no argument changes it.
    byte [] statusCommand =
      {
        (byte) 0x33, (byte) 0x01, (byte) 0x01, (byte) 0x00,
        (byte) 0x00, (byte) 0x2E, (byte) 0x33, (byte) 0x2E,
        (byte) 0x33, (byte) 0x01, (byte) 0xFF, (byte) 0x33,
        (byte) 0x01, (byte) 0x2E, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0x2E, (byte) 0x33, (byte) 0x01, (byte) 0xFF,
        (byte) 0x33, (byte) 0x01, (byte) 0x2E, (byte) 0xFF,
        (byte) 0x33, (byte) 0x01, (byte) 0x01, (byte) 0x00,
        (byte) 0x00, (byte) 0x2E, (byte) 0x33, (byte) 0x2E,
        (byte) 0x33, (byte) 0x01, (byte) 0xFF, (byte) 0x33,
        (byte) 0x01, (byte) 0x2E, (byte) 0xFF, (byte) 0xFF,
        (byte) 0x71, (byte) 0xAA
      };

    // A one-element array lets doKeyTransaction hand back the time beside the reply bytes.
    int [] expected = new int[1];
    byte [] resp = doKeyTransaction(sessionHandler, statusCommand, AppRenderer.instance.render("message.key.status"), expected);
    expectedTime = expected[0];
    return new KeyStatus(resp);
  }

  private byte [] doKeyTransaction(KeySessionHandler sessionHandler, byte [] commandFile,
    String waitingForResponseMsg, int [] expectedTime) throws Exception
  {
      // The command goes out before the client connection is made. The reply is read only after
      // that connection, which throws if a different key answers, so a wrong key never yields a
      // reply.
      sessionHandler.sendBytesToKey(commandFile);
      uiHandler.postStatus(waitingForResponseMsg);
      sessionHandler.connectToKeyClient();
      // The time is taken after the client connects and before the reply is read.
      expectedTime[0] = Util.getDormerexTime();
      return sessionHandler.getBytesFromKey();
  }


  //Request the key's events
  public byte [] requestEvents(KeySessionHandler sessionHandler, byte [] eventCmdBytes) throws Exception {
    int [] expected = new int[1];
    byte [] resp = doKeyTransaction(sessionHandler, eventCmdBytes, AppRenderer.instance.render("message.key.events"), expected);
    expectedTime = expected[0];
    return resp;
  }

  //Send the Key a new configuration
  public byte [] sendKeyConfig(KeySessionHandler sessionHandler, byte [] keyConfigBytes) throws Exception {
    int [] expected = new int[1];
    byte [] resp = doKeyTransaction(sessionHandler, keyConfigBytes, AppRenderer.instance.render("message.key.inconfirm"), expected);
    expectedTime = expected[0];
    return resp;
  }

  //Clock correction
  public KeyStatus sendClockCorrection(KeySessionHandler sessionHandler, byte [] correctionCmd) throws Exception {
    int [] expected = new int[1];
    byte [] resp = doKeyTransaction(sessionHandler, correctionCmd, AppRenderer.instance.render("message.key.inconfirm"), expected);
    expectedTime = expected[0];
    return new KeyStatus(resp);
  }

  public void sendFirmwareUpdate(KeySessionHandler sessionHandler, byte [] newFirmware) throws Exception {
    int [] expected = new int[1];
    doKeyTransaction(sessionHandler, newFirmware, AppRenderer.instance.render("message.key.firmware"), expected);
  }
}
