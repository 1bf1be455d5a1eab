/*
 * Checked exception; the no-argument constructor also uses the message "Input canceled".
 */
package garderix;

public class InvalidKeyException extends Exception {
  public InvalidKeyException(String msg) {
    super(msg);
  }
  public InvalidKeyException() {
    super("Input canceled");
  }
}
