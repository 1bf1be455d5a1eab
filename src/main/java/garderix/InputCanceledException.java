/*
 * Checked exception; the no-argument constructor uses the message "Input canceled".
 */
package garderix;

public class InputCanceledException extends Exception {
  public InputCanceledException(String msg) {
    super(msg);
  }
  public InputCanceledException() {
    super("Input canceled");
  }
}
