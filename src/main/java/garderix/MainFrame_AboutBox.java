/*
 * Lays out an about dialog whose texts come from AppRenderer and whose build number is read from
 * the garderix.buildNumber resource bundle. The constructor builds everything once through jbInit,
 * and both OK and the title-bar close dispose of the dialog.
 */
package garderix;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Help > About: the about.png image, the application name and the build number. OK closes it.
 */
public class MainFrame_AboutBox extends JDialog implements ActionListener {
  JLabel imageLabel = new JLabel();
  JLabel nameLabel = new JLabel();
  JLabel buildLabel = new JLabel();
  JButton OKButton = new JButton();

  public MainFrame_AboutBox(Frame parent) {
    super(parent);
    try {
      // DISPOSE_ON_CLOSE makes the title-bar close free the dialog the same way OK does in
      // actionPerformed.
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    this.setTitle(AppRenderer.instance.render("menu.about"));
    this.setResizable(false);
    imageLabel.setIcon(new ImageIcon(MainFrame_AboutBox.class.getResource("about.png")));
    nameLabel.setText(AppRenderer.instance.render("application.name"));
    // The label is the rendered about.build text, one space, then build.number; AppTest expects it
    // to end in " 10".
    buildLabel.setText(AppRenderer.instance.render("about.build") + " "
        + ResourceBundle.getBundle("garderix.buildNumber").getString("build.number"));
    OKButton.setText(AppRenderer.instance.render("button.ok"));
    OKButton.addActionListener(this);
    JPanel text = new JPanel(new GridLayout(2, 1));
    text.add(nameLabel);
    text.add(buildLabel);
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.add(OKButton);
    JPanel content = new JPanel(new BorderLayout(10, 10));
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(imageLabel, BorderLayout.WEST);
    content.add(text, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    this.getContentPane().add(content);
    // Makes Enter press OK.
    this.getRootPane().setDefaultButton(OKButton);
    this.pack();
  }

  public void actionPerformed(ActionEvent actionEvent) {
    // OK is the only button registered with this listener, so any other source is ignored.
    if (actionEvent.getSource() == OKButton) {
      dispose();
    }
  }
}
