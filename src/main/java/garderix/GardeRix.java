/*
 * Starts the desktop application. main builds the instance on the Swing event thread, and the
 * constructor exits at once if something already accepts connections on local port 17920.
 * Otherwise it starts a Listener, works out the machine ID into cellNodeID, loads settings, builds
 * and centres the main frame, and starts the WorkerThread. Settings are static fields shared with
 * the rest of the program; they are read from GardeRix.properties at startup and written back on
 * shutdown, with the proxy password stored encrypted. The ID comes from either the primary network
 * adapter's address or a product identifier combined with the user name, and dialogs let the user
 * retry, switch source or quit.
 */
package garderix;

import com.ccg.net.ethernet.EthernetAddress;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Application entry point. Settings live in static fields loaded from GardeRix.properties in
 * the working directory and saved back on shutdown.
 */
public class GardeRix {
  /**
   * False, so setUpUserInterface validates the frame at its preset size instead of packing it.
   */
  boolean packFrame = false;
  private static WorkerThread wt;
  private Listener listener;
  private MainFrame frame;
  private UIHandler UIhandler;
  /**
   * Rendered error text that getMachineID returns when no adapter address can be read;
   * determineMachineID compares against it with equals.
   */
  public String NO_MAC_ADDRESS;
  /**
   * Set by stopIRMonitor, and true only when "net stop" exited with code 0; shutdown restarts the
   * service only in that case.
   */
  private static boolean IRShutdownSuccessful;
  public AppRenderer renderer;

  //Settings
  public static URL serverURL;
  public static String account;
  public static String cellNodeID;
  public static String proxyHost;
  public static int proxyPort;
  public static String proxyUserName;
  public static String proxyPassword;
  public static boolean useProductID;

  static {
    // These native libraries must be on java.library.path; if any is missing, the class fails to
    // initialize.
    System.loadLibrary("MachineID");
    System.loadLibrary("ProductID");
    System.loadLibrary("jirck");
  }
  
  //Construct the application
  public GardeRix() {
    // A successful connect means another instance is already listening, so this one quits before
    // creating anything.
    if (connectToListener()) {
      System.exit(0);
    }

    renderer = new AppRenderer();
    NO_MAC_ADDRESS = renderer.render("id.error.unknown");
    listener = new Listener();
    listener.start();

    // A stored product.id flag picks the ID source, so it is read before the ID is worked out;
    // readSettings needs the ID to decrypt the proxy password, so it runs after.
    Properties stored = new Properties();
    // A missing or unreadable file is ignored, which leaves stored empty and useProductID
    // unchanged.
    try (FileInputStream in = new FileInputStream("GardeRix.properties")) { stored.load(in); }
    catch (IOException e) {}
    if (stored.getProperty("product.id", "").length() > 0) useProductID = true;
    getUniqueIdentifier();
    readSettings();
    setUpUserInterface();
    UIhandler = new UIHandler(frame);
    
    // The frame gets the worker reference before the worker starts.
    wt = new WorkerThread(this);
    frame.setWorkerThreadReference(wt);
    wt.start();
  }

  //Static references - maybe this should be a singleton?
  public static void connectionSettingsChanged() {
    // Does nothing until the constructor has created the worker; otherwise it drops the worker's
    // cached serverProps and signals a reset.
    if(wt != null) {
      wt.serverProps = null;
      wt.signalReset();
    }
  }

  //Check the port to see if another instance is running
  private boolean connectToListener() {
    try {
      // A null host name means the loopback address. Any IOException, including a refused
      // connection, is read as no other instance running.
      Socket socket = new Socket( (String) null, 17920);
      socket.close();
      return true;
    }
    catch (UnknownHostException u) {
      return false;
    }
    catch (IOException ioe) {
      return false;
    }
  }

  public UIHandler getUIHandler() { return UIhandler; }
    
  public void showApp() {
    frame.setState(Frame.NORMAL);
    frame.setVisible(true);
  }

