/*
 * Public fields for a server's product level, versions and path; isLite checks productLevel
 * against LITE, which is 3.
 */
package garderix;

public class ServerProperties {
	public final static int ENTERPRISE = 1;
	public final static int PROFESSIONAL = 2;
	public final static int LITE = 3;

 
	public int productLevel;
	public int gardeRixVer;
	public int gardeRix_min_Ver;
	public String gardeRixPath;
	public boolean isLite() {
		return (productLevel == LITE);
	}
}
