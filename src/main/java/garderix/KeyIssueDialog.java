/*
 * Cancel-only dialog with a title from the caller and the plain cancel label.
 */
package garderix;

class KeyIssueDialog extends GenericInputDialog {
  public KeyIssueDialog(String title) {
    super(title, false);
  }
}