  public void normalizeApp() {
    frame.setState(Frame.NORMAL);
    frame.setVisible(true);
    frame.setAlwaysOnTop(false);
    frame.setEnabled(true);
  }

  public void shutdown() {
    // The worker is stopped and joined first, so it has finished before the settings are saved.
    wt.stopWorking();
    try {wt.join();}
    catch(InterruptedException ie) {
      System.out.println("join for WorkerThread failed" + ie);
    }
    if(IRShutdownSuccessful) {
      restoreIRMonitor();
    }
    writeSettings();
    listener.stopListener();
    // The listener thread is joined only if a connection to port 17920 still succeeds after
    // stopListener.
    if(connectToListener()) {
      try {listener.join();}
      catch(InterruptedException e) {
        System.out.println("join for Listener failed" + e);
      }
    }

    System.out.println("shutting down...");
    // Ends the JVM even if other threads are still running.
    System.exit(0);
  }

  public void stopIRMonitor() {
    try {
      Runtime r = Runtime.getRuntime();
      // Runs the Windows "net stop" command and waits for it to end. If the process is interrupted
      // or cannot be launched, the error is logged and the flag keeps its previous value.
      Process p = r.exec("net stop \"infrared monitor\"");
      p.waitFor();
      int exitCode = p.exitValue();
      if(exitCode == 0) { IRShutdownSuccessful = true; }
      else { IRShutdownSuccessful = false; }
    }
    catch(InterruptedException ie) {
      System.out.println("failed to stop IRMonitor: " + ie);
    }
    catch(IOException ioe) {
      System.out.println("failed to stop IRMonitor: " + ioe);
    }
  }

  public void restoreIRMonitor() {
    try {
      Runtime r = Runtime.getRuntime();
      // The exit code of "net start" is not checked.
      Process p = r.exec("net start \"infrared monitor\"");
      p.waitFor();
    }
    catch(InterruptedException ie) {
      System.out.println("failed to start IRMonitor: " + ie);
    }
    catch(IOException ioe) {
      System.out.println("failed to start IRMonitor: " + ioe);
    }
  }

