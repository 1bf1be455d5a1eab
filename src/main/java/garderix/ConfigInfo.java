/*
 * Parses a byte message whose start holds four 4-byte fields, each decoded by
 * Util.fourBEBytesToLong (size, fileExpTime, configID, numLocks), then two flag bytes at offsets
 * 16 and 17. At offset size, a 0xff byte marks a 20-byte PIN that follows. extractExtraInfo must
 * run first, because extractMessage strips the prefix using the size and pinFlag it sets and
 * returns the rest. Getters expose the parsed values, and printInfo dumps them through Util.
 */
package garderix;

public class ConfigInfo
{

    private byte[] sizeBytes;
    private int    size;

    private byte[] fileExpBytes;
    private int    fileExpTime;

    private byte[] configIDBytes;
    private int    configID;

    private byte[] numLockBytes;
    private int    numLocks;

    private byte Recurring;
    private byte Disabled;

    private byte[] PINBytes;

    /**
     * Stays false until extractExtraInfo finds the 0xff marker, which decides whether
     * extractMessage also skips the marker and PIN.
     */
    private boolean pinFlag = false;


    private byte[] incomingMessage;
    private byte[] trimmedMessage;


    ConfigInfo()
    {
        sizeBytes = new byte[4];

        fileExpBytes = new byte[4];

        configIDBytes = new byte[4];

        numLockBytes = new byte[4];

        PINBytes = new byte[20];
    }



    //extract the header fields from the start of the message
    public void extractExtraInfo(byte[] message)
    {
        // Eighteen bytes cover the fixed fields at offsets 0 to 17.
        if(message == null || message.length < 18)
        {
            throw new IllegalArgumentException("config message too short");
        }

        incomingMessage = message;


        //fill size private members
        for(int k = 0; k < 4; ++k)
        {
            sizeBytes[k] = message[k];
            // Recomputed on every pass; the value kept is the one decoded after the fourth byte is
            // copied. The int cast keeps the low 32 bits of the returned long.
            size = (int)Util.fourBEBytesToLong(sizeBytes);
        }

        //fill fileexp private members
        for(int k = 4; k < 8; ++k)
        {
            fileExpBytes[k-4] = message[k];
            fileExpTime = (int)Util.fourBEBytesToLong(fileExpBytes);
        }

        //fill configid private members
        for(int k = 8; k < 12; ++k)
        {
            configIDBytes[k-8] = message[k];
            configID = (int)Util.fourBEBytesToLong(configIDBytes);
        }

        //fill numlock private members
        for(int k = 12; k < 16; ++k)
        {
            numLockBytes[k-12] = message[k];
            numLocks = (int)Util.fourBEBytesToLong(numLockBytes);
        }

        //fill recurring/Disabled private members
        Recurring = message[16];
        Disabled = message[17];



        // size is used as an index, so it must fall past the fixed fields and inside the message.
        // With length 30, size 20 passes and size 30 throws. The fields above are already
        // overwritten when this throws.
        if(size < 18 || size >= message.length)
        {
            throw new IllegalArgumentException("config message size field out of range: " + size);
        }

        //fill PIN stuff if PIN flag(ff) is set
        if( message[size] == (byte) 0xff)
        {
            // Twenty PIN bytes must follow the marker; for size 20 the message needs at least 41
            // bytes.
            if(message.length - (size + 1) < 20)
            {
                throw new IllegalArgumentException("config message too short for PIN");
            }
            pinFlag = true;
            // A new array each time, so earlier getPINBytes results are not changed by a later
            // parse.
            PINBytes = new byte[20];
            System.arraycopy(message, size+1, PINBytes, 0, 20);
        }
        else
        {
            pinFlag = false;
            // Without a PIN, getPINBytes returns null, not the empty array built by the
            // constructor.
            PINBytes = null;
        }




    }

    /**
     * Drops the prefix recorded by extractExtraInfo: size bytes, or size + 21 when a PIN is
     * present. With size 20 and a 50-byte input, a PIN leaves 9 bytes; without one, 30 bytes
     * remain, the first being the byte at offset size.
     */
    public byte[] extractMessage(byte[] incoming)
    {
        int length = incoming.length;

        int numBytes = 0;

        if(pinFlag)
        {
            numBytes = size + 21;
        }
        else
        {
            numBytes = size;
        }

        // incoming is checked against its own length; it need not be the array parsed earlier.
        // Equal lengths give an empty array.
        if(numBytes < 0 || numBytes > length)
        {
            throw new IllegalArgumentException("config message shorter than its header");
        }

        trimmedMessage = new byte[length-numBytes];

        for(int k = 0; k < trimmedMessage.length; ++k)
        {
            trimmedMessage[k] = incoming[k+numBytes];
        }

        return trimmedMessage;
    }


    public int getNumLocks()
    {
        return numLocks;
    }

    public int getFileExpireTime()
    {
        return fileExpTime;
    }

    public int configID()
    {
        return configID;
    }

    /**
     * Returns the stored array itself, so a caller's changes alter the parsed bytes.
     */
    public byte[] getConfigIDBytes()
    {
        return configIDBytes;
    }

    public byte getDisabledFlag()
    {
        return Disabled;
    }

    public byte[] getPINBytes()
    {
        return PINBytes;
    }


    public boolean pinRequired()
    {
        return pinFlag;
    }




    /**
     * Prints incomingMessage and trimmedMessage, so it expects both extract methods to have run.
     */
    public void printInfo()
    {
        System.out.println("\nincoming message-> ");
        Util.printHexBytes(incomingMessage);

        System.out.println("\ntrimmed message-> ");
        Util.printHexBytes(trimmedMessage);

        System.out.print("fileExpireBytes-> ");
        Util.printHexBytes(fileExpBytes);
        System.out.println("fileExpireTime-> " + fileExpTime);

        System.out.print("configIDBytes-> ");
        Util.printHexBytes(configIDBytes);
        System.out.println("configID-> " + configID);

        System.out.print("numLockBytes-> ");
        Util.printHexBytes(numLockBytes);
        System.out.println("numLocks-> " + numLocks);

        System.out.println("Recurring-> " + Recurring);

        System.out.println("Disabled-> " + Disabled);

        if(pinFlag)
        {
            System.out.print("PINBytes-> ");
            Util.printHexBytes(PINBytes);
        }
        else
        {
            System.out.println("no PIN reqired");
        }
    }

}
