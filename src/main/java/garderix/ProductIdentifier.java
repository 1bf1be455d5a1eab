package garderix;

public class ProductIdentifier {
	// Implemented in native code
	public native String getProductID();
	
	public String getProductIdentifier() {
		return getProductID();
	}
}
