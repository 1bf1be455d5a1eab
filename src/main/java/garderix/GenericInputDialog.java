/*
 * Dialog with one cancel button. The button label depends on whether it is a programmer dialog. A
 * click, or Enter or Escape while the button has focus, sets the inherited ok flag to false and
 * hides the dialog.
 */
package garderix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;

//Special case of a BaseDialog that contains only a cancel button
 class GenericInputDialog extends BaseDialog {
  private JButton CancelButton = new JButton();
 
  GenericInputDialog(String name, boolean isProgrammerDialog) {
    super(name);
    if(isProgrammerDialog) { CancelButton.setText(AppRenderer.instance.render("button.nojob")); }
    else { CancelButton.setText(AppRenderer.instance.render("button.cancel")); }
    addCancelButton();
  }

  private void addCancelButton() {
    buttonPanel.add(CancelButton);
    add(buttonPanel);
    // Clearing ok before hiding lets the caller see the dialog as cancelled once it returns.
    CancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        ok = false;
        dialog.setVisible(false);
      }
    });

    // Enter counts as cancel here too, because this is the dialog's only button.
    CancelButton.addKeyListener(new KeyListener() {
      public void keyPressed(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        if(keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_ESCAPE) {
          ok = false;
          dialog.setVisible(false);
        }
      }
      public void keyReleased(KeyEvent keyEvent) {}
      public void keyTyped(KeyEvent keyEvent) {}
    });
  }
}
