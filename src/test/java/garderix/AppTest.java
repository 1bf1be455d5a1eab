/*
 * Starts one GardeRix for the whole class with a settings file that sets only product.id, then
 * deletes that file. The tests cover the welcome screen and a second launch, how the cell-node ID
 * is derived, saving and reading settings with the proxy password encrypted, and the about box.
 */
package garderix;

import static org.junit.Assert.*;

import com.ccg.net.ethernet.EthernetAddress;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, cell-node ID, settings, menus. */
public class AppTest {
  @BeforeClass
  public static void startApp() throws Exception {
    Gui.start("product.id=true\n");
    // The app has already read the file, so the tests that follow start with no saved settings.
    new File("GardeRix.properties").delete();
  }

  @Test
  public void startShowsWelcomeAndSecondStartExits() throws Exception {
    Gui.await("welcome", () -> Gui.text("message.welcome").equals(Gui.operation()));
    assertEquals(Gui.text("message.serverurl"), Gui.status());
    assertTrue(Gui.frame().isShowing());
    // A second launch in its own JVM with the same class and library paths must end within 30
    // seconds with status 0 while the first instance keeps running.
    Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-cp", System.getProperty("java.class.path"), "garderix.GardeRix").inheritIO().start();
    assertTrue("second start still runs", second.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
    assertEquals(0, second.exitValue());
  }

  @Test
  public void cellNodeIdFromProductIdAndAdapter() throws Exception {
    // Expected ID: machine-id plus user name turned into bytes, then bytes 9 to 14 each as
    // uppercase hex; toHexString adds no padding, so a byte 0x0A adds "A", not "0A".
    String pid = new String(Files.readAllBytes(Paths.get("/etc/machine-id"))).trim();
    byte[] b = Util.stringPinToBytes(pid + System.getProperty("user.name"));
    StringBuilder expected = new StringBuilder();
    for (int k = 9; k < 15; k++) {
      expected.append(Integer.toHexString(b[k] & 0xFF).toUpperCase());
    }
    assertEquals(expected.toString(), GardeRix.cellNodeID);
    // Reading an empty settings file must not change the ID source chosen at start.
    Files.write(Paths.get("GardeRix.properties"), new byte[0]);
    Gui.call(Gui.app, "readSettings");
    assertTrue("the ID source chosen stays", GardeRix.useProductID);
    new File("GardeRix.properties").delete();

    String mac = (String) Gui.call(Gui.app, "getMachineID");
    EthernetAddress adapter = EthernetAddress.getPrimaryAdapter();
    // Without a primary adapter getMachineID gives NO_MAC_ADDRESS; otherwise the same value as the
    // adapter bytes in hex, with no leading zero.
    if (adapter == null) {
      assertEquals(Gui.app.NO_MAC_ADDRESS, mac);
    } else {
      assertNotEquals('0', mac.charAt(0));
      assertEquals(Long.parseLong(Util.bytesToHexString(adapter.getBytes()), 16), Long.parseLong(mac, 16));
    }
  }

  @Test
  public void settingsCancelDropsAndOkWritesEncrypted() throws Exception {
    // invokeLater, because the modal dialog would block an invokeAndWait call until it closed.
    SwingUtilities.invokeLater(Gui.frame()::showSettingsModal);
    MainFrame_SettingsBox box = Gui.window(MainFrame_SettingsBox.class);
    SwingUtilities.invokeAndWait(() -> box.txtCatalog.setText("dropped"));
    Gui.click(Gui.text("button.cancel"));
    Gui.await("settings closed", () -> !box.isShowing());
    assertNull(GardeRix.account);
    assertFalse(new File("GardeRix.properties").exists());

    SwingUtilities.invokeLater(Gui.frame()::showSettingsModal);
    MainFrame_SettingsBox ok = Gui.window(MainFrame_SettingsBox.class);
    SwingUtilities.invokeAndWait(() -> {
      ok.txtCatalog.setText("acme");
      ok.chbxProxy.setSelected(true);
      ok.txtHost.setText("proxy.invalid");
      ok.txtPort.setText("3128");
      ok.chbxAuth.setSelected(true);
      ok.txtUsername.setText("bob");
      ok.txtPassword.setText("s3cret");
    });
    Gui.click(Gui.text("button.ok"));
    Gui.await("settings closed", () -> !ok.isShowing());

    Properties saved = new Properties();
    try (FileInputStream in = new FileInputStream("GardeRix.properties")) {
      saved.load(in);
    }
    assertEquals("acme", saved.getProperty("server.account"));
    assertEquals("proxy.invalid", saved.getProperty("proxy.host"));
    assertEquals("3128", saved.getProperty("proxy.port"));
    assertEquals("bob", saved.getProperty("proxy.username"));
    assertNotEquals("s3cret", saved.getProperty("proxy.password"));
    assertFalse(new String(Files.readAllBytes(Paths.get("GardeRix.properties"))).contains("s3cret"));

    // Cleared first so readSettings has to restore each value from the file, with the port parsed
    // to 3128.
    GardeRix.account = null;
    GardeRix.proxyPassword = null;
    GardeRix.proxyPort = 0;
    Gui.call(Gui.app, "readSettings");
    assertEquals("acme", GardeRix.account);
    assertEquals(3128, GardeRix.proxyPort);
    assertEquals("s3cret", GardeRix.proxyPassword);
    String id = GardeRix.cellNodeID;
    // With another cellNodeID, deMystify does not give the password back; the real ID is restored
    // afterwards.
    GardeRix.cellNodeID = "another";
    assertNotEquals("s3cret", GardeRix.deMystify(saved.getProperty("proxy.password")));
    GardeRix.cellNodeID = id;
  }

  @Test
  public void aboutBoxShowsNameAndBuild() throws Exception {
    // Clicks the menu item on the event thread, as a user would.
    SwingUtilities.invokeLater(Gui.frame().jMenuHelpAbout::doClick);
    MainFrame_AboutBox about = Gui.window(MainFrame_AboutBox.class);
    assertEquals("GardeRix", about.nameLabel.getText());
    assertTrue(about.buildLabel.getText().endsWith(" 10"));
    assertNotNull(about.imageLabel.getIcon());
    Gui.click(Gui.text("button.ok"));
    Gui.await("about closed", () -> !about.isShowing());
  }
}
