/*
 * Runs a background loop that waits for a key at the reader, loads the server properties once, and
 * then takes each key through a fixed sequence: read its status, correct its clock, pull its
 * events, fetch a configuration from the server, write that configuration back, save the events
 * and check that the key holds the new configuration. Every server request goes through a retry
 * helper that handles "cellnode missing", "key missing" and "key uninitialized" by prompting or
 * registering, and then repeats the request. The helpers share per-key state in fields (KS,
 * isMission, missionID, wasDisabled) rather than in parameters, so they depend on processKey
 * having set that state first. stopWorking and signalReset set a shared AbortFlag that the loops
 * poll between steps. Every failure ends in run's catch, where handleException turns it into UI
 * messages.
 */
package garderix;

import com.dormerex.jirck.JIrCKSocketException;
import com.dormerex.misc.AbortFlag;

import garderix.ServiceException.ErrorCode;

import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Polls the Key and communicates with the server
 */
public class WorkerThread extends Thread
	{
	/**
	 * Owner application, used to stop the IR monitor, to show the window and to obtain the
	 * UIHandler.
	 */
	private GardeRix capc;
	private UIHandler uiHandler;
	
	KeySessionHandler keySession;
	CyberAgentServer keyComm;
	CyberAgentClient webService;
	
	/**
	 * Latest status read from the key; requestStatus, sendClockCorrection and verifyUpdate each
	 * replace it, so later checks see the newest reading.
	 */
	private KeyStatus KS;
	/**
	 * Volatile because stopWorking is called from another thread while run polls this flag.
	 */
	private volatile boolean stop = false;
	/**
	 * Shared with each KeySessionHandler and checked by the retry loops; run clears it at the
	 * start of each pass, so signalReset only cancels the key currently being handled.
	 */
	private AbortFlag flag;
	/**
	 * Set from the server's ConfigInfo after each configuration write. Nonzero keeps the
	 * configuration loop running, allows a KEY_DOESNT_EXIST on save, and chooses the "disabled"
	 * final messages.
	 */
	private int wasDisabled; // used for allowing configurations caused by auto-disable
	
	/**
	 * Together with doneTime, lets run spot the same key being presented again within 5 seconds.
	 */
	private String lastKey = "";
	private String currentKey = "";
	private String voltage = "";
	/**
	 * Built by issueKey as "M" plus the issue number. When isMission is true, it is sent to the
	 * server instead of the key serial.
	 */
	private String missionID = "";
	
	private long doneTime = 0;
	private long currentTime = 0;
	
	private boolean isMission = false;
	
	public static int productLevel;
	public static int configTSFromServer;
	/**
	 * Expected configuration bytes that processKey compares with the key's reported configuration
	 * during verification; it is static, so it is shared by all instances.
	 */
	public static byte[] configBytesFromServer;
	public ServerProperties serverProps;
	
	public WorkerThread(GardeRix capc)
		{
		this.capc = capc;
		this.uiHandler = capc.getUIHandler();
		flag = new AbortFlag(false);
		}
	
	/**
	 * Asks the server for its properties and shows a connection error if that fails. The exception
	 * is rethrown, so serverProps stays null and run calls this again on its next pass.
	 */
	private ServerProperties initializeProperties() throws Exception
		{
		ServerProperties props;
		uiHandler.postOperation(AppRenderer.instance.render("message.connect"));
		uiHandler.postStatus(AppRenderer.instance.render("message.wait"));
		try
			{
			props = webService.getServerProperties();
			}
		catch (Exception ex)
			{
			String[] errorAndStatus = handleException(ex);
			// handleException returns a null message for some types, such as an
			// InputCanceledException without the grandmaster text, so the exception text is used
			// instead.
			if (errorAndStatus[0] == null)
				errorAndStatus[0] = ex.toString();
			uiHandler.connectionError(errorAndStatus[0]);
			throw ex;
			}
		
		int myVer = Integer.parseInt(ResourceBundle.getBundle("garderix.buildNumber").getString("build.number"));
		// An update notice appears only when the server reports a nonzero build newer than this
		// one and the DEBUG system property is unset; for example, build 120 against server build
		// 125 shows it.
		if (myVer < props.gardeRixVer && props.gardeRixVer != 0 && System.getProperty("DEBUG") == null)
			{
			uiHandler.handleUpdateNotice(myVer, props.gardeRixVer, props.gardeRix_min_Ver);
			}
		uiHandler.postError("");
		return props;
		}
	
	/**
	 * Maps an exception to the error and status messages to show.
	 * @param e	The exception to parse through
	 * @return	the error message and the status message, either may be null
	 */
	private String[] handleException(Exception e)
		{
		String postError = null;
		String postStatus = null;
		if (e instanceof JIrCKSocketException)
			{
			JIrCKSocketException j = (JIrCKSocketException)e;
			// Each known socket error code maps to its own resource message, and any other code
			// shows the exception text.
			if (j.errorCode == 10048)
				postError = AppRenderer.instance.render("jirck.error.irmonitor");
			else if (j.errorCode == 10047)
				postError = AppRenderer.instance.render("jirck.error.noport");
			else if (j.errorCode == 10050)
				postError = AppRenderer.instance.render("jirck.error.noport");
			else if (j.errorCode == 10054)
				postError = AppRenderer.instance.render("jirck.error.interrupted");
			else
				postError = j.toString();
			}
		else if (e instanceof InvalidKeyException)
			postError = AppRenderer.instance.render("key.error.invalid");
		else if (e instanceof SSLHandshakeException)
			{
			System.out.println("error: " + e);
			postError = AppRenderer.instance.render("comm.error.ssl");
			} 
		
		else if (e instanceof IOException)
			{
			if ("Connection refused: connect".equals(e.getMessage()))
				postError = AppRenderer.instance.render("comm.error.refused");
			else if ("No route to host: connect".equals(e.getMessage()))
				postError = AppRenderer.instance.render("comm.error.route");
			else
				postError = "IO error: " + e.getMessage();
			}
		else if (e instanceof TimeoutException)
			{
			postError = AppRenderer.instance.render("key.error.missing");
			}
		else if (e instanceof InterruptedException)
			{
			// An InterruptedException with any other message, such as the "aborted" thrown by
			// processKey, leaves both strings null, so nothing is posted.
			if ("timeout".equals(e.getMessage()))
				postError = AppRenderer.instance.render("key.error.confirm");
			}
		else if (e instanceof ServiceException)
			{
			ServiceException ex = (ServiceException) e;
			if (ex.errorCode == ErrorCode.HIGH_SECURITY_BIT_SET)
				postError = AppRenderer.instance.render("key.error.database");
			else if (ex.errorCode == ErrorCode.GM_INFO_REQUIRED)
				postError = AppRenderer.instance.render("master.error.config");
			else if (ex.errorCode == ErrorCode.CATALOG_DOESNT_EXIST)
				postError = AppRenderer.instance.render("comm.error.database");
			else if (ex.errorCode == ErrorCode.KEY_ADDITION_DENIED)
				{
				// In lite mode, after a write that the server flagged as disabled (wasDisabled 1),
				// a denied addition is shown as a configuration success with a default or disabled
				// notice rather than as a failure.
				if (serverProps.isLite() && wasDisabled == 1)
					{
					if (KS.isGrandMaster())
						{
						postStatus = AppRenderer.instance.render("key.config.success");
						postError = AppRenderer.instance.render("master.config.default");
						}
					else
						{
						postStatus = AppRenderer.instance.render("key.config.success");
						postError = AppRenderer.instance.render("key.config.disabled");
						}
					}
				else
					postError = AppRenderer.instance.render("key.config.fail");
				}
			else if (ex.errorCode == ErrorCode.USER_NOT_LOGGED_IN)
				postError = AppRenderer.instance.render("key.error.login");
			else
				postError = ex.toString();
			}
		else if (e instanceof InputCanceledException)
			{
			if (e.getMessage().equals("No Grandmaster issue"))
				{
				postStatus = AppRenderer.instance.render("master.remove");
				postError = AppRenderer.instance.render("master.error.add");
				}
			}
		else if (e instanceof ProDeniedException)
			{
			// For this type the exception message is a resource key, which is rendered.
			postError = AppRenderer.instance.render(e.getMessage());
			}
		else
			{
			e.printStackTrace();
			postError = e.getMessage();
			}
		return new String[] {postError, postStatus};
		}
	
	
	/** The main working loop.  Runs until stopWorking() is called. */
	@Override
	public void run()
		{
		// The abort button stays hidden until a key has been accepted for processing.
		uiHandler.allowAbort(false);
		uiHandler.postStatus(AppRenderer.instance.render("message.irmonitor.stop"));
		capc.stopIRMonitor();
		
		while (!stop)
			{
			if (GardeRix.serverURL != null)
				{
				// Clears an abort left over from the previous key, so each pass starts un-aborted.
				flag.abort = false;
				isMission = false;
				
				// A fresh session is created for each pass, and the key-removal wait at the end of
				// the loop uses it.
				keySession = new KeySessionHandler(flag);
				
				try
					{
					webService = new CyberAgentClient(uiHandler);
					
					// The properties are fetched only once and then reused for later keys; they
					// are fetched again only while earlier fetches have failed.
					if (serverProps == null)
						{
						serverProps = initializeProperties();
						}
					
					uiHandler.postOperation(AppRenderer.instance.render("message.ready"));
					uiHandler.postStatus(AppRenderer.instance.render("message.show.key"));
					uiHandler.postError("");
					uiHandler.postVoltage("");
					
					// Returns the serial of the key that was found, which is shown in the UI and
					// compared with lastKey.
					currentKey = keySession.connectToKeyServer();
					capc.showApp();
					uiHandler.postOperation(AppRenderer.instance.render("message.key.found") + " " + currentKey);
					uiHandler.postStatus("");
					
					if (serverProps.productLevel == ServerProperties.PROFESSIONAL)
						throw new ProDeniedException("GardeRix does not work with Professional");
									
					currentTime = System.currentTimeMillis();
					long diffTime = currentTime - doneTime;
					// doneTime is set only in processInputCanceled, so this branch applies only
					// just after a cancelled programmer flow. For example, doneTime 10,000 ms and
					// currentTime 13,000 ms give diffTime 3,000, which is under 5,000, so the key
					// is refused and lastKey is cleared.
					if ((currentKey.equals(lastKey)) && (diffTime < 5000))
						{
						uiHandler.postOperation(AppRenderer.instance.render("message.key.same") + " " + currentKey);
						uiHandler.postStatus(AppRenderer.instance.render("message.key.remove"));
						Thread.sleep(3000);
						lastKey = "";
						// Going straight back to the loop test skips both allowAbort(false) below
						// and the wait for the key to leave.
						continue;
						}
					else
						{
						// allows abort button to appear
						uiHandler.allowAbort(true);
						uiHandler.postError("");
						
						processKey();
						}
					}
				catch (Exception e)
					{
					// these ServiceExceptions cause firmware updates
					if (e instanceof ServiceException)
						{
						try
							{
							ServiceException ex = (ServiceException)e;
							// After a firmware update the loop starts over so that the key is read
							// again. If the upgrade itself throws, that exception replaces the
							// original and is reported instead.
							if (ex.errorCode == ErrorCode.FW_UPDATE_NEEDED)
								{
								upgradeStealthFirmware();
								continue;
								}
							}
						catch (Exception upgradeException)
							{
							e = upgradeException;
							}
						}
					
					// After stopWorking, errors caused by the abort are not shown.
					if (!stop)
						{
						String[] errorAndStatus = handleException(e);
						if (errorAndStatus[0] != null)
							uiHandler.postError(errorAndStatus[0]);
						if (errorAndStatus[1] != null)
							uiHandler.postStatus(errorAndStatus[1]);
						
						try
							{
							// A short pause before the next pass, so that repeated failures do not
							// spin the loop.
							Thread.sleep(500);
							}
						catch (InterruptedException ie) { }
						}
					}
				uiHandler.allowAbort(false);
				}
			else
				{
				uiHandler.postOperation(AppRenderer.instance.render("message.welcome"));
				uiHandler.postStatus(AppRenderer.instance.render("message.serverurl"));
				
				try
					{
					Thread.sleep(1000);
					}
				catch (InterruptedException ie)
					{ }
				}
			// wait for key to be removed
			if (keySession != null)
				{
				try
					{
					// Blocks the next pass until the key has been taken away, so the same key is
					// not processed twice in a row. Any failure here is ignored.
					keySession.waitForAllKeysToLeave();
					}
				catch (Exception e) { }
				}
			} // end run loop
		}
	
	/** Reads the key's status and events, sends them to the server and writes back the configuration it returns. */
	public void processKey() throws Exception
		{
		// In this class every keyComm exchange with the key follows a connectToKeyServer call on
		// the session; that call happened in run just before this one.
		keyComm = new CyberAgentServer(uiHandler);
		KS = keyComm.requestStatus(keySession);
		
		voltage = KS.getVoltage();
		uiHandler.postVoltage(AppRenderer.instance.render("status.battery.voltage") + " " + voltage);
		
		byte[] Status = KS.getRawData();
		int PID = KS.getPID();
		// Keys reporting this product ID are refused before any server work is done.
		if (PID == 0x42)
			throw new InvalidKeyException();
		
		lastKey = KS.getKeyID();
		// Reset for each key; only configuration writes set it again.
		wasDisabled = 0;
		
		// updates the clock on the key if necessary.  DO NOT REMOVE THIS
		syncKeyClock();
		
		// need to get serial outside in case grandmaster is being added
		String keySerial = KS.getKeyID();
		// Must run after syncKeyClock. It can register the cellnode or the key on the way, and
		// that may set isMission and missionID for the requests that follow.
		byte[] eventReqCmd = getEventRequest(webService, keySerial, KS.isProgrammer(), Status);
		
				
		uiHandler.postOperation(AppRenderer.instance.render("message.key.audit") + " " + currentKey);
		uiHandler.postStatus("");
		
		keySession.connectToKeyServer();
		byte[] events = keyComm.requestEvents(keySession, eventReqCmd);
		uiHandler.postStatus(AppRenderer.instance.render("message.key.events1") + " " + events.length + " " + AppRenderer.instance.render("message.key.events2"));
		
		// MIN_VALUE marks "code not asked yet"; -1 marks a cancelled grandmaster prompt that
		// continues without a code.
		int programmerCode = Integer.MIN_VALUE;
		
		// programmer, grandmaster and configure keys also read their lock list
		boolean configNeeded = true;
		byte[] lockListBytes = null;
		if (KS.isProgrammer() || KS.isGrandMaster() || KS.isConfigureKey())
			{
			// Only programmer, grandmaster and configure keys send their lock list; for other keys
			// lockListBytes stays null.
			byte[] lockListRequestCommand = getLockListRequestCommand(keySerial, Status, KS.isProgrammer());
			keySession.connectToKeyServer();
			lockListBytes = keyComm.requestEvents(keySession, lockListRequestCommand);
			}
		
		while (configNeeded)
			{
			if (KS.isProgrammer() || (KS.isGrandMaster() && !serverProps.isLite()) && programmerCode == Integer.MIN_VALUE)
				{
				try
					{
					programmerCode = getJobOrAdminNumber(false);
					}
				catch (InputCanceledException e)
					{
					if (KS.isProgrammer())
						{
						// A cancelled programmer prompt still uploads the events already read, and
						// then ends this key without configuring it.
						processInputCanceled(events, lockListBytes, currentKey);
						return;
						}
					else
						programmerCode = -1;
					}
				}
			
			if (programmerCode != -1)
				uiHandler.postStatus(AppRenderer.instance.render("message.programmer.code") + programmerCode);
			
			ConfigInfo extraInfo = new ConfigInfo();
			byte[] keyConfig = null;
			
			// check the abort flag before asking the server for the configuration
			if (flag.abort)
				throw new InterruptedException("aborted");
			
			try
				{
				keyConfig = getKeyConfig(webService, events, lockListBytes, currentKey, 
						Status, keyComm.expectedTime, programmerCode, extraInfo, KS.isProgrammer());
				}
			catch (InputCanceledException ice) // could either be programmer or PROG_JOB_NOT_FOUND
				{
				// This message means getKeyConfig has already saved the events after a cancelled
				// re-prompt, so the method only returns.
				if (ice.getMessage().equals("PROG_JOB_NOT_FOUND"))
					// fail out task
					return;
				else if (wasDisabled != 0)
					// exit loop for grandmaster
					break;
				// if not disabled, throw exception up
				else
					throw ice;
				}
			
			if (extraInfo.pinRequired())
				{
				try
					{
					processPIN(extraInfo.getPINBytes());
					}
				catch (InputCanceledException ice) // from PIN
					{
					uiHandler.postStatus(AppRenderer.instance.render("message.key.pincancel"));
					throw ice; // throw up to CAPC
					}
				}
			
			uiHandler.postStatus(AppRenderer.instance.render("message.key.inconfig"));
			keySession.connectToKeyServer();
			// The key's reply replaces events, so the next request or the final save carries the
			// events produced by the write.
			events = keyComm.sendKeyConfig(keySession, keyConfig);
			// The lock list is sent only with the first configuration request.
			lockListBytes = null;
			wasDisabled = extraInfo.getDisabledFlag(); // to decide if user response is needed later
			// While the server keeps reporting the key as disabled, the loop asks for and writes
			// another configuration.
			if (wasDisabled == 0)
				configNeeded = false;
			}
		
		try
			{
			// confirm save
			uiHandler.postStatus(AppRenderer.instance.render("message.key.confirm"));
			if (isMission)
				webService.saveKeyEvents(events, null, missionID);
			else
				webService.saveKeyEvents(events, null, keySerial);
			}
		catch (ServiceException se)
			{
			// While a grandmaster is being added, the server may not know the key yet, so this one
			// error is ignored.
			if (se.errorCode == ServiceException.ErrorCode.KEY_DOESNT_EXIST && wasDisabled != 0)
				{
				// this handles the case where the grandmaster is being added
				}
			else
				// for regular keys that want to be added
				throw se;
			}

		// confirm the key holds the configuration sent by the server
		long timeout=15000;
		// Only the low seven bits of SWV are compared. For example, SWV 0x97 gives 23, which is
		// over 22, so the key is verified; keys with PID 106 or higher are verified whatever their
		// SWV.
		if ((KS.getSWV() & 0x7f) > 22 || KS.getPID() >= 106)
			{
			uiHandler.postStatus(AppRenderer.instance.render("message.key.verify"));
			long start = System.currentTimeMillis();
			// After an initial 2 s wait, the status is polled once a second until its
			// configuration bytes match. After 15 s an InterruptedException("timeout") is thrown,
			// which handleException shows as key.error.confirm.
			Thread.sleep(2000);
			while (true)
				{
				keySession.connectToKeyServer();
				KS = keyComm.requestStatus(keySession);
				byte[] configBytesFromStatus = KS.getFileConfigBytes();
				if (Arrays.equals(configBytesFromStatus, configBytesFromServer))
					{
					break;
					}
				else
					{
					Thread.sleep(1000);
					if (System.currentTimeMillis() - start > timeout)
						{
						throw new InterruptedException("timeout");
						}
					}
				}
			}
		
		// final message
		uiHandler.postOperation(AppRenderer.instance.render("message.key.configured"));
		if (wasDisabled != 0)
			{
			if (KS.isGrandMaster())
				uiHandler.postStatus(AppRenderer.instance.render("master.config.default"));
			else
				uiHandler.postStatus(AppRenderer.instance.render("key.config.disabled"));
			}
		else
			uiHandler.postStatus(AppRenderer.instance.render("message.key.removenow"));
		}
	
	private void upgradeStealthFirmware() throws Exception, ServiceException
		{
		// The firmware version before the update, kept so verifyUpdate can see that it has risen.
		int oldSWV = KS.getSWV();
		// up to two attempts, stopping once the new firmware is verified
		for (int tries = 2; tries > 0; --tries)
			{
			byte[] FWBytes = webService.getStealthFirmware(currentKey);
			Thread.sleep(2000);
			keySession.connectToKeyServer();
			keyComm.sendFirmwareUpdate(keySession, FWBytes);
			uiHandler.postOperation(AppRenderer.instance.render("message.recharge.update"));
			uiHandler.postStatus(AppRenderer.instance.render("message.recharge.updatewait"));
			Thread.sleep(12000);
			if (verifyUpdate(oldSWV))
				break;
			}
		}
	
	private boolean verifyUpdate(int oldSWV) throws Exception
		{
		keySession.connectToKeyServer();
		// refresh the full status so the new SWV is read
		KS = keyComm.requestStatus(keySession);
		// The update counts only if SWV has risen and also matches the version held in the
		// configuration bytes; for example, old 20, new 21 and config 21 gives true.
		return KS.getSWV() > oldSWV && KS.getSWV() == KS.getSWVFromConfigBytes();
		}
	
	
	// does not handle input canceled case
	/** Processes user response. */
	private int getJobOrAdminNumber(boolean isInvalid) throws InputCanceledException
		{
		int jobOrAdminNumber = 0;
		int codeType = 0;
		
		// Programmer keys are asked for a programmer code; every other caller here is a
		// grandmaster and is asked for a grandmaster code.
		if (KS.isProgrammer())
			codeType = UIHandler.PROGRAMMER_CODE;
		else
			codeType = UIHandler.GRANDMASTER_CODE;
		
		// Input that is not numeric makes parseInt throw NumberFormatException; a cancel arrives
		// as InputCanceledException.
		jobOrAdminNumber = Integer.parseInt(uiHandler.getUserInput(codeType, isInvalid));
		
		return jobOrAdminNumber;
		}
	
	/** 
	 * When the user hits cancel, the events already collected need to be sent.
	 * Used for programmer keys & user cancel response for end for others.
	 */
	private void processInputCanceled(byte[] events, byte[] locklist, String keyID) throws Exception
		{
		uiHandler.postOperation(AppRenderer.instance.render("message.key.confirmsend") + " " + currentKey);
		// The lock list is saved together with the events, which may be null for keys that did not
		// read one.
		webService.saveKeyEvents(events, locklist, keyID);
		uiHandler.postOperation(AppRenderer.instance.render("message.key.done") + " " + keyID);
		uiHandler.postStatus(AppRenderer.instance.render("message.key.removenow"));
		
		// Starts the 5-second same-key window that run checks.
		doneTime = System.currentTimeMillis();
		}
	
	// this method handles all the exceptions required to send the right command to the server
	private byte[] getEventRequest(CyberAgentClient webService, String keySerial, boolean isProgrammer, 
			byte[] Status) throws Exception, ServiceException
		{
		byte[] eventReqCmd = null;
		// Repeats until the server returns a command. Each handled error code registers the
		// missing item and the request is sent again, and the abort flag is checked after each fix
		// so the loop can be left.
		while (true)
			{
			try
				{
				if (isMission)
					eventReqCmd = webService.getEventRequest(missionID, Status);
				else
					eventReqCmd = webService.getEventRequest(keySerial, Status);
				break;
				}
			catch (ServiceException ex)
				{
				if (ex.errorCode == ErrorCode.CELLNODE_DOESNT_EXIST)
					{
					issueCellnode(webService);
					}
				else if (ex.errorCode == ErrorCode.KEY_DOESNT_EXIST)
					{
					issueKey(webService, Status, keySerial, isProgrammer);
					}
				else if (ex.errorCode == ErrorCode.KEY_UNINITIALIZED)
					{
					initializeKey(webService, keySerial, Status);
					}
				else
					{
					// for other exceptions, this method throws them up
					throw ex;
					}
				if (flag.abort)
					throw new Exception("aborted");
				}
			}
		return eventReqCmd;
		}
	
	// this method handles all the exceptions required to get a clock correction file
	private byte[] getKeyClockCorrection() throws ServiceException, Exception
		{
		byte[] b = null;
		while (true)
			{
			try
				{
				// The server returns null once no further correction is needed, and that ends the
				// loop in syncKeyClock.
				if (isMission)
					b = webService.getKeyClockCorrection(missionID, keyComm.expectedTime, KS.getRawData());
				else
					b = webService.getKeyClockCorrection(KS.getKeyID(), keyComm.expectedTime, KS.getRawData());
				break;
				}
			catch (ServiceException ex)
				{
				if (ex.errorCode == ErrorCode.CELLNODE_DOESNT_EXIST)
					{
					issueCellnode(webService);
					}
				else if (ex.errorCode == ErrorCode.KEY_DOESNT_EXIST)
					{
					issueKey(webService, KS.getRawData(), KS.getKeyID(), KS.isProgrammer());
					}
				else if (ex.errorCode == ErrorCode.KEY_UNINITIALIZED)
					{
					initializeKey(webService, KS.getKeyID(), KS.getRawData());
					}
				else
					{
					// for other exceptions, this method throws them up
					throw ex;
					}
				if (flag.abort)
					throw new Exception("aborted");
				}
			}
		return b;
		}
	
	// this method handles all the exceptions required to send the right command to the server
	private byte[] getLockListRequestCommand(String keySerial, byte[] Status, boolean isProgrammer) throws Exception, ServiceException
		{
		byte[] lockListRequestCommand = null;
		while (true)
			{
			try
				{
				lockListRequestCommand = webService.getLockListRequestCommand(keySerial);
				break;
				}
			catch (ServiceException ex)
				{
				if (ex.errorCode == ErrorCode.CELLNODE_DOESNT_EXIST)
					{
					issueCellnode(webService);
					}
				else if (ex.errorCode == ErrorCode.KEY_DOESNT_EXIST)
					{
					issueKey(webService, Status, keySerial, isProgrammer);
					}
				else if (ex.errorCode == ErrorCode.KEY_UNINITIALIZED)
					{
					initializeKey(webService, keySerial, Status);
					// A short pause after initializing the key, before the request is sent again.
					Thread.sleep(500);
					}
				else
					{
					// for other exceptions, this method throws them up
					throw ex;
					}
				if (flag.abort)
					throw new Exception("aborted");
				}
			}
		return lockListRequestCommand;
		}
	
	// this method handles all the exceptions required to send the right command to the server
	private byte[] getKeyConfig(CyberAgentClient webService, byte[] events, byte[] lockListBytes, 
			String currentKey, byte[] Status, int expTime, int programmerCode, ConfigInfo extraInfo, 
			boolean isProgrammer) throws Exception, ServiceException
		{
		byte[] b = null;
		int mismatchCount = 0;
		while (true)
			{
			try
				{
				// The mission ID "M0" comes from an issue number of "0", as issueKey sends for
				// programmer keys and lite non-grandmaster keys; in that case the key serial is
				// used instead.
				if (isMission && !missionID.equals("M0"))
					{
					uiHandler.postOperation(AppRenderer.instance.render("message.mission.process") + " " + currentKey);
					b = webService.getKeyConfig(events, lockListBytes, missionID, expTime, programmerCode, extraInfo);
					}
				else
					{
					uiHandler.postOperation(AppRenderer.instance.render("message.key.process") + " " + currentKey);
					b = webService.getKeyConfig(events, lockListBytes, currentKey, expTime, programmerCode, extraInfo);
					}
				break;
				}
			catch (ServiceException ex)
				{
				if (ex.errorCode == ErrorCode.CELLNODE_DOESNT_EXIST)
					{
					issueCellnode(webService);
					}
				else if (ex.errorCode == ErrorCode.KEY_DOESNT_EXIST)
					{
					issueKey(webService, Status, currentKey, isProgrammer);
					}
				else if (ex.errorCode == ErrorCode.KEY_UNINITIALIZED)
					{
					initializeKey(webService, currentKey, Status);
					Thread.sleep(500);
					}
				else if (ex.errorCode == ErrorCode.KEY_DATA_MISMATCH)
					{
					// A data mismatch is handled by one re-initialization; for example, the first
					// mismatch brings mismatchCount to 1 and retries, and a second brings it to 2
					// and is rethrown.
					mismatchCount += 1;
					if (mismatchCount == 1)
						{
						initializeKey(webService, currentKey, Status);
						Thread.sleep(500);
						}
					else
						throw ex;
					}
				else if (ex.errorCode == ErrorCode.PROG_JOB_NOT_FOUND)
					{
					try
						{
						// An unknown job number prompts again, with the invalid flag set.
						programmerCode = getJobOrAdminNumber(true);
						}
					catch (InputCanceledException ice)
						{
						if (KS.isProgrammer())
							{
							processInputCanceled(events, lockListBytes, currentKey);
							// The events are already saved, and this message tells processKey to
							// return rather than handle the cancel again.
							throw new InputCanceledException("PROG_JOB_NOT_FOUND");
							}
						else
							programmerCode = -1;
						}
					}
				else
					{
					// for other exceptions, this method throws them up
					throw ex;
					}
				if (flag.abort)
					throw new Exception("aborted");
				}
			}
		return b;
		}
	
	private void issueCellnode(CyberAgentClient webService) throws Exception, ServiceException
		{
		// Prompts for a cellnode issue number until the server accepts one. Only
		// UNKNOWN_ISSUE_NUMBER leads to another prompt; any other server error is thrown to the
		// caller.
		while (true)
			{
			try
				{
				String numberStr = uiHandler.getUserInput(UIHandler.CN_ISSUE_NUMBER, true);
				webService.issueCellNode(Integer.parseInt(numberStr));
				break;
				}
			catch (ServiceException ex)
				{
				if (ex.errorCode == ErrorCode.UNKNOWN_ISSUE_NUMBER)
					{
					// try again
					if (flag.abort)
						throw new Exception("aborted");
					}
				else
					// other errors get thrown up
					throw ex;
				}
			}
		}
	
	/**
	 * Picks the issue number by key type: a non-lite grandmaster is refused with
	 * InputCanceledException, a non-lite ordinary key asks the user, a lite grandmaster sends -1,
	 * and any other key sends 0.
	 */
	private void issueKey(CyberAgentClient webService, byte[] Status, String keySerial, boolean isProgrammer) throws Exception, ServiceException, InputCanceledException
		{
		boolean isInvalid = false;
		while (true)
			{
			try
				{
				String numberStr = "0";
				if (KS.isGrandMaster() && !serverProps.isLite())
					throw new InputCanceledException("No Grandmaster issue");
				else if (!isProgrammer && !serverProps.isLite())
					numberStr = uiHandler.getUserInput(UIHandler.KEY_ISSUE_NUMBER, isInvalid);
				if (KS.isGrandMaster() && serverProps.isLite())
					numberStr = "-1";
				// The server's reply decides whether this key is handled as a mission; for
				// example, issue number 7 gives missionID "M7".
				isMission = webService.issueKey(Integer.parseInt(numberStr), Status, keySerial, null);
				if (isMission)
					missionID = "M" + numberStr;
				break;
				}
			catch (ServiceException ex)
				{
				if (ex.errorCode == ErrorCode.UNKNOWN_ISSUE_NUMBER)
					{
					// try again
					isInvalid = true;
					if (flag.abort)
						throw new Exception("aborted");
					}
				else
					// other errors get thrown up
					throw ex;
				}
			}
		}
	
	/**
	 * Tries to initialize the key, registering the cellnode first if the server reports it
	 * missing.
	 */
	private void initializeKey(CyberAgentClient webService, String currentKey, byte[] status) throws Exception, ServiceException
		{
		while (true)
			{
			try
				{
				webService.initializeKey(currentKey, status, null);
				break;
				}
			catch (ServiceException ex)
				{
				if (ex.errorCode == ErrorCode.CELLNODE_DOESNT_EXIST)
					{
					issueCellnode(webService);
					if (flag.abort)
						throw new Exception("aborted");
					}
				else
					// other errors get thrown up
					throw ex;
				}
			}
		}
	
	/**
	 * Requests the grandmaster command for this key serial, registering the cellnode and retrying
	 * if the server reports it missing.
	 */
	private byte[] getGMInfoCommand(CyberAgentClient webService, byte[] status, String currentKey) throws Exception, ServiceException
		{
		byte[] b = null;
		while (true)
			{
			try
				{
				b = webService.getGMBytesRequestCommand(currentKey);
				break;
				}
			catch (ServiceException ex)
				{
				if (ex.errorCode == ErrorCode.CELLNODE_DOESNT_EXIST)
					{
					issueCellnode(webService);
					if (flag.abort)
						throw new Exception("aborted");
					}
				else
					// other errors get thrown up
					throw ex;
				}
			}
		
		return b;
		}
	
	/** Process user response.  Does not handle input canceled case (only happens during config). */
	private void processPIN(byte[] requiredPIN) throws Exception
		{
		boolean isInvalid = false;
		// Asks again, with the invalid flag set, until the PIN entered matches the required bytes
		// or the abort flag is set.
		do
			{
			String pinStr = uiHandler.getUserInput(UIHandler.PIN_NUMBER, isInvalid);
			byte[] pin = Util.stringPinToBytes(pinStr);
			if (Arrays.equals(pin, requiredPIN))
				return;
			isInvalid = true;
			} while (!flag.abort);
		
		if (flag.abort)
			throw new Exception("aborted");
		}
	

	/**
	 * Ends the run loop and also aborts the key now being handled.
	 */
	public void stopWorking()
		{
		stop = true;
		flag.abort = true;
		}
	
	/**
	 * Aborts only the current key; run goes on with its next pass, which clears the flag again.
	 */
	public void signalReset()
		{
		flag.abort = true;
		}
			
	
	/** Transfers the clock correction to the key until the server has no more corrections. */
	public void syncKeyClock() throws Exception
		{
		byte[] correctionFile = getKeyClockCorrection();
		while (correctionFile != null)
			{
			keySession.connectToKeyServer();
			// Each correction returns the key's new status, which replaces KS, so the next server
			// request sends the corrected clock data.
			KS = keyComm.sendClockCorrection(keySession, correctionFile);
			correctionFile = getKeyClockCorrection();
			}
		}
	}
