/*
 * Static tests on a raw status file. A first byte of 106 marks a grand master, which is never
 * counted as a programmer. Otherwise bit 3 of byte 64 or the top bit of byte 1 marks a programmer,
 * so the array needs at least 65 bytes. The serial comes from bytes 3 to 6.
 */
package garderix;

public class KeyOperations {
  public static boolean isFromProgrammer(final byte [] statusFile) {
    if(statusFile[0] == 106) {
      return false;
    }
    return (((statusFile[64] & 8) > 0) || ((statusFile[1] & 128) > 0));
  }
  
  public static boolean isFromGrandMaster(final byte [] statusFile) {
    if(statusFile[0] == 106) {
      return true;
    }
    else {
      return false;
    }
  }
  
  public static String getKeySerial(final byte [] statusFile) {
	  byte [] b = new byte[4];
	  b[0] = statusFile[3];
	  b[1] = statusFile[4];
	  b[2] = statusFile[5];
	  b[3] = statusFile[6];
	  return Util.makeKeyID(b);
  }
}
