package garderix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainFrame_jMenuItem1_actionAdapter implements ActionListener {
  MainFrame adaptee;

  MainFrame_jMenuItem1_actionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    adaptee.jMenuFileExit_actionPerformed(actionEvent);
  }
}
