/*
 * Cancel-only dialog titled from "irlink.title" that uses the plain cancel label.
 */
package garderix;

class IRLinkIssueDialog extends GenericInputDialog {
  public IRLinkIssueDialog() {
    super(AppRenderer.instance.render("irlink.title"), false);
  }
}
