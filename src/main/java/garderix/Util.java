/*
 * Static helpers that convert between bytes, hex text and integers, format key identifiers, hash
 * PINs and count seconds from a fixed epoch. Multi-byte conversions go through ByteBuffer with an
 * explicit byte order. The four-byte readers widen their input into eight-byte little-endian
 * buffers so that LEBytesToLong does the final read. The time methods subtract beginTimeSecs from
 * Unix seconds and cap the result at DORMEREX_MAX_DATE_UTC.
 */
package garderix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Util {

    public final static int beginTimeSecs = 820454400;     // Dormerex epoch, in Unix seconds
	final static int DORMEREX_MAX_DATE_UTC = 2147385600;      // Largest Dormerex time value

	/**
	 * Each byte is masked to 0-255 and padded to two digits, so {0x0A, 0xFF} gives "0AFF"; an
	 * empty array gives an empty string.
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2 + 64);
		for (int k = 0; k < bytes.length; k++) {
			if ((bytes[k] & 0xFF) <= 0x0F) {
				/* If it is less than 0x10, the hex string will end up being only 1 character, so put in a zero
				 to make it 2 characters
				 */
				sb.append('0');
			}
			sb.append(Integer.toHexString(bytes[k]&0xFF));
		}
		return sb.toString().toUpperCase(Locale.US);
	}

	/**
	 * Debug dump to standard output: 32 bytes per line, each byte as two uppercase hex digits
	 * followed by a space.
	 */
	public static void printHexBytes ( byte b[] ) {
		int     k;
		int     l  =  b.length;

		if (l == 0) {
			System.out.println("no bytes to print!");
			return;
		}

		for (k=0; k<l; k++) {
			if (k % 32 == 0 && k != 0)
				System.out.print("\n");

			printHexByte(b[k] );
			System.out.print(" ");
		}
		System.out.print("\n");
	}

	private static void printHexByte ( byte b ) {
		String s  =  Integer.toHexString ( b & 0xFF ).toUpperCase();
		if ( s.length() == 1 ) s  =  "0" + s;
		System.out.print(s);
	}

    /**
     * Keeps only the low 32 bits of the long: 0x1000000FF gives "K000000FF".
     */
    public static String makeKeyIDFromLong(long keyIDLong) {
        return makeKeyID(longToFourBEBytes(keyIDLong));
    }

    /**
     * Appends the first four bytes of kid to productID as eight uppercase hex digits; kid needs at
     * least four bytes, and any extra bytes are ignored.
     */
    public static String makeStringID(String productID, byte [] kid) {
        String ID = productID;
        String    s  =  Integer.toHexString(kid[0]&0xFF).toUpperCase() ;
        if ( s.length() == 1 ) s  =  "0" + s;
        String  ss  =  Integer.toHexString(kid[1]&0xFF).toUpperCase() ;
        if ( ss.length() == 1 ) ss  =  "0" + ss;
        String  sss  =  Integer.toHexString(kid[2]&0xFF).toUpperCase() ;
        if ( sss.length() == 1 ) sss  =  "0" + sss;
        String  ssss  =  Integer.toHexString(kid[3]&0xFF).toUpperCase() ;
        if ( ssss.length() == 1 ) ssss  =  "0" + ssss;

        ID += s + ss + sss + ssss;
        return ID;
    }

    /**
     * Same layout as makeStringID with the prefix fixed to "K": {0x12, 0x03, 0xAB, 0x00} gives
     * "K1203AB00".
     */
    public static String makeKeyID(byte [] kid) {
        String ID = "K" ;
        String    s  =  Integer.toHexString(kid[0]&0xFF).toUpperCase() ;
        if ( s.length() == 1 ) s  =  "0" + s;
        String  ss  =  Integer.toHexString(kid[1]&0xFF).toUpperCase() ;
        if ( ss.length() == 1 ) ss  =  "0" + ss;
        String  sss  =  Integer.toHexString(kid[2]&0xFF).toUpperCase() ;
        if ( sss.length() == 1 ) sss  =  "0" + sss;
        String  ssss  =  Integer.toHexString(kid[3]&0xFF).toUpperCase() ;
        if ( ssss.length() == 1 ) ssss  =  "0" + ssss;

        ID += s + ss + sss + ssss;
        return ID;
    }

   
    /**
     * Writes the long big-endian into eight bytes and copies indices 4 to 7, which hold the low 32
     * bits; higher bits are discarded.
     */
    public static byte[] longToFourBEBytes(long i) {
        byte [] byteArray = { 0, 0, 0, 0 };
        ByteBuffer bbuf = ByteBuffer.allocate(8);
 		bbuf.order(ByteOrder.BIG_ENDIAN);
 		bbuf.putLong(i);

        int j=0;
        for (int k=4; k<8; k++) {
            byteArray[j++] = bbuf.get(k);
        }
 		return byteArray;
	}

    /**
     * Reverses the first four bytes into little-endian order above four zero high bytes, so the
     * result is unsigned, from 0 to 4294967295: {0x00, 0x00, 0x01, 0x02} gives 258.
     */
    public static long fourBEBytesToLong(byte [] b) {
        byte [] bb = new byte[8];
        bb[0] = b[3];
        bb[1] = b[2];
        bb[2] = b[1];
        bb[3] = b[0];
        bb[4] = 0;
        bb[5] = 0;
        bb[6] = 0;
        bb[7] = 0;
        return LEBytesToLong(bb);
    }

    /**
     * Any length other than eight returns 0 instead of throwing, which callers cannot tell apart
     * from a real zero.
     */
    public static long LEBytesToLong(byte [] b) {
        if( b.length != 8 ) return 0;
        ByteBuffer bbuf = ByteBuffer.wrap(b);
        bbuf.order(ByteOrder.LITTLE_ENDIAN);
        return bbuf.getLong();
    }

    public static byte[] getKey() {
        return GardeRix.cellNodeID.getBytes();
    }

    /**
     * Little-endian counterpart of fourBEBytesToLong: {0x02, 0x01, 0x00, 0x00} gives 258.
     */
    public static long fourLEBytesToLong(byte [] b) {
        byte [] bb = new byte[8];
        bb[0] = b[0];
        bb[1] = b[1];
        bb[2] = b[2];
        bb[3] = b[3];
        bb[4] = 0;
        bb[5] = 0;
        bb[6] = 0;
        bb[7] = 0;
        return LEBytesToLong(bb);
    }

	/**
	 * Seconds since beginTimeSecs, clamped above at DORMEREX_MAX_DATE_UTC. There is no lower clamp.
	 */
	public static int getDormerexTime() {
        // The millisecond instant does not depend on the default time zone, and the division
        // truncates partial seconds.
        GregorianCalendar now = new GregorianCalendar();
        long tempSecs = now.getTimeInMillis() / 1000;
        long dormerexSecs = tempSecs - beginTimeSecs;
        if(dormerexSecs > DORMEREX_MAX_DATE_UTC ) return DORMEREX_MAX_DATE_UTC;
        return (int)dormerexSecs;
	}

	/**
	 * Sets the passed calendar's zone to GMT, which changes the caller's object, then converts the
	 * same way as getDormerexTime with the same upper cap.
	 */
	public static int secondsUTCFromUTCGC(GregorianCalendar G) {
		G.setTimeZone(TimeZone.getTimeZone("GMT"));
		long tempSecs = G.getTimeInMillis() / 1000;
		long dormerexSecs = tempSecs - beginTimeSecs;
		if(dormerexSecs > DORMEREX_MAX_DATE_UTC ) return DORMEREX_MAX_DATE_UTC;
		return (int)dormerexSecs;
	}

    /**
     * Values 1 to 48 map to negative multiples of 15, and values from 49 up count back from 96: 20
     * gives -300, 49 gives 705, 60 gives 540 and 0 gives 0.
     */
    public static int decodeOffset(int encodedOffset) {
        int calcOff = 0;
        if(encodedOffset == 0 ) {
            return 0;
        } else if(encodedOffset < 49) { // Western hemisphere
            calcOff = (short)-(encodedOffset * 15);
        } else { // Eastern hemisphere
            calcOff = (short)((96 - encodedOffset) * 15);
        }
        return calcOff;
    }

    /**
     * Hashes the backing array of the ASCII-encoded buffer with SHA-1, giving a 20-byte digest, or
     * null if the runtime has no SHA-1.
     */
    public static byte [] stringPinToBytes(String pin) {
        ByteBuffer asciiBytes = Charset.forName("ASCII").encode(pin);
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return sha1.digest(asciiBytes.array());

        } catch (NoSuchAlgorithmException ex) { return null; }
    }

    public static short ByteToShort(byte b) {
        return getUnsignedByte(b);
    }

    /**
     * Unlike twoBEBytesToInt, this keeps the sign: {0xFF, 0xFF} gives -1. Lengths other than two
     * return 0.
     */
    public static short BEBytesToShort(byte [] b) {
        if( b.length != 2 ) return 0;
        ByteBuffer bbuf = ByteBuffer.wrap(b);
        bbuf.order(ByteOrder.BIG_ENDIAN);
        return bbuf.getShort();
    }

    /**
     * Zero-filled high bytes make the pair read as unsigned: {0xFF, 0xFF} gives 65535.
     */
    public static int twoBEBytesToInt(byte [] b) {  // bytes can be signed
        byte [] bb = new byte[4];
        bb[0] = 0;
        bb[1] = 0;
        bb[2] = b[0];
        bb[3] = b[1];
        return BEBytesToInt(bb);
    }

    /**
     * Lengths other than four return 0.
     */
    public static int BEBytesToInt(byte [] b) {
        if( b.length != 4 ) return 0;
        ByteBuffer bbuf = ByteBuffer.wrap(b);
        bbuf.order(ByteOrder.BIG_ENDIAN);
        return bbuf.getInt();
    }

    /**
     * The mask keeps results in 0 to 255: byte -1 gives 255. ByteToShort delegates here.
     */
    public static short getUnsignedByte (byte _b) {
        return (short)(_b & 0xFF);
    }

    public static int getUnsignedShort (short _s) {
        return _s & 0xFFFF;
    }

    /**
     * Maps a hex digit character to its value 0 to 15 through a chain of tests; a value already
     * converted to 0-15 matches none of the later character tests, so it is not changed again.
     */
    private static int mkBin(char ch) {
        if(ch == '0' ) ch = 0x00;
        if(ch == '1' ) ch = 0x01;
        if(ch == '2' ) ch = 0x02;
        if(ch == '3' ) ch = 0x03;
        if(ch == '4' ) ch = 0x04;
        if(ch == '5' ) ch = 0x05;
        if(ch == '6' ) ch = 0x06;
        if(ch == '7' ) ch = 0x07;
        if(ch == '8' ) ch = 0x08;
        if(ch == '9' ) ch = 0x09;
        if(ch == 'A' || ch == 'a') ch = 0x0A;
        if(ch == 'B' || ch == 'b' ) ch = 0x0B;
        if(ch == 'C' || ch == 'c' ) ch = 0x0C;
        if(ch == 'D' || ch == 'd' ) ch = 0x0D;
        if(ch == 'E' || ch == 'e' ) ch = 0x0E;
        if(ch == 'F' || ch == 'f' ) ch = 0x0F;
        return ch;
    }

    /**
     * Output is twice the input length and holds uppercase ASCII digit codes: {0x5A} gives the
     * bytes of "5A".
     */
    public static byte [] binaryToHexAscii(byte [] b) {
        int i = 0;
        int count = b.length;
        String s = null;
        byte [] retVal = new byte[count * 2];
        for(int k = 0; k < count; k++) {
            s = Integer.toHexString(b[k]&0xFF).toUpperCase();
            if (s.length() == 1) s = "0" + s;
            retVal[i++] = (byte) s.charAt(0);
            retVal[i++] = (byte) s.charAt(1);
         }
         return retVal;
    }

    /**
     * Reads characters in pairs, high nibble first, so the input length must be even: "5a" gives
     * {0x5A}.
     */
    public static byte [] hexAsciiToBinary(byte [] b) {
        int i = 0;
        int count = b.length;
        byte [] retVal = new byte[count/2];
        char first, second;
        for(int k = 0; k < count; k+=2) {
            first = (char)b[k];
            second = (char)b[k+1];
            retVal[i++] =  (byte)((mkBin(first) << 4) + mkBin(second));
        }
        return retVal;
   }
}
