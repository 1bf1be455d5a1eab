/*
 * Checked exception that carries only a message string.
 */
package garderix;

public class ProDeniedException extends Exception {
	public ProDeniedException(String msg) {
		super(msg);
	}
}
