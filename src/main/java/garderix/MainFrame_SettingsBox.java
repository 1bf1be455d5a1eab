/*
 * Modal dialog that edits the shared GardeRix settings: server URL, account, proxy host and port,
 * and proxy user name and password. The constructor builds the widgets with absolute XY positions,
 * then synchSettings copies the current values into them. OK runs assignSettings to write the
 * fields back to capc, then calls capc.writeSettings and disposes the dialog; Cancel only disposes
 * it. Two check boxes gate their fields: unchecking one clears and disables the fields it
 * controls, so those settings are saved as null or 0.
 */
package garderix;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class MainFrame_SettingsBox extends JDialog implements ActionListener {
	XYLayout xYLayout1 = new XYLayout();
	JLabel portLabel = new JLabel();
	JTextField txtPort = new JTextField();
	JCheckBox chbxAuth = new JCheckBox();
	JLabel usernameLabel = new JLabel();
	JLabel passwordLabel = new JLabel();
	JTextField txtUsername = new JTextField();
	JPasswordField txtPassword = new JPasswordField();
	JTextField txtHost = new JTextField();
	JButton OKButton = new JButton();
	JButton CancelButton = new JButton();
	JLabel serverLabel = new JLabel();
	JTextField txtServer = new JTextField();
	JCheckBox chbxProxy = new JCheckBox();
	JLabel hostLabel = new JLabel();
	JLabel exampleLabel = new JLabel();
	GardeRix capc;
	JLabel lblCatName = new JLabel();
	JTextField txtCatalog = new JTextField();
	JLabel jLabel1 = new JLabel();

	public MainFrame_SettingsBox(Frame parent) {
		super(parent);
		// The parent must be a MainFrame; this cast sits outside the try block, so any other Frame
		// makes the constructor throw ClassCastException.
		capc = ((MainFrame) parent).capc;
		try {
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			jbInit();
			// synchSettings runs after jbInit because it overrides the disabled, empty defaults
			// that jbInit gives every proxy field.
			synchSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		xYLayout1.setWidth(520);
		xYLayout1.setHeight(425);
		this.getContentPane().setLayout(xYLayout1);
		this.setModal(true);
		this.setResizable(false);
		chbxProxy.setText(AppRenderer.instance.render("settings.proxyon"));
		chbxProxy.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Checking proxy enables host, port and the auth check box. Unchecking clears host
				// and port and disables the auth box, but leaves the auth box's selection and the
				// credential fields as they are.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					txtHost.setEnabled(true);
					txtHost.setBackground(Color.lightGray);
					txtPort.setEnabled(true);
					txtPort.setBackground(Color.lightGray);
					chbxAuth.setEnabled(true);
				} else {
					txtHost.setEnabled(false);
					txtHost.setText("");
					txtHost.setBackground(Color.gray);
					txtPort.setEnabled(false);
					// Clear the proxy settings when the proxy is switched off
					txtPort.setText("");
					txtPort.setBackground(Color.gray);
					chbxAuth.setEnabled(false);
				}
			}
		});
		hostLabel.setText(AppRenderer.instance.render("settings.proxyhost"));
		portLabel.setText(AppRenderer.instance.render("settings.proxyport"));
		txtPort.setBackground(Color.gray);
		txtPort.setEnabled(false);
		txtPort.setBorder(BorderFactory.createLoweredBevelBorder());
		txtPort.setText("");
		chbxAuth.setText(AppRenderer.instance.render("settings.auth"));
		chbxAuth.setEnabled(false);
		chbxAuth.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Unchecking auth empties the user name and password fields, so assignSettings
				// then stores null for both.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					txtUsername.setEnabled(true);
					txtUsername.setBackground(Color.lightGray);
					txtPassword.setEnabled(true);
					txtPassword.setBackground(Color.lightGray);
				} else {
					txtUsername.setText("");
					txtUsername.setEnabled(false);
					txtUsername.setBackground(Color.gray);
					txtPassword.setEnabled(false);
					txtPassword.setText("");
					txtPassword.setBackground(Color.gray);
				}
			}
		});
		usernameLabel.setText(AppRenderer.instance.render("settings.proxyuser"));
		passwordLabel.setText(AppRenderer.instance.render("settings.proxypass"));
		txtUsername.setBackground(Color.gray);
		txtUsername.setEnabled(false);
		txtUsername.setBorder(BorderFactory.createLoweredBevelBorder());
		txtUsername.setText("");
		txtPassword.setBackground(Color.gray);
		txtPassword.setEnabled(false);
		txtPassword.setBorder(BorderFactory.createLoweredBevelBorder());
		txtPassword.setText("");
		txtHost.setBackground(Color.gray);
		txtHost.setEnabled(false);
		txtHost.setBorder(BorderFactory.createLoweredBevelBorder());
		txtHost.setText("");
		OKButton.setText(AppRenderer.instance.render("button.ok"));
		OKButton.addActionListener(this);
		// As the default button, OK is triggered by pressing Enter in any text field.
		this.getRootPane().setDefaultButton(OKButton);
		CancelButton.setText(AppRenderer.instance.render("button.cancel"));
		CancelButton.addActionListener(this);
		serverLabel.setText(AppRenderer.instance.render("settings.serverurl"));
		txtServer.setBorder(BorderFactory.createLoweredBevelBorder());
		txtServer.setText("");
		// The server URL field is always enabled, unlike the proxy fields.
		txtServer.setBackground(Color.lightGray);
		exampleLabel.setText(AppRenderer.instance.render("settings.serverurlex"));
		lblCatName.setText(AppRenderer.instance.render("settings.serveracct"));
		txtCatalog.setText("");
		this.getContentPane().add(serverLabel, new XYConstraints(59, 40, 83, -1));
		this.getContentPane().add(txtServer, new XYConstraints(140, 38, 322, -1));
		this.getContentPane().add(chbxProxy, new XYConstraints(27, 91, 92, -1));
		this.getContentPane().add(hostLabel, new XYConstraints(65, 139, 95, -1));
		this.getContentPane().add(txtHost, new XYConstraints(140, 136, 322, -1));
		this.getContentPane().add(portLabel, new XYConstraints(65, 171, 75, -1));
		this.getContentPane().add(txtPort, new XYConstraints(140, 168, 322, -1));
		this.getContentPane().add(chbxAuth, new XYConstraints(27, 225, 153, -1));
		this.getContentPane().add(usernameLabel, new XYConstraints(29, 270, 110, -1));
		this.getContentPane().add(txtUsername, new XYConstraints(140, 267, 322, -1));
		this.getContentPane().add(passwordLabel, new XYConstraints(29, 303, 111, -1));
		this.getContentPane().add(txtPassword, new XYConstraints(140, 300, 322, 23));
		this.getContentPane().add(OKButton, new XYConstraints(127, 358, 87, -1));
		this.getContentPane().add(CancelButton, new XYConstraints(281, 358, 87, -1));
		this.getContentPane().add(exampleLabel, new XYConstraints(140, 12, 355, -1));
		this.getContentPane().add(txtCatalog, new XYConstraints(140, 62, 154, -1));
		this.getContentPane().add(lblCatName, new XYConstraints(70, 63, -1, -1));

	}

	/**
	 * The two source checks are independent ifs, but an event comes from only one of the two
	 * buttons, so at most one branch runs.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		if (actionEvent.getSource() == CancelButton)
			dispose();
		if (actionEvent.getSource() == OKButton) {
			assignSettings();
			// Settings are written only after assignSettings has updated capc, so the stored
			// values match what the dialog shows.
			capc.writeSettings();
			dispose();
		}
	}

	private void synchSettings() {
		if (capc.serverURL != null)
			txtServer.setText(capc.serverURL.toString());
		if (capc.account != null)
			txtCatalog.setText(capc.account);
		// Proxy shows as on only when a host is set and the port is nonzero. setSelected fires the
		// item listener, which enables the fields before their text is filled in.
		if (capc.proxyHost != null && capc.proxyPort != 0) {
			chbxProxy.setEnabled(true);
			chbxProxy.setSelected(true);
			txtHost.setBackground(Color.lightGray);
			txtHost.setText(capc.proxyHost);
			txtPort.setBackground(Color.lightGray);
			txtPort.setText(Integer.toString(capc.proxyPort));
		}
		// Credentials are shown only when both are non-null and non-empty; in that case the auth
		// box is enabled even if proxy is off.
		if (capc.proxyUserName != null && capc.proxyPassword != null) {
			if (!capc.proxyUserName.equals("") && !capc.proxyPassword.equals("")) {
				chbxAuth.setEnabled(true);
				chbxAuth.setSelected(true);
				txtUsername.setEnabled(true);
				txtUsername.setBackground(Color.lightGray);
				txtUsername.setText(capc.proxyUserName);
				txtPassword.setEnabled(true);
				txtPassword.setBackground(Color.lightGray);
				txtPassword.setText(capc.proxyPassword);
			}
		}
	}

	private void assignSettings() {
		String text = null;
		int port = 0;
		text = txtServer.getText();
		// Length is checked before trimming. An empty field sets the URL to null. Whitespace such
		// as "  " trims to "", the URL constructor rejects it, and the previous URL is kept
		// without calling connectionSettingsChanged. Any valid URL triggers
		// connectionSettingsChanged, even if it has not changed.
		if (text != null && text.length() > 0) {
			try {
				capc.serverURL = new URL(text.trim());
				capc.connectionSettingsChanged();
			} catch (MalformedURLException ex) {
				// Keep the previous server URL.
			}
		} else
			capc.serverURL = null;
		// The text is trimmed before the length test, so a blank or all-space account becomes
		// null.
		text = txtCatalog.getText().trim();
		if (text.length() > 0)
			capc.account = text;
		else
			capc.account = null;
		text = txtHost.getText();
		// Length is tested before trimming, so a host of "  " is stored as "" rather than null.
		if (text != null && text.length() > 0)
			capc.proxyHost = text.trim();
		else
			capc.proxyHost = null;
		text = txtPort.getText();
		// "8080" sets the port to 8080. Non-numeric text such as "abc" throws
		// NumberFormatException, which is ignored, so the previous port is kept. An empty field
		// sets 0, which synchSettings treats as no proxy.
		if (text != null && text.length() > 0) {
			try {
				port = Integer.parseInt(text.trim());
				capc.proxyPort = port;
			} catch (NumberFormatException n) {
			}
		} else
			capc.proxyPort = 0;
		text = txtUsername.getText();
		if (text != null && text.length() > 0)
			capc.proxyUserName = text.trim();
		else
			capc.proxyUserName = null;
		// An empty password field gives an empty string, which is stored as null. Otherwise the
		// password is trimmed, so leading and trailing spaces are dropped.
		text = new String(txtPassword.getPassword());
		if (text != null && text.length() > 0)
			capc.proxyPassword = text.trim();
		else
			capc.proxyPassword = null;
	}

}
