/*
 * Swing panel with a prompt label and a text field, shown in a modal dialog that records whether
 * the user confirmed. The constructor lays out the panel and wires OK clicks, Enter and Escape on
 * the button, and Escape in the field to set ok and hide the dialog. showDialog builds the
 * JDialog, blocks until it is hidden and returns ok; callers set the prompt before it and read the
 * input after.
 */
package garderix;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class BaseDialog extends JPanel {

    protected JDialog dialog;
    protected JPanel buttonPanel = new JPanel(new FlowLayout());
    protected JPanel textPanel = new JPanel(new GridLayout(2, 1));
    protected JLabel textLabel = new JLabel("");
    protected JTextField Input = new JTextField("", 30);

    /**
     * Evaluated as each instance is built, so AppRenderer.instance must already be set or
     * construction throws NullPointerException.
     */
    protected JButton OKButton = new JButton(AppRenderer.instance.render("button.ok"));

    protected String title;

    /**
     * True only after OK is clicked or Enter is pressed; showDialog resets it to false each time.
     */
    protected boolean ok;


    BaseDialog(String title) {
        this.title = title;
        Font newFont = new Font("SansSerif", Font.PLAIN, 14);
        textLabel.setFont(newFont);
        setLayout(new GridLayout(2, 1));
        textPanel.add(textLabel);
        textPanel.add(Input);

        buttonPanel.add(OKButton);
        add(textPanel);

        OKButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ok = true;
                // dialog is only assigned in showDialog, so these listeners assume the panel is
                // shown through it.
                dialog.setVisible(false);
            }
        });

        OKButton.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                if (keyCode == KeyEvent.VK_ENTER) {
                    ok = true;
                    dialog.setVisible(false);
                }
                // Escape on the button cancels, like Escape in the text field below.
                if (keyCode == KeyEvent.VK_ESCAPE) {
                    ok = false;
                    dialog.setVisible(false);
                }

            }

            public void keyReleased(KeyEvent e) {}
            public void keyTyped(KeyEvent e) {}
        });

        Input.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                if (keyCode == KeyEvent.VK_ESCAPE) {
                    ok = false;
                    dialog.setVisible(false);
                }

            }

            public void keyReleased(KeyEvent e) {}
            public void keyTyped(KeyEvent e) {}
        });

    }


    /**
     * Blocks until the dialog is hidden, then disposes it and returns ok. Closing the window
     * leaves ok false.
     */
    protected boolean showDialog(Component parent) {
        // A Frame parent is used directly, otherwise its nearest Frame ancestor; with none, owner
        // stays null and the dialog has no owner frame.
        Frame owner = null;
        if (parent instanceof Frame) {
            owner = (Frame)parent;
        }
        else {
            owner = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
        }

        // Modal, so setVisible(true) below blocks until a listener hides the dialog or the window
        // is closed.
        dialog = new JDialog(owner, true);
        dialog.getContentPane().add(this);
        // As the default button, OK is also pressed by Enter while focus is elsewhere in the
        // dialog.
        dialog.getRootPane().setDefaultButton(OKButton);
        dialog.setSize(400, 125);
        dialog.setLocationRelativeTo(owner);
        dialog.setTitle(title);
        // Closing from the title bar disposes the dialog without touching ok, so the method
        // returns false.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Reset before showing, so a result from an earlier call cannot leak into this one.
        ok = false;
        dialog.setVisible(true);
        // A new JDialog is built on each call, so the hidden one is released here.
        dialog.dispose();
        return ok;
    }

    protected void setPrompt(String s) {
        textLabel.setText(s);
    }

    protected String getPrompt() {
        return (textLabel.getText());
    }

    protected String getInput() {
        return Input.getText();
    }

}
