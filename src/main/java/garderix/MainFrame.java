/*
 * Main Swing window with three stacked labels (operation, status, then a panel holding the Cancel
 * button), a voltage label along the bottom, a red error pane in the centre, and File, Options and
 * Help menus. Closing the window minimizes it when it is in the normal state and otherwise calls
 * capc.shutdown(), while File|Exit always shuts down. The About and Settings items each open a
 * modal dialog centred over the frame. The Cancel button needs the worker thread set through
 * setWorkerThreadReference first, because it calls signalReset on that reference.
 */
package garderix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class MainFrame extends JFrame {
	/**
	 * Set only through setWorkerThreadReference; btnCancel_actionPerformed dereferences it, so it
	 * must be assigned before the Cancel button can be pressed.
	 */
	public WorkerThread wt;
	private int mode;
	JPanel contentPane;
	JMenuBar jMenuBar1 = new JMenuBar();
	JMenu jMenuFile = new JMenu();
	JMenu jMenuHelp = new JMenu();
	JMenuItem jMenuHelpAbout = new JMenuItem();
	JMenuItem jMenuFileExit = new JMenuItem();
	JMenu jMenuOptions = new JMenu();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel pnlTop = new JPanel();
	JPanel pnlBottom = new JPanel();
	JPanel pnlLeft = new JPanel();
	JPanel pnlRight = new JPanel();
	JTextPane txtErrors = new JTextPane();
	GridLayout gridLayout1 = new GridLayout();
	JLabel lblOperation = new JLabel();
	JLabel lblStatus = new JLabel();
	JLabel lblVoltage = new JLabel();
	/**
	 * Shared application object; this frame uses it to shut down, and MainFrame_SettingsBox reads
	 * it from this field through its parent.
	 */
	GardeRix capc;
	JPanel pnlCancel = new JPanel();
	JButton btnCancel = new JButton();
	ImageIcon image1 = new ImageIcon();
	JMenuItem mnuSettings = new JMenuItem();

	public MainFrame(GardeRix capc) {
		this.capc = capc;
		try {
			// Do not close on window close. Use the Exit handler instead,
			// which could be called from the menu or from a close of the
			// window when not iconified. See iconifyOrExit().
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

			// Any exception from building the components is printed and swallowed, so construction
			// still returns a frame, which may be only partly built.
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Component initialization
	private void jbInit() throws Exception {
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setIconImage(null);
		this.setResizable(false);
		// The frame is not resizable, so this 367x211 size stays fixed and the layouts below must
		// fit inside it.
		this.setSize(new Dimension(367, 211));
		// All visible text comes from AppRenderer.instance.render using a resource key, so
		// changing a label means editing the resource, not this code.
		this.setTitle(AppRenderer.instance.render("application.name"));
		// about.png is loaded from the garderix package on the classpath.
		image1 = new ImageIcon(MainFrame.class.getResource("about.png"));
		this.setIconImage(image1.getImage());
		jMenuFile.setText(AppRenderer.instance.render("menu.file"));
		jMenuHelp.setText(AppRenderer.instance.render("menu.help"));
		jMenuHelpAbout.setText(AppRenderer.instance.render("menu.about"));
		jMenuHelpAbout.addActionListener(new MainFrame_jMenuHelpAbout_ActionAdapter(this));
		jMenuFileExit.setText(AppRenderer.instance.render("menu.exit"));
		jMenuFileExit.addActionListener(new MainFrame_jMenuFileExit_ActionAdapter(this));
		jMenuOptions.setText(AppRenderer.instance.render("menu.options"));
		pnlTop.setMinimumSize(new Dimension(73, 100));
		pnlTop.setOpaque(false);
		pnlTop.setPreferredSize(new Dimension(10, 90));
		// pnlTop uses gridLayout1, configured below as 3 rows by 1 column, so the three components
		// added later fill the rows in order: operation, status, cancel panel.
		pnlTop.setLayout(gridLayout1);
		pnlBottom.setLayout(new FlowLayout(FlowLayout.LEFT));
		pnlBottom.setOpaque(false);
		pnlBottom.setPreferredSize(new Dimension(10, 25));
		pnlLeft.setOpaque(false);
		pnlLeft.setPreferredSize(new Dimension(10, 50));
		pnlRight.setOpaque(false);
		pnlRight.setPreferredSize(new Dimension(10, 50));
		txtErrors.setBackground(UIManager.getColor("PasswordField.inactiveBackground"));
		// The pane is disabled and not editable, so its text cannot be changed or focused by the
		// user, and it is painted with the disabled text colour (red) set below.
		txtErrors.setEnabled(false);
		txtErrors.setForeground(SystemColor.windowText);
		txtErrors.setBorder(null);
		txtErrors.setOpaque(false);
		txtErrors.setDisabledTextColor(Color.red);
		txtErrors.setEditable(false);
		gridLayout1.setColumns(1);
		gridLayout1.setRows(3);
		lblOperation.setFont(new Font("Default", Font.BOLD, 18));
		lblOperation.setForeground(Color.white);
		lblOperation.setBorder(null);
		lblOperation.setHorizontalAlignment(SwingConstants.CENTER);
		lblStatus.setFont(new Font("Default", Font.PLAIN, 14));
		lblStatus.setForeground(Color.white);
		lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
		lblVoltage.setFont(new Font("Default", Font.PLAIN, 14));
		lblVoltage.setForeground(Color.white);
		lblVoltage.setBorder(null);
		lblVoltage.setHorizontalAlignment(SwingConstants.CENTER);
		// The dark blue shows through because the side panels and the top panel are non-opaque,
		// which is why the labels use white text.
		contentPane.setBackground(new Color(0, 0, 128));
		contentPane.setMinimumSize(new Dimension(58, 10));
		contentPane.setPreferredSize(new Dimension(50, 50));
		btnCancel.setFont(new Font("Default", Font.PLAIN, 12));
		btnCancel.setText(AppRenderer.instance.render("button.cancel"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnCancel_actionPerformed(e);
			}
		});
		pnlCancel.setMinimumSize(new Dimension(0, 0));
		pnlCancel.setOpaque(false);
		pnlCancel.setPreferredSize(new Dimension(0, 0));
		// The action command is the same rendered text as the menu label.
		mnuSettings.setActionCommand(AppRenderer.instance.render("menu.settings"));
		mnuSettings.setText(AppRenderer.instance.render("menu.settings"));
		mnuSettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mnuSettings_actionPerformed(e);
			}
		});
		jMenuBar1.add(jMenuFile);
		jMenuBar1.add(jMenuOptions);
		jMenuFile.add(jMenuFileExit);
		jMenuBar1.add(jMenuHelp);
		jMenuHelp.add(jMenuHelpAbout);
		jMenuOptions.add(mnuSettings);
		contentPane.add(pnlBottom, BorderLayout.SOUTH);
		contentPane.add(pnlLeft, BorderLayout.WEST);
		contentPane.add(pnlRight, BorderLayout.EAST);
		contentPane.add(pnlTop, BorderLayout.NORTH);
		pnlTop.add(lblOperation);
		pnlTop.add(lblStatus);
		pnlTop.add(pnlCancel);
		pnlBottom.add(lblVoltage);
		pnlCancel.add(btnCancel);
		contentPane.add(txtErrors, BorderLayout.CENTER);
		this.setJMenuBar(jMenuBar1);
		// With DO_NOTHING_ON_CLOSE set in the constructor, this listener is the only reaction to
		// the window's close button.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				iconifyOrExit();                 
			}
		});
	}

	/**
	 * Iconify the client instead of actually exiting, if the client was active when
	 * the request was made.
	 */
	private void iconifyOrExit() {
		// The first close request from a normal window only minimizes it; a close that arrives
		// while the frame is iconified shuts the application down.
		if(getState() == JFrame.NORMAL) {
			iconifyFrame();
		} else {
			capc.shutdown();
		}
	}
	
	private void iconifyFrame() {
		setState(JFrame.ICONIFIED);
	}

	// File|Exit action performed
	void jMenuFileExit_actionPerformed(ActionEvent actionEvent) {
		// Unlike the window close button, this always shuts down, whatever the frame's state.
		capc.shutdown();
	}

	// Help|About action performed
	void jMenuHelpAbout_actionPerformed(ActionEvent actionEvent) {
		MainFrame_AboutBox dlg = new MainFrame_AboutBox(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = this.getSize();
		Point loc = this.getLocation();
		// Centres the dialog on the frame using integer division. Example: a 367x211 frame at
		// (100,100) and a 200x100 dialog gives x = 167/2+100 = 183 and y = 111/2+100 = 155. A
		// dialog larger than the frame gets a negative offset and extends past the frame's
		// top-left.
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.pack();
		// Because the dialog is modal, this call blocks until it is closed.
		dlg.setVisible(true);
	}

	public void mnuSettings_actionPerformed(ActionEvent e) {
		showSettingsModal();
	}

	public void showSettingsModal() {
		// Resource the title
		String title = AppRenderer.instance.render("settings.proxy");
		// Create a new settings box each time it is displayed so the
		// widgets are synchronized with the current settings.
		JDialog settingsDialog = new MainFrame_SettingsBox(this);
		// The dialog title is set here rather than inside MainFrame_SettingsBox, so that class has
		// no title of its own.
		settingsDialog.setTitle(title);
		Dimension dlgSize = settingsDialog.getPreferredSize();
		Dimension frmSize = this.getSize();
		Point loc = this.getLocation();
		settingsDialog
				.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		settingsDialog.setModal(true);
		settingsDialog.pack();
		// Blocks until the user closes the dialog with OK, Cancel or the close button; OK has
		// already saved the settings by then.
		settingsDialog.setVisible(true);
	}

	public void setWorkerThreadReference(WorkerThread wt) {
		this.wt = wt;
	}

	public void btnCancel_actionPerformed(ActionEvent e) {
		// Update the UI to indicate a cancelled state.
		// The worker thread should hopefully gracefully abort the
		// interrupted transaction.
		// This is not guaranteed though.
		lblOperation.setText(AppRenderer.instance.render("message.cancel"));
		lblStatus.setText("");
		// This is the only link from the UI to the worker; a null wt throws NullPointerException
		// here.
		wt.signalReset();
	}

}
