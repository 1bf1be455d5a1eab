package garderix;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import standin.KeyStandIn;
import standin.ServerStandIn;

/** Test helpers: starts GardeRix as main does and works its windows as a user would. */
class Gui {
  static GardeRix app;

  /** Starts GardeRix on the event thread with the given settings file text (null: none). */
  static GardeRix start(String settings) throws Exception {
    File file = new File("GardeRix.properties");
    file.delete();
    if (settings != null) {
      java.nio.file.Files.write(file.toPath(), settings.getBytes("ISO-8859-1"));
    }
    SwingUtilities.invokeAndWait(() -> app = new GardeRix());
    return app;
  }

  static ServerStandIn server;
  static KeyStandIn key;

  /** Starts GardeRix with the server stand-in, as Settings would point it there. */
  static void startWithServer(String... settings) throws Exception {
    GardeRix.useProductID = true;
    start(null);
    serve(settings);
    GardeRix.serverURL = new java.net.URL("http://localhost:18080/");
    GardeRix.connectionSettingsChanged();
  }

  /** (Re)starts the server stand-in: key=value settings, the cell node registered by default. */
  static void serve(String... settings) throws Exception {
    if (server != null) {
      server.stop();
    }
    java.util.Properties p = new java.util.Properties();
    p.setProperty("productLevel", "1");
    p.setProperty("cellnodes", GardeRix.cellNodeID);
    p.setProperty("keys", "K0012AB34");
    for (String s : settings) {
      p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
    }
    server = new ServerStandIn(p).start();
  }

  /** Holds a key stand-in with these options to the reader, taking any earlier one away. */
  static void hold(String... options) throws Exception {
    removeKey();
    key = new KeyStandIn(options).start();
  }

  static void removeKey() throws Exception {
    if (key != null) {
      key.stop();
      key = null;
    }
  }

  /** Takes the key away and waits until GardeRix asks for the next one. */
  static void takeKeyAway() throws Exception {
    removeKey();
    awaitStatus("message.show.key");
  }

  static void awaitOperation(String key) throws InterruptedException {
    await(key, () -> operation().startsWith(text(key)));
  }

  static MainFrame frame() {
    return (MainFrame) get(app, "frame");
  }

  static String operation() {
    return frame().lblOperation.getText();
  }

  static String status() {
    return frame().lblStatus.getText();
  }

  static String error() {
    return frame().txtErrors.getText();
  }

  static String text(String key) {
    return AppRenderer.instance.render(key);
  }

  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + "; window shows: " + operation() + " / " + status()
            + " / " + error());
      }
      Thread.sleep(50);
    }
  }

  static void awaitStatus(String key) throws InterruptedException {
    await(key, () -> status().startsWith(text(key)));
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object target, String name) {
    try {
      Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
      f.setAccessible(true);
      return (T) f.get(target);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static Object call(Object target, String name) throws Exception {
    Method m = target.getClass().getDeclaredMethod(name);
    m.setAccessible(true);
    return m.invoke(target);
  }

  /** The showing window of the given class, waited for. */
  static <T extends Window> T window(Class<T> type) throws InterruptedException {
    Window[] found = new Window[1];
    await(type.getSimpleName(), () -> {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing()) {
          found[0] = w;
          return true;
        }
      }
      return false;
    });
    return type.cast(found[0]);
  }

  /** Clicks the button with this text in any showing window, once one shows it. */
  static void click(String label) throws InterruptedException {
    AbstractButton[] found = new AbstractButton[1];
    await("button " + label, () -> (found[0] = find(AbstractButton.class, label)) != null);
    SwingUtilities.invokeLater(found[0]::doClick);
  }

  /** Types the input into the showing input dialog and presses OK; returns its prompt. */
  static String answer(String input) throws Exception {
    JTextField[] field = new JTextField[1];
    await("input dialog", () -> (field[0] = find(JTextField.class, null)) != null);
    BaseDialog dialog = (BaseDialog) SwingUtilities.getAncestorOfClass(BaseDialog.class, field[0]);
    Window shown = SwingUtilities.getWindowAncestor(dialog);
    String prompt = dialog.getPrompt();
    SwingUtilities.invokeAndWait(() -> field[0].setText(input));
    SwingUtilities.invokeAndWait(dialog.OKButton::doClick);
    await("input dialog to close", () -> !shown.isShowing());
    return prompt;
  }

  static <T extends Component> T find(Class<T> type, String label) {
    for (Window w : Window.getWindows()) {
      if (w.isShowing()) {
        T c = find(w, type, label);
        if (c != null) {
          return c;
        }
      }
    }
    return null;
  }

  private static <T extends Component> T find(Component c, Class<T> type, String label) {
    if (type.isInstance(c) && c.isShowing() && (label == null || label.equals(((AbstractButton) c).getText()))) {
      return type.cast(c);
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        T found = find(child, type, label);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
