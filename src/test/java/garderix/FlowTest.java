/*
 * Drives whole key flows through the GUI. Each test restarts ServerStandIn with settings that
 * force one path, makes GardeRix reconnect, waits for the show-key prompt, then holds a KeyStandIn
 * and answers the input dialogs. Gui.answer returns the prompt shown before the typed answer, so
 * each assertion pairs an answer with the prompt it was typed under. The last test calls
 * UIHandler.getUserInput on its own thread for every input mode.
 */
package garderix;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue, initialisation, programmer, grandmaster, PIN and firmware flows. */
public class FlowTest {
  @BeforeClass
  public static void startApp() throws Exception {
    Gui.startWithServer();
  }

  @After
  public void takeKeyAway() throws Exception {
    Gui.takeKeyAway();
  }

  /** Restarts the server stand-in with these settings and holds a key with these options. */
  private static void run(String[] settings, String... key) throws Exception {
    Gui.serve(settings);
    // Makes GardeRix pick up the restarted server before the key is held.
    GardeRix.connectionSettingsChanged();
    Gui.awaitStatus("message.show.key");
    Gui.hold(key);
  }

  /**
   * Only groups the server settings, so they stay apart from the varargs key options in run.
   */
  private static String[] server(String... settings) {
    return settings;
  }

  @Test
  public void unknownCellNodeAsksForItsIssueNumber() throws Exception {
    // C1234 is badly formed, so the format prompt follows; C87654321 is well formed but not
    // cellnode.issue, so the unknown prompt comes back; C12345678 matches.
    run(server("cellnodes=", "cellnode.issue=12345678"));
    assertEquals(Gui.text("irlink.error.unkown"), Gui.answer("C1234"));
    assertEquals(Gui.text("irlink.error.format"), Gui.answer("C87654321"));
    assertEquals(Gui.text("irlink.error.unkown"), Gui.answer("C12345678"));
    Gui.awaitOperation("message.key.configured");
  }

  @Test
  public void unknownKeyIsIssuedAndInitialised() throws Exception {
    // U11111111 is not the issue number, so the not-found prompt follows; U23456789 matches
    // key.issue.
    run(server("keys=", "key.issue=23456789"));
    assertEquals(Gui.text("key.error.unknown"), Gui.answer("U11111111"));
    assertEquals(Gui.text("key.error.notfound"), Gui.answer("U23456789"));
    Gui.awaitOperation("message.key.configured");
    assertNotNull(Gui.server.savedEvents("K0012AB34"));
  }

  @Test
  public void missionNumberMakesAMissionKey() throws Exception {
    // A mission issue number saves the events under M plus that number instead of the key's
    // serial.
    run(server("keys=", "mission.issue=34567890"));
    Gui.answer("U34567890");
    Gui.awaitOperation("message.key.configured");
    assertNotNull(Gui.server.savedEvents("M34567890"));
    assertNull(Gui.server.savedEvents("K0012AB34"));
  }

  @Test
  public void programmerKeyAsksForItsJobNumber() throws Exception {
    // 11111111 is refused, and the not-found prompt follows. On the second hold No job is chosen,
    // which ends in done, with 12 locks and 24 events saved.
    run(server("programmer.jobs=45678901"), "--type", "programmer", "--locks", "3");
    assertEquals(Gui.text("programmer.job.prompt"), Gui.answer("11111111"));
    assertEquals(Gui.text("programmer.error.notfound"), Gui.answer("45678901"));
    Gui.awaitOperation("message.key.configured");
    Gui.takeKeyAway();
    Gui.hold("--type", "programmer", "--locks", "3");
    Gui.await("job prompt", () -> Gui.find(javax.swing.JTextField.class, null) != null);
    Gui.click(Gui.text("button.nojob"));
    Gui.awaitOperation("message.key.done");
    assertEquals(12, Gui.server.savedLocks("K0012AB34").length);
    assertEquals(24, Gui.server.savedEvents("K0012AB34").length);
  }

  @Test
  public void grandmasterJobCodeAndIssueRules() throws Exception {
    // A known grandmaster asks for a job code, one with no matching key shows the no-issue error
    // and a remove prompt, and at productLevel 3 with the key disabled the default configuration
    // is reported as a success.
    run(server("keys=K0012AB34"), "--type", "grandmaster");
    assertEquals(Gui.text("master.job.prompt"), Gui.answer("12345678"));
    Gui.awaitOperation("message.key.configured");
    Gui.takeKeyAway();

    run(server("keys="), "--type", "grandmaster");
    Gui.await("no grandmaster issue", () -> Gui.error().equals(Gui.text("master.error.add")));
    assertEquals(Gui.text("master.remove"), Gui.status());
    Gui.takeKeyAway();

    run(server("productLevel=3", "keys=", "disabled=K0012AB34"), "--type", "grandmaster");
    Gui.await("default configuration", () -> Gui.error().equals(Gui.text("master.config.default")));
    assertEquals(Gui.text("key.config.success"), Gui.status());
  }

