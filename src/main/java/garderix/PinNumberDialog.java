/*
 * GenericInputDialog titled from the "pin.title" resource, constructed with false.
 */
package garderix;

class PinNumberDialog extends GenericInputDialog {
	public PinNumberDialog() {
		super(AppRenderer.instance.render("pin.title"), false);
	}
}
