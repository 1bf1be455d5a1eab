/*
 * Sends POST requests to a remote cellnode web service, rooted at the configured server URL, and
 * returns the parsed replies to callers. The constructor reads cellNodeID, account and proxy
 * settings from GardeRix statics once and sets up one shared HttpClient that every call reuses.
 * Each public method follows the same steps: build a multipart or form body that starts with the
 * common cellNodeID/catalog fields, execute it, and on any status other than 200 pass it to
 * throwError. The connection is then released in a finally block. getKeyConfig also copies config
 * identifiers into WorkerThread statics as a side effect.
 */
package garderix;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.StringReader;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class CyberAgentClient {

    private UIHandler uiHandler;
    /**
     * Copied from GardeRix.cellNodeID at construction, so later changes to the static are not seen
     * by this instance.
     */
    private String cellNodeID;
    /**
     * Taken from GardeRix.account; when null, the catalog field is left out of every request body
     * instead of being sent empty.
     */
    private String catalog;
    private String serverAddress;
    /**
     * The single client shared by all request methods, so proxy, credential and timeout settings
     * made on it apply to every later call.
     */
    private HttpClient client;
    private boolean isSSL;

    /**
     * Setup failures for the security provider are reported to the UI and do not abort
     * construction. The proxy setup depends on GardeRix static settings being filled in before
     * this runs.
     */
    public CyberAgentClient(UIHandler uiHandler) {
        this.uiHandler = uiHandler;
        cellNodeID = GardeRix.cellNodeID;
        catalog = GardeRix.account;

        try {
            String secProviderName = ("com.sun.crypto.provider.SunJCE");
            // The provider is loaded by name through reflection, so a missing class or a failed
            // instantiation ends up in the catch below and is only reported to the UI.
            Provider secProvider = (Provider) Class.forName(secProviderName).newInstance();
            Security.addProvider(secProvider);
        } catch (Exception e) {
            uiHandler.postError("error in security protocol: " + e);
        }

        // Must run before any request is built, because every method prefixes its endpoint name
        // with this base address.
        serverAddress = getServerAddress();
        client = new HttpClient();

        // A proxy is used only when GardeRix.proxyHost is non-null and proxyPort is non-zero;
        // otherwise the client connects directly.
        if (isProxyRequired()) {
            HostConfiguration HConf = client.getHostConfiguration();
            HConf.setProxy(GardeRix.proxyHost, GardeRix.proxyPort);

            if (isAuthenticationRequired()) {
                // The same username/password pair is registered twice, once as host credentials
                // and once as proxy credentials. Both are scoped to the proxy host and port in any
                // realm.
                Credentials defaultcreds = new
                        UsernamePasswordCredentials(GardeRix.proxyUserName, GardeRix.proxyPassword);
                client.getState().setCredentials(new
                        AuthScope(GardeRix.proxyHost, GardeRix.proxyPort, AuthScope.ANY_REALM), defaultcreds);
                client.getState().setProxyCredentials(new
                        AuthScope(GardeRix.proxyHost, GardeRix.proxyPort, AuthScope.ANY_REALM), defaultcreds);
                // Preemptive mode sends the credentials with the first request instead of waiting
                // for an authentication challenge.
                client.getParams().setAuthenticationPreemptive(true);
            }
        }
    }

    /**
     * Only some requests carry this fixed User-Agent value: issueCellNode, getEventRequest,
     * getKeyClockCorrection, getServerProperties and getKeyConfig.
     */
    private void setUserAgentHeader(PostMethod method) {
        method.addRequestHeader(new Header("User-Agent", "cntype=0"));
    }

    /**
     * Returns a new mutable list on each call, so callers can append their own parts without
     * affecting other requests.
     */
    private List<Part> getCommonReqParts() {
        ArrayList<Part> parts = new ArrayList<Part>();
        parts.add(new StringPart("cellNodeID", cellNodeID));
        if (catalog != null) {
            parts.add(new StringPart("catalog", catalog));
        }
        return parts;
    }

    /**
     * Form-encoded counterpart of getCommonReqParts, used by endpoints that send only text fields.
     */
    private List<NameValuePair> getCommonReqParams() {
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new NameValuePair("cellNodeID", cellNodeID));
        if (catalog != null) {
            pairs.add(new NameValuePair("catalog", catalog));
        }
        return pairs;
    }

    /**
     * Returns true only when the response body is exactly "1". A 299 status makes throwError
     * return normally, and this method then returns false.
     */
    public boolean issueKey(int issueNumber, byte[] status, String keySerial, byte[] GMInfo)
            throws Exception, ServiceException {
        String rc = null;

        PostMethod method = new PostMethod(serverAddress + "issueKey.do");
        if (isAuthenticationRequired()) {
            method.setDoAuthentication(true);
        }

        List<Part> parts = getCommonReqParts();
        // -1 means no issue number, so the field is left out entirely rather than sent as "-1".
        if (issueNumber != -1) {
            parts.add(new StringPart("issueNumber", Integer.toString(issueNumber)));
        }

        parts.add(new StringPart("keySerial", keySerial));

        // Binary payloads are sent as file parts built from in-memory byte arrays, using the field
        // name as the file name.
        parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", status)));
        if (GMInfo != null) {
            parts.add(new FilePart("GMInfo", new ByteArrayPartSource("GMInfo", GMInfo)));
        }

        method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

        try {
            client.executeMethod(method);

            if (method.getStatusCode() != 200) {
                throwError(method);
                return (false);
            }
            rc = method.getResponseBodyAsString();
        } finally {
            method.releaseConnection();
        }
        // Any body other than "1" (for example "0" or an empty string) gives false.
        return (rc.equals("1"));
    }

    /**
     * Form-encoded request with type fixed to "0". The method has no result, so a 299 status
     * finishes silently and every other non-200 status throws.
     */
    public void issueCellNode(int issueNumber) throws Exception, ServiceException {
        PostMethod method = new PostMethod(serverAddress + "issue.do");

        if (isAuthenticationRequired()) {
            method.setDoAuthentication(true);
        }

        setUserAgentHeader(method);

        List<NameValuePair> params = getCommonReqParams();
        params.add(new NameValuePair("issueNumber", Integer.toString(issueNumber)));
        params.add(new NameValuePair("type", "0"));

        method.setRequestBody(params.toArray(new NameValuePair[0]));

        try {
            client.executeMethod(method);

            if (method.getStatusCode() != 200) {
                throwError(method);
            }
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Returns the raw response body. It returns null only when the status is 299, because every
     * other non-200 status throws.
     */
    public byte[] initializeKey(String keySerial, byte[] status, byte[] GMInfo)
            throws Exception, ServiceException {
        PostMethod method = new PostMethod(serverAddress + "initializeKey.do");
        if (isAuthenticationRequired()) {
            method.setDoAuthentication(true);
        }

        List<Part> parts = getCommonReqParts();
        parts.add(new StringPart("keySerial", keySerial));
        parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", status)));
        if (GMInfo != null) {
            parts.add(new FilePart("GMInfo", new ByteArrayPartSource("GMInfo", GMInfo)));
        }

        method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));


        try {
            client.executeMethod(method);

            if (method.getStatusCode() != 200) {
                throwError(method);
                return (null);
            }

            return (method.getResponseBody());
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Sends the key serial and status blob and returns the server's raw reply, or null on a 299
     * status.
     */
    public byte[] getEventRequest(String keySerial, byte[] status)
            throws Exception, ServiceException {

        PostMethod method = new PostMethod(serverAddress + "getEventRequest.do");
        if (isAuthenticationRequired()) {
            method.setDoAuthentication(true);
        }

        setUserAgentHeader(method);

        List<Part> parts = getCommonReqParts();
        parts.add(new StringPart("keySerial", keySerial));
        parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", status)));

        method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));
        try {
            client.executeMethod(method);

            if (method.getStatusCode() != 200) {
                throwError(method);
                return (null);
            }

            return (method.getResponseBody());
        } finally {
            method.releaseConnection();
        }
    }

    public byte[] getStealthFirmware(String keySerial)
            throws Exception, ServiceException {

        // Create a method instance.
        PostMethod method = new PostMethod(serverAddress + "getStealthFirmware.do");
        if (isAuthenticationRequired()) {
            method.setDoAuthentication(true);
        }

        List<NameValuePair> params = getCommonReqParams();
        params.add(new NameValuePair("keySerial", keySerial));

        method.setRequestBody(params.toArray(new NameValuePair[0]));
        // The UI operation and status messages are posted before the request is sent, so they show
        // while the download is in progress.
        uiHandler.postOperation(AppRenderer.instance.render("message.recharge.update"));
        uiHandler.postStatus(AppRenderer.instance.render("message.recharge.getfirmware"));

        try {
            client.executeMethod(method);

            if (method.getStatusCode() != 200) {
                // Writes the failing status code to standard output before the status is mapped to
                // an exception.
                System.out.println("error-> " + method.getStatusCode());
                throwError(method);
                return (null);
            }

            return (method.getResponseBody());
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Returns null either on a 299 status or when the server replies with an empty body, so
     * callers cannot tell those two cases apart.
     */
    public byte[] getKeyClockCorrection(String keySerial, int expTime, byte[] status)
            throws Exception, ServiceException {

        PostMethod method = new PostMethod(serverAddress + "getKeyClockCorrection.do");
        if (isAuthenticationRequired()) {
            method.setDoAuthentication(true);
        }

        setUserAgentHeader(method);

        List<Part> parts = getCommonReqParts();

        parts.add(new StringPart("keySerial", keySerial));
        parts.add(new StringPart("expectedTime", Integer.toString(expTime)));
        // requestTime is read when the body is built, not when the response arrives, so it
        // reflects the moment the request was prepared.
        parts.add(new StringPart("requestTime", Integer.toString(Util.getDormerexTime())));
        parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", status)));

        method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

        try {
            client.executeMethod(method);

            if (method.getStatusCode() != 200) {
                throwError(method);
                return (null);
            }

            byte[] bytes = method.getResponseBody();
            // Example: a zero-length body gives null, while a 12-byte body is returned unchanged.
            return (bytes.length > 0) ? bytes : null;
        } finally {
            method.releaseConnection();
        }
    }
    
    /**
     * Fetches a command blob for the key serial and posts a status message to the UI before
     * sending.
     */
    public byte[] getGMBytesRequestCommand(String keySerial)
            throws Exception, ServiceException {

        PostMethod method = new PostMethod(serverAddress + "getGMBytesRequest.do");
        if (isAuthenticationRequired()) {
            method.setDoAuthentication(true);
        }
        
        List<NameValuePair> params = getCommonReqParams();
        params.add(new NameValuePair("keySerial", keySerial));

        method.setRequestBody(params.toArray(new NameValuePair[0]));
        uiHandler.postStatus(AppRenderer.instance.render("message.master.config"));

        try {
            client.executeMethod(method);

            if (method.getStatusCode() != 200) {
                throwError(method);
                return (null);
            }

            return method.getResponseBody();
        } finally {
            method.releaseConnection();
        }

    }
        
    /**
     * Same steps as getGMBytesRequestCommand, but calls the lock-list endpoint and posts a
     * different status message.
     */
    public byte[] getLockListRequestCommand(String keySerial)
            throws Exception, ServiceException {

        PostMethod method = new PostMethod(serverAddress + "getLockListBytesRequest.do");
        if (isAuthenticationRequired()) {
            method.setDoAuthentication(true);
        }
        
        List<NameValuePair> params = getCommonReqParams();
        params.add(new NameValuePair("keySerial", keySerial));

        method.setRequestBody(params.toArray(new NameValuePair[0]));
        uiHandler.postStatus(AppRenderer.instance.render("message.key.locklist"));

        try {
            client.executeMethod(method);

            if (method.getStatusCode() != 200) {
                throwError(method);
                return (null);
            }

            return method.getResponseBody();
        } finally {
            method.releaseConnection();
        }

    }

    /**
     * Parses the response body as a java.util.Properties stream and maps selected keys into a
     * ServerProperties object.
     */
    public ServerProperties getServerProperties()
            throws Exception, ServiceException {
        PostMethod method = new PostMethod(serverAddress + "getServerProperties.do");
        if (isAuthenticationRequired()) {
            method.setDoAuthentication(true);
        }
        setUserAgentHeader(method);

        List<NameValuePair> params = getCommonReqParams();
        method.setRequestBody(params.toArray(new NameValuePair[0]));

        try {
        	// The timeout is set on the connection manager shared by the client. The 5000 ms limit
        	// therefore stays in force for every later request made through this instance.
        	client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            client.executeMethod(method);

            if (method.getStatusCode() != 200) {
                throwError(method);
                return (null);
            }

            Properties props = new Properties();
            props.load(new BufferedInputStream(method.getResponseBodyAsStream(), 1024));

            ServerProperties sp = new ServerProperties();
            
            String tmp = props.getProperty("productLevel");
            // Falls back to the propertylevel key when productLevel is missing. If both keys are
            // absent, parseInt receives null and throws NumberFormatException.
            if (tmp == null)
            {
                tmp = props.getProperty("propertylevel");
            }
            sp.productLevel = Integer.parseInt(tmp);

            tmp = props.getProperty("gardeRixVer");
            // A missing version key gives 0, but a present value that is not numeric throws
            // NumberFormatException.
            sp.gardeRixVer = (tmp != null) ? Integer.parseInt(tmp) : 0;

            tmp = props.getProperty("gardeRix_min_Ver");
            sp.gardeRix_min_Ver = (tmp != null) ? Integer.parseInt(tmp) : 0;

            // Stays null when the server does not supply gardeRixPath.
            sp.gardeRixPath = props.getProperty("gardeRixPath");
            return sp;
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * extraInfo must be non-null. It is used to split the response into extra config data and the
     * message bytes that are returned.
     */
    public byte[] getKeyConfig(byte[] eventData, byte[] lockListData, String keySerial, int expTime, int progCode, ConfigInfo extraInfo)
            throws Exception, ServiceException {
        PostMethod method = new PostMethod(serverAddress + "getKeyConfig.do");
        if (isAuthenticationRequired()) {
            method.setDoAuthentication(true);
        }

        setUserAgentHeader(method);

        List<Part> parts = getCommonReqParts();

        parts.add(new StringPart("expectedTime", Integer.toString(expTime)));
        parts.add(new StringPart("requestTime", Integer.toString(Util.getDormerexTime())));
        parts.add(new StringPart("keySerial", keySerial));
        // The extra flag is always sent as "1"; the response is then split by extraInfo further
        // down.
        parts.add(new StringPart("extra", "1")); 

        // Only positive codes are sent. For example, 0 or -1 leave the programmerCode field out.
        if (progCode > 0) {
            parts.add(new StringPart("programmerCode", Integer.toString(progCode)));
        }

        parts.add(new FilePart("eventData", new ByteArrayPartSource("eventData", eventData)));
        // A null lockListData leaves the part out, while eventData is always included.
        if (lockListData != null) {
            parts.add(new FilePart("lockListData", new ByteArrayPartSource("lockListData", lockListData)));
        }

        method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));
        uiHandler.postStatus(AppRenderer.instance.render("message.key.config"));
        
        try {
            client.executeMethod(method);

            if (method.getStatusCode() != 200) {
                throwError(method);
                return (null);
            }

            byte[] incoming = method.getResponseBody();

            // Must run before configID and getConfigIDBytes are read below, because those values
            // come from this call on the same incoming bytes.
            extraInfo.extractExtraInfo(incoming);

            // Stores the server's config identifiers in WorkerThread statics, where any code
            // reading those fields will see them.
            WorkerThread.configTSFromServer = extraInfo.configID();
            WorkerThread.configBytesFromServer = extraInfo.getConfigIDBytes();

            // Only the message part of the response is returned to the caller; the extra data
            // stays in extraInfo.
            byte[] trimmedMessage = extraInfo.extractMessage(incoming);

            return (trimmedMessage);

        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Uploads event data and an optional lock list, and returns the raw reply, or null on a 299
     * status. This request carries no User-Agent header.
     */
    public byte[] saveKeyEvents(byte[] eventData, byte[] lockListData, String keySerial)
            throws Exception, ServiceException {

        PostMethod method = new PostMethod(serverAddress + "saveKeyEvents.do");
        if (isAuthenticationRequired()) {
            method.setDoAuthentication(true);
        }

        List<Part> parts = getCommonReqParts();
        parts.add(new StringPart("keySerial", keySerial));
        parts.add(new FilePart("eventData", new ByteArrayPartSource("eventData", eventData)));
        if (lockListData != null) {
            parts.add(new FilePart("lockListData", new ByteArrayPartSource("lockListData", lockListData)));
        }

        method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

        try {
            client.executeMethod(method);

            if (method.getStatusCode() != 200) {
                throwError(method);
                return (null);
            }

            return (method.getResponseBody());
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Callers call this only for non-200 statuses. It returns normally for 299 and throws for
     * every other status.
     */
    private void throwError(HttpMethod method) throws Exception, ServiceException {
        // A 555 body is read as lines. The first line must be "ERROR" and the second an integer
        // that is matched against ErrorCode ordinals. Example: "ERROR\n2" throws ServiceException
        // with the third constant.
        if (method.getStatusCode() == 555) {
            String txt = method.getResponseBodyAsString();
            BufferedReader reader = new BufferedReader(new StringReader(txt));

            String line = reader.readLine();
            if (line != null) {
                if (line.equals("ERROR")) {
                    line = reader.readLine();
                    if (line != null) {
                        try {
                            int code = Integer.parseInt(line);
                            for (ServiceException.ErrorCode ec : EnumSet.allOf(ServiceException.ErrorCode.class)) {
                                if (ec.ordinal() == code) {
                                    throw new ServiceException(ec);
                                }
                            }
                            // Reached when the number parses but no ErrorCode has that ordinal,
                            // for example 99 when fewer constants exist.
                            throw new Exception("Unrecognized web service exception: #" + code);
                        } catch (NumberFormatException ex) {
                        }
                    }
                }
            }
            //fall through
            throw new Exception("Unrecognized web service exception response: " + txt);
        }

        // Every other status, for example 404 or 500, throws a plain Exception carrying the HTTP
        // status line.
        if (method.getStatusCode() != 299) {
            throw new Exception(method.getStatusLine().toString());
        }
    }

    /**
     * A port of 0 counts as no proxy even when a host is set.
     */
    private boolean isProxyRequired() {
        if (GardeRix.proxyHost != null && GardeRix.proxyPort != 0) {
            return (true);
        }
        return (false);
    }

    /**
     * Both the username and the password must be non-null; a username without a password disables
     * authentication.
     */
    private boolean isAuthenticationRequired() {
        if (GardeRix.proxyUserName != null && GardeRix.proxyPassword != null) {
            return (true);
        }
        return (false);
    }

    /**
     * Also sets isSSL as a side effect, true only when the protocol is exactly "https".
     */
    private String getServerAddress() {
        String protocol = GardeRix.serverURL.getProtocol();
        if (protocol.equals("https")) {
            isSSL = true;
        } else {
            isSSL = false;
        }

        String url = GardeRix.serverURL.toString();
        if (!url.endsWith("/")) {
            return (url + "/services/cellnode/");
        }
        return (url + "services/cellnode/");
    }
}
