/*
 * Routes status, error and voltage text to labels of a MainFrame and asks the user for numeric
 * identifiers through modal dialogs, checking each entry and asking again until it passes or the
 * user cancels. getUserInput first picks a dialog for the mode and then loops. On each pass it
 * sets an opening prompt only while the dialog's prompt is empty, shows the dialog and parses the
 * reply; on bad input it replaces the prompt with a format message that the next pass keeps.
 * Cancelling raises InputCanceledException. connectionError and handleUpdateNotice show option
 * dialogs and may queue the frame's shutdown on the event thread.
 */
package garderix;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class UIHandler {
	/**
	 * Mode codes passed to getUserInput to choose which dialog and which checking rules apply.
	 */
	public static final int SERVER_URL=0;
    public static final int KEY_ISSUE_NUMBER=1;
    public static final int PIN_NUMBER=2;
    public static final int PROGRAMMER_CODE=3;
    public static final int CN_ISSUE_NUMBER=4;
    public static final int GRANDMASTER_CODE=5;
    
    /**
     * Compared against keyType; only KEYTYPE_GRANDMASTER changes behaviour, switching the
     * key-issue dialog title and prompts to the master texts.
     */
    public final static int KEYTYPE_USER=1;
    public final static int KEYTYPE_PROGRAMMER=2;
    public final static int KEYTYPE_GRANDMASTER=3;

	
	private MainFrame frame;
    /**
     * Read only by the KEY_ISSUE_NUMBER mode; its default of 0 matches no KEYTYPE value, so the
     * non-master texts apply by default.
     */
    private int keyType;
    public static String InBox="";

	public UIHandler(MainFrame frame) {
		this.frame = frame;
	}
	
	public void postOperation(String message) {
		frame.lblOperation.setText(message);
	}

	public void postStatus(String message) {
		frame.lblStatus.setText(message);
	} 
	
	public void postError(String message) {
		frame.txtErrors.setText(message);
	}

	public void postVoltage(String voltage) {
		frame.lblVoltage.setText(voltage);
	}

	/**
	 * Adds the message after a newline, so an empty error area ends up starting with a blank line.
	 */
	public void appendError(String message) {
		frame.txtErrors.setText(frame.txtErrors.getText() + '\n' + message);
	}

    /**
     * Shows or hides the cancel button rather than enabling or disabling it.
     */
    public void allowAbort(boolean allowed) {
        frame.btnCancel.setVisible(allowed);
    }

	/**
	 * Returns the checked text for the given mode, rewritten in canonical form where the mode
	 * parses it as a number; isInvalid only picks which opening prompt is shown on the first pass.
	 */
	public String getUserInput(int mode,boolean isInvalid) throws InputCanceledException
	{
		BaseDialog dialog=null;
		  
		// The dialog is built once and reused across retries, so a prompt set after a failed entry
		// is still there when the dialog is shown again.
		switch( mode ) {
			case KEY_ISSUE_NUMBER:
				if( keyType==KEYTYPE_GRANDMASTER ) {
					dialog=new KeyIssueDialog(AppRenderer.instance.render("master.issue.title"));
				} else {
					dialog=new KeyIssueDialog(AppRenderer.instance.render("key.issue.title"));
				}
				break;
			case PIN_NUMBER:
				dialog=new PinNumberDialog();
				break;
			case PROGRAMMER_CODE:
				dialog=new ProgrammerDialog();
				break;
			case CN_ISSUE_NUMBER:
				dialog=new IRLinkIssueDialog();
				break;
			case GRANDMASTER_CODE:
				dialog=new GrandmasterDialog();
				break;
			case SERVER_URL:
				break;
		}
		
		String text=null;
		
		// Each pass either returns, throws InputCanceledException, or sets an error prompt and
		// loops again; the opening-prompt checks below act only while the prompt is still empty.
		while(true) {
			int value;
			switch(mode) {
				case KEY_ISSUE_NUMBER:
					if( dialog.getPrompt().equals("") ) {
						if( keyType==KEYTYPE_GRANDMASTER ) {
							if( isInvalid ) {
								dialog.setPrompt(AppRenderer.instance.render("master.error.notfound"));
							} else {
								dialog.setPrompt(AppRenderer.instance.render("master.error.unknown"));
							}
						} else {
							if( isInvalid ) {
								dialog.setPrompt(AppRenderer.instance.render("key.error.notfound"));
							} else {
								dialog.setPrompt(AppRenderer.instance.render("key.error.unknown"));
							}
						}
					}
					boolean ok=dialog.showDialog(frame);
					if( !ok ) {
						throw new InputCanceledException();
					}
					text=dialog.getInput();					
					 
					// An empty reply is sent to the format prompt through the catch block. A
					// leading U or u is dropped, then the rest is trimmed and parsed: "U 01234567"
					// parses to 1234567, which has seven digits once rewritten and is refused,
					// while "u12345678" returns "12345678".
					try {
					    if(text.length() == 0) { throw new NumberFormatException(); }					   
						char c = text.charAt(0);
						if(c == 'U' || c == 'u') {
							text = text.substring(1);
						}							
						// Values beyond int range also throw NumberFormatException and so get the
						// format prompt.
						int keyID = Integer.parseInt(text.trim()); 
						text = Integer.toString(keyID);
						// Exactly eight significant digits are required, except 0, which passes
						// and is returned as "0". A negative number is refused.
						if(keyID < 0 || text.length() != 8 && keyID != 0) { 
							dialog.setPrompt(AppRenderer.instance.render("key.error.format"));
							continue;
						}					
					} catch (NumberFormatException ex) {
						dialog.setPrompt(AppRenderer.instance.render("key.error.format"));
						continue;
					}
					return text;
				case PIN_NUMBER: // Range is from 4 to 8 digits
					if( dialog.getPrompt().equals("") ) {
						if( isInvalid ) {
							dialog.setPrompt(AppRenderer.instance.render("key.error.pininvalid"));
						} else {
							dialog.setPrompt(AppRenderer.instance.render("key.error.pinrequired"));
						}
					}
					ok=dialog.showDialog(frame);
					if( !ok ) {
						throw new InputCanceledException();
					}
					text=dialog.getInput();
					try {
						// The trimmed text itself is returned, so leading zeros are kept: "0042"
						// passes as four digits, "-123" fails the sign test and "123456789" fails
						// the length test.
						text=text.trim();
						if( Integer.parseInt(text)>=0 && text.length()>=4 && text.length()<=8 ) {
							return text;
						}
					} catch (NumberFormatException ex) {
					}
					// Reached on any parse failure or out-of-range value; the break leads back
					// into the loop with this prompt.
					dialog.setPrompt(AppRenderer.instance.render("key.error.pindigits"));
					break;
				case GRANDMASTER_CODE: // 8-digit job number
					if( dialog.getPrompt().equals("") ) {
						if( isInvalid ) {
							dialog.setPrompt(AppRenderer.instance.render("master.error.jobinvalid"));
						} else {
							dialog.setPrompt(AppRenderer.instance.render("master.job.prompt"));
						}
					}
					// Here an empty reply counts as a cancel, while the other modes treat it as a
					// format error.
					ok=dialog.showDialog(frame);
					text=dialog.getInput();
					if( !ok || text.length()==0 || text.equals("") ) {
						throw new InputCanceledException();
					}
					try {
						value=Integer.parseInt(text.trim());
						// Rewriting drops leading zeros, so "01234567" becomes "1234567" and is
						// refused; only 10000000 to 99999999 pass.
						text=Integer.toString(value);
						if( value>=0 && text.length()==8 ) {
							return text;
						}
					} catch (NumberFormatException ex) {
					}
					dialog.setPrompt(AppRenderer.instance.render("master.error.format"));
					break;
				case PROGRAMMER_CODE: // 8-digit job number
					if( dialog.getPrompt().equals("") ) {
						if ( isInvalid ) {
							dialog.setPrompt(AppRenderer.instance.render("programmer.error.notfound"));
						} else {
							dialog.setPrompt(AppRenderer.instance.render("programmer.job.prompt"));
						}
					}
					ok=dialog.showDialog(frame);
					if( !ok ) {
						throw new InputCanceledException();
					}
					try {
						text=dialog.getInput();
						value=Integer.parseInt(text.trim());
						
						// Same rule as the grandmaster code: only 10000000 to 99999999 pass.
						text=Integer.toString(value);
						if( value>=0 && text.length()==8 ) {
							return text;
						}
					} catch (NumberFormatException ex) {
					}
					dialog.setPrompt(AppRenderer.instance.render("programmer.error.format"));
					break;
				case CN_ISSUE_NUMBER:
					if( dialog.getPrompt().equals("") ) {
						dialog.setPrompt(AppRenderer.instance.render("irlink.error.unkown"));
					}
					ok=dialog.showDialog(frame);
					if( !ok ) {
						throw new InputCanceledException();
					}
					text=dialog.getInput();					
					 
					try {
					    if(text.length() == 0) { throw new NumberFormatException(); }					   
						// Follows the key-issue rules with a leading C or c in place of U; 0 is
						// accepted and returned as "0".
						char c = text.charAt(0);
						if(c == 'C' || c == 'c') {
							text = text.substring(1);
						}							
						int keyID = Integer.parseInt(text.trim()); 
						text = Integer.toString(keyID);
						if(keyID < 0 || text.length() != 8 && keyID != 0) { 
							dialog.setPrompt(AppRenderer.instance.render("irlink.error.format"));
							continue;
						}					
					} catch (NumberFormatException ex) {
						dialog.setPrompt(AppRenderer.instance.render("irlink.error.format"));
						continue;
					}
					return text;						
				default:
					break;
			}
		}
	}

	/**
	 * The three buttons map to indices 0, 1 and 2: 0 opens the settings dialog, 2 queues shutdown,
	 * and 1 or closing the dialog (-1) simply returns to the caller.
	 */
	public void connectionError(String error) {
		final String msg = AppRenderer.instance.render("connect.error.comm")+error;
		Object[] options={AppRenderer.instance.render("connect.title"),
			AppRenderer.instance.render("connect.retry"),
			AppRenderer.instance.render("connect.exit")};
		int n=JOptionPane.showOptionDialog(
			frame,
			msg,
			AppRenderer.instance.render("connect.error"),
			JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.WARNING_MESSAGE,
			null,     //no custom icon
			options,  //the titles of buttons
			options[0]); //default button title
		if( n==0 ) {
			frame.showSettingsModal();
		} else if( n==2 ) {
			// invokeLater queues the shutdown to run after the current event handling finishes
			// rather than inside this call.
			SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				 frame.capc.shutdown();
			}
			});
		}
	}

	/**
	 * A required update takes precedence over an optional one: with minVer 6 and serverVer 7,
	 * myVer 5 forces exit, myVer 6 offers the update, and myVer 7 shows nothing.
	 */
	public void handleUpdateNotice(int myVer, int serverVer, int minVer) {
		boolean isRequired = myVer < minVer;
		boolean isAvailable = !isRequired && myVer < serverVer;
		String msg;
        String url = GardeRix.serverURL.toString();
        // Adds the download path with exactly one separating slash, whether or not the server URL
        // already ends in "/".
        url = url + (url.endsWith("/")?"download/":"/download/");
        msg=null;
        String dispos = AppRenderer.instance.render("version.newer");
		if (isRequired) {
			msg = AppRenderer.instance.render("version.mismatch1") + " "+dispos+" "+ AppRenderer.instance.render("version.mismatch2") +
                serverVer + AppRenderer.instance.render("version.mismatch3")+
                url;
			Object[] options={AppRenderer.instance.render("version.exit")};
			JOptionPane.showOptionDialog(frame,msg,
                    AppRenderer.instance.render("version.required"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,     //no custom icon
                    options,  //the titles of buttons
					options[0]);
			// Shutdown is queued whatever ended the dialog, because its return value is not read.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					frame.capc.shutdown();
				}
			});
		} else if (isAvailable) {
			msg = AppRenderer.instance.render("version.mismatch4") + " "+dispos+" "+
                    AppRenderer.instance.render("version.mismatch2") +
                    serverVer + AppRenderer.instance.render("version.mismatch5")+
                    url+" " + AppRenderer.instance.render("version.mismatch6");
			Object[] options={AppRenderer.instance.render("version.yes"),
				AppRenderer.instance.render("button.cancel")};
		    int result = JOptionPane.showOptionDialog(frame,msg,
                    AppRenderer.instance.render("version.available"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,     //no custom icon
                    options,   //the titles of buttons
					options[0]);
		    // Only the first button (version.yes) leads to shutdown; cancel or closing the dialog
		    // leaves the application running.
		    if (result == 0) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						frame.capc.shutdown();
					}
				});
			}
		}
	}
}
