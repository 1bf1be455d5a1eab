/*
 * BaseDialog titled from "master.title" that adds the inherited button panel with no buttons of
 * its own.
 */
package garderix;

class GrandmasterDialog extends BaseDialog  {
  public GrandmasterDialog() {
    super(AppRenderer.instance.render("master.title"));

    add(buttonPanel);
  }
}
