/*
 * GenericInputDialog titled from "programmer.title", constructed with true, holding a button
 * labelled "button.nojob".
 */
package garderix;

import javax.swing.JButton;

class ProgrammerDialog extends GenericInputDialog {

	private JButton CancelButton = new JButton(AppRenderer.instance.render("button.nojob"));

	public ProgrammerDialog() {
		super(AppRenderer.instance.render("programmer.title"), true);
	}
}