  @Test
  public void pinIsAskedUntilItMatches() throws Exception {
    run(server("pin.K0012AB34=1234"));
    // 12 is too short, so the digits prompt follows; 9999 is the wrong PIN, so the invalid prompt
    // follows; 1234 matches.
    assertEquals(Gui.text("key.error.pinrequired"), Gui.answer("12"));
    assertEquals(Gui.text("key.error.pindigits"), Gui.answer("9999"));
    assertEquals(Gui.text("key.error.pininvalid"), Gui.answer("1234"));
    Gui.awaitOperation("message.key.configured");
  }

  @Test
  public void firmwareIsUpdatedWhenTheServerAsks() throws Exception {
    // The key reports software version 18 while the server asks for 19, so the update wait shows
    // before configuration.
    run(server("firmware=19"), "--swv", "18");
    Gui.awaitStatus("message.recharge.updatewait");
    Gui.awaitOperation("message.key.configured");
    assertNotNull(Gui.server.savedEvents("K0012AB34"));
  }

  private static FutureTask<String> ask(int mode) {
    // getUserInput blocks until the dialog is answered, so it runs on its own thread and the
    // FutureTask carries its result or exception.
    FutureTask<String> task = new FutureTask<String>(() -> Gui.app.getUIHandler().getUserInput(mode, false));
    new Thread(task).start();
    return task;
  }

  @Test
  public void userInputRulesForEachMode() throws Exception {
    FutureTask<String> key = ask(UIHandler.KEY_ISSUE_NUMBER);
    // "" and "U1234" are refused without the format prompt; "u012345678" is accepted as 12345678,
    // and in this mode "0" is returned as it is.
    Gui.answer("");
    Gui.answer("U1234");
    assertEquals(Gui.text("key.error.format"), Gui.answer("u012345678"));
    assertEquals("12345678", key.get());
    key = ask(UIHandler.KEY_ISSUE_NUMBER);
    Gui.answer("0");
    assertEquals("0", key.get());

    FutureTask<String> link = ask(UIHandler.CN_ISSUE_NUMBER);
    // X12345678 is refused; c12345678 is accepted as 12345678.
    Gui.answer("X12345678");
    assertEquals(Gui.text("irlink.error.format"), Gui.answer("c12345678"));
    assertEquals("12345678", link.get());

    FutureTask<String> pin = ask(UIHandler.PIN_NUMBER);
    // 123456789 and 12a4 are refused; " 0042 " is accepted with spaces trimmed and the leading
    // zeros kept.
    Gui.answer("123456789");
    Gui.answer("12a4");
    assertEquals(Gui.text("key.error.pindigits"), Gui.answer(" 0042 "));
    assertEquals("0042", pin.get());

    FutureTask<String> job = ask(UIHandler.PROGRAMMER_CODE);
    // Unlike the key issue mode, "0" is refused here.
    Gui.answer("0");
    assertEquals(Gui.text("programmer.error.format"), Gui.answer("012345678"));
    assertEquals("12345678", job.get());

    FutureTask<String> master = ask(UIHandler.GRANDMASTER_CODE);
    // In grandmaster mode an empty answer cancels the input, just as the Cancel button does in PIN
    // mode below.
    Gui.answer("0");
    assertEquals(Gui.text("master.error.format"), Gui.answer(""));
    assertCancelled(master);
    FutureTask<String> cancelled = ask(UIHandler.PIN_NUMBER);
    Gui.click(Gui.text("button.cancel"));
    assertCancelled(cancelled);

    FutureTask<String> closed = ask(UIHandler.KEY_ISSUE_NUMBER);
    Gui.answer("U1234");
    JTextField[] field = new JTextField[1];
    Gui.await("input dialog again", () -> (field[0] = Gui.find(JTextField.class, null)) != null);
    Window shown = SwingUtilities.getWindowAncestor(field[0]);
    // Closing the dialog window cancels the input just as Cancel does.
    SwingUtilities.invokeLater(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
    assertCancelled(closed);
  }

  private static void assertCancelled(FutureTask<String> input) throws Exception {
    try {
      // The 30-second wait throws TimeoutException if the dialog never ends, failing the test.
      fail("input was taken: " + input.get(30, TimeUnit.SECONDS));
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof InputCanceledException);
    }
  }
}