  //Machine ID
  private void getUniqueIdentifier() {
    // Choosing the product ID in a dialog sets useProductID and calls this method again, so the
    // product path runs on the nested call.
    if(useProductID) {
      determineProductID();
    }
    else {
      determineMachineID();
      // The dial-up adapter's address 00-53-45-00-00-00, as getMachineID gives it, is not
      // accepted as an ID.
      if(cellNodeID.equals("5345000000")) {
        int answer = JOptionPane.showConfirmDialog(null,
            renderer.render("id.request.generate"),
            renderer.render("id.request.warn"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
        // Yes switches to the product ID and recomputes it; No or closing the dialog exits the
        // program.
        switch(answer) {
          case JOptionPane.YES_OPTION:
            useProductID = true;
            getUniqueIdentifier();
            break;
          case JOptionPane.NO_OPTION:
            System.exit(0);
            break;
          default:
            System.exit(0);
            break;
        }
      }
    }
  }
  /**
   * Loops while the ID is null or equals the NO_MAC_ADDRESS text. No hands over to the product ID
   * through a nested call that either sets cellNodeID or exits, and the next check then ends the
   * loop.
   */
  private void determineMachineID() {
    cellNodeID = getMachineID();
    boolean tryagain = true;

    while(tryagain) {
      if(cellNodeID == null || cellNodeID.equals(NO_MAC_ADDRESS)) {
        int answer = JOptionPane.showConfirmDialog(null,
            renderer.render("id.request.nic"),
            renderer.render("id.request.warn"),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE);
        switch(answer) {
          case JOptionPane.YES_OPTION:
            // Yes reads the adapter again, then pauses 2 seconds before the loop checks the new
            // value.
            cellNodeID = getMachineID();
            try {
              Thread.sleep(2000);
            }
            catch(InterruptedException e) {}
            break;
          case JOptionPane.NO_OPTION:
            useProductID = true;
            getUniqueIdentifier();
            break;
          case JOptionPane.CANCEL_OPTION:
            tryagain = false;
            System.exit(0);
            break;
          default:
            tryagain = false;
            System.exit(0);
            break;
        }
      }
      else
        tryagain = false;
    }
  }

  private String getMachineID() {
    EthernetAddress adapter = null;
    try {
      // A missing native library for the adapter lookup shows up as UnsatisfiedLinkError and is
      // caught below.
      adapter = EthernetAddress.getPrimaryAdapter();
      if (adapter == null) {
        System.out.println("error: Unable to determine Ethernet Address.");
        return NO_MAC_ADDRESS;
      }
    }
    catch (UnsatisfiedLinkError ule) {
      System.out.println("error: " + ule);
      return NO_MAC_ADDRESS;
    }
    // Leading zeros are stripped below, so bytes 00-53-45-00-00-00 give "005345000000" and then
    // "5345000000". An address made only of zeros strips to an empty string and returns null,
    // which determineMachineID treats as a failure.
    String idStr = Util.bytesToHexString(adapter.getBytes());

    //strip leading zeros
    int nonZeroIdx;
    for (nonZeroIdx = 0; nonZeroIdx < idStr.length(); nonZeroIdx++) {
      if (idStr.charAt(nonZeroIdx) != '0') {
        break;
      }
    }
    if (nonZeroIdx > 0) {
      idStr = idStr.substring(nonZeroIdx);
    }
    if (idStr.length() > 0) {
      return idStr;
    }
    else {
      return null;
    }
  }

  private void determineProductID() {
    ProductIdentifier productIdentifier = new ProductIdentifier();
    String pid = productIdentifier.getProductIdentifier();
    // These two exact values are treated as a failed lookup. Yes retries: useProductID is still
    // true, so getUniqueIdentifier runs this method again.
    if (pid.equals("key handle") || pid.equals("PID")) {
      int answer = JOptionPane.showConfirmDialog(null,
          renderer.render("id.request.registry"),
          renderer.render("id.request.warn"),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE);
      switch(answer) {
        case JOptionPane.YES_OPTION:
          getUniqueIdentifier();
          break;
        case JOptionPane.NO_OPTION:
          System.exit(0);
          break;
        default:
          System.exit(0);
          break;
      }
    }
    else {
      StringBuilder sb = new StringBuilder();
      sb.append(pid);
      String user = System.getProperty("user.name");
      sb.append(user);
      // The converted bytes must number at least 15 for the loop below. Bytes 9 through 14 each
      // become uppercase hex without zero padding, so 0x0A adds "A" and 0xF3 adds "F3", and the ID
      // is 6 to 12 characters long.
      byte[] b = Util.stringPinToBytes(sb.toString());
      StringBuilder temp = new StringBuilder();
      for(int k = 9; k < 15; k++) {
        temp.append(Integer.toHexString(b[k] & 0xFF).toUpperCase());
      }
      cellNodeID = temp.toString();
    }
  }
  
  /**
   * Resets every setting except useProductID, so keys absent from the file read as null or 0.
   */
  private void initDefaultSettings() {
    serverURL		= null;
    account			= null;
    proxyHost		= null;
    proxyPort		= 0;
    proxyUserName	= null;
    proxyPassword	= null;
  }
  
  /**
   * Get the application settings (GardeRix.properties) and populate the
   * static variables used repeatedly throughout this application
   */
  private void readSettings() {
    initDefaultSettings();	
    String fileName = "GardeRix.properties";
    // With no file, the defaults from initDefaultSettings stay.
    if (new File(fileName).exists()) {
      try {
        FileInputStream in = new FileInputStream(fileName);
        Properties settings = new Properties();
        settings.load(in);
        in.close();
        String tmp = settings.getProperty("server.url");
        if (tmp != null && tmp.length() > 0) {
          // A malformed URL is ignored and serverURL stays null.
          try { serverURL = new URL(tmp.trim()); }
          catch (MalformedURLException mex) {}
        }
        tmp = settings.getProperty("server.account");
        // A blank account leaves the null set by initDefaultSettings.
        if (tmp != null) {
          tmp = tmp.trim();
          if (tmp.length() > 0) account = tmp;
        }
        else {
          account = null;
        }
        tmp = settings.getProperty("proxy.host");
        if (tmp != null && tmp.length() > 0) proxyHost = tmp.trim();
        tmp = settings.getProperty("proxy.port");
        // A non-numeric port raises NumberFormatException, which the IOException handler below
        // does not catch.
        if (tmp != null && tmp.length() > 0) proxyPort = Integer.parseInt(tmp.trim());
        tmp = settings.getProperty("proxy.username");
        if (tmp != null && tmp.length() > 0) proxyUserName = tmp.trim();
        tmp = settings.getProperty("proxy.password");
        if (tmp != null && tmp.length() > 0) proxyPassword = deMystify(tmp.trim());
        tmp = settings.getProperty("product.id");
        // Any non-empty value enables the product ID, including "false"; without one, a choice
        // made in the ID dialogs stays.
        if (tmp != null && tmp.length() > 0)  useProductID = true;
      }
      catch (IOException ex) {
        System.err.println(ex);
      }
    }
  }

  //Encrypt and decrypt the stored proxy password
  public static String Mystify(String s) {
    // Both directions build the DES key from the same Util.getKey bytes, turned into a String with
    // the platform charset, so a value written by Mystify can be read back by deMystify.
    byte [] key = Util.getKey();
    DesEncrypter encrypter = new DesEncrypter(new String(key));
    return encrypter.encrypt(s);
  }
  public static String deMystify(String s) {
    byte[] key = Util.getKey();
    DesEncrypter encrypter = new DesEncrypter(new String(key));
    return encrypter.decrypt(s);
  }
  
  /**
   * Write the application settings to (GardeRix.properties)
   */
  public void writeSettings() {
    // Only non-empty values are written, so absent keys read back as defaults. product.id is
    // written only when useProductID is true.
    Properties settings = new Properties();
    if (serverURL != null && serverURL.toString().length() > 0)
      settings.put("server.url", serverURL.toString());
    if (account != null)
      settings.put("server.account", account);
    if (proxyHost != null && proxyHost.length() > 0)
      settings.put("proxy.host", proxyHost);
    if (proxyPort != 0)
      settings.put("proxy.port", Integer.toString(proxyPort));
    if (proxyUserName != null && proxyUserName.length() > 0)
      settings.put("proxy.username", proxyUserName);
    if (proxyPassword != null && proxyPassword.length() > 0)
      settings.put("proxy.password", Mystify(proxyPassword));
    if(useProductID)
      settings.put("product.id", "true");
    try {
      // Replaces the whole file, so any key not listed above is lost.
      FileOutputStream out = new FileOutputStream("GardeRix.properties");
      settings.store(out, "GardeRix Properties");
      out.close();
    }
    catch (IOException e) {
      System.err.println(e);
    }
  }

  private void setUpUserInterface() {
    frame = new MainFrame(this);
    //Validate frames that have preset sizes
    //Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame) {
      frame.pack();
    }
    else {
      frame.validate();
    }
    //Center the window
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    // Clamping to the screen keeps the centring offsets non-negative. For example, a 1024x768
    // screen and an 800x600 frame give location (112, 84).
    if (frameSize.height > screenSize.height) {
        frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
        frameSize.width = screenSize.width;
    }
    frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    frame.setVisible(true);
  }

  //Main method
  public static void main(String[] args) {
    // Construction runs on the event thread. If the Windows look and feel cannot be set, the error
    // is logged and the default look stays.
    SwingUtilities.invokeLater(new Runnable() {
      public void run(){
        try {
          UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        }
        catch(Exception exception) {
          System.out.println(exception);
        }
        new GardeRix();
      }
    });
  }
}
