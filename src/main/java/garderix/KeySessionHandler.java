/*
 * Wraps one IrDA link and ties the session to the first key that answers. The first
 * connectToKeyServer stores that key's serial and raises the timeout to 10000, and any later
 * server or client connection throws if a different key answers. connectToKeyClient compares
 * against the stored serial, so connectToKeyServer must succeed first. The shared AbortFlag is
 * passed to every connect call.
 */
package garderix;

import com.dormerex.jirck.IrDACyberKeyComm;
import com.dormerex.misc.AbortFlag;

//IR session handler
public class KeySessionHandler {

  private String keySerial;
  private IrDACyberKeyComm IRKeyComm = new IrDACyberKeyComm();
  private AbortFlag flag;
  private int timeout;

  public KeySessionHandler(AbortFlag flag) {
    this.flag = flag;
    timeout = 0;
  }

  public String connectToKeyServer() throws Exception {
    long keyIDLong = IRKeyComm.connectToKeyServer(timeout, flag);
    String tempID = Util.makeKeyIDFromLong(keyIDLong);
    if(keySerial == null) {
      timeout = 10000;
      keySerial = tempID;
    }
    else if(!keySerial.equals(tempID)) {
      throw new Exception("different key in session, aborting.");
    }
    return keySerial;
  }

  public void connectToKeyClient() throws Exception {
    long keyIDLong = IRKeyComm.connectToKeyClient(10000, flag);
    String tempID = Util.makeKeyIDFromLong(keyIDLong);
    if(!keySerial.equals(tempID)) {
      throw new Exception("different key in session, aborting.");
    }
  }

  /**
   * Probes every second with a 2000 timeout. It returns only when the abort flag is set, or leaves
   * when a connect throws, for example when a different key answers.
   */
  public void waitForAllKeysToLeave() throws Exception {
    timeout = 2000;
    while(!flag.abort) {
      connectToKeyServer();
      Thread.sleep(1000);
    }
  }

  public void sendBytesToKey(byte [] bytes) throws Exception {
    IRKeyComm.sendFile(bytes);
  }

  public byte [] getBytesFromKey() throws Exception {
    return IRKeyComm.receiveFile();
  }

  public String getKeySerial() {
    return keySerial;
  }
}
