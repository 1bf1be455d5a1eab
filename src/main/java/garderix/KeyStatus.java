package garderix;

/* To work with the status file retrieved by Request Key Status message. */
public class KeyStatus {
  private byte [] rawData;
  private short PID;
  private short HWV;
  private short SWV;
  private byte [] keyIDBytes;
  private String keyID;
  private byte [] fileConfigBytes;
  private long currentKeySettingID;
  private boolean isGrandMaster;
  private boolean isProgrammer;
  private boolean isConfigureKey;
  private String voltage;
  private byte SWVFromConfig;

  /**
   * Requires at least 89 bytes; processStatus copies bytes 0–88 without a length check.
   */
  public KeyStatus(byte [] status) {
    rawData = status;
    processStatus();
  }
  
  public String getKeyID() { return keyID; }
  public byte [] getRawData() { return rawData; }
  public byte [] getFileConfigBytes() { return fileConfigBytes; }
  public long getCurrentKeySetting() { return currentKeySettingID; }
  public short getSWV() { return SWV; }
  public short getSWVFromConfigBytes() { return SWVFromConfig; }
  public short getPID() { return PID; }
  public String getVoltage() { return voltage; }
  public boolean isGrandMaster() { return isGrandMaster; }
  public boolean isProgrammer() { return isProgrammer; }
  public boolean isConfigureKey() {return isConfigureKey; }
  
  //Splits the raw status into its packets and processes them
  private void processStatus() {
    byte [] packet1 = new byte[24]; //Contains general info
    byte [] packet2 = new byte[25]; //Contains data file configuration
    byte [] packet3 = new byte[26]; //Contains voltage, programmer or Key config stamp
    byte [] packet4 = new byte[14];	//Version Data

    for(int k = 0; k < 24; packet1[k] = rawData[k++]); 		//Create general info packet
    for(int k = 24; k < 49; packet2[k - 24] = rawData[k++]);//Create data file config packet
    for(int k = 49; k < 75; packet3[k - 49] = rawData[k++]);//Create voltage section packet
    for(int k = 75; k < 89; packet4[k - 75] = rawData[k++]);//Create version packet
    
    processPacketOne(packet1);
    processPacketTwo(packet2);
    processPacketThree(packet3);
  };
  
  private void processPacketOne(byte [] packet1) {
    keyIDBytes = new byte[8];
    for(int k = 0; k < 8; k++) {
      keyIDBytes[k] = packet1[k];
    }
    // PID, SWV and HWV are bytes 0–2; keyIDBytes is the first 8 bytes.
    PID = Util.ByteToShort(packet1[0]);
    SWV = Util.ByteToShort(packet1[1]);
    HWV = Util.ByteToShort(packet1[2]);
    byte [] b = new byte[4];
    b[0] = packet1[3];
    b[1] = packet1[4];
    b[2] = packet1[5];
    b[3] = packet1[6];
    keyID = Util.makeStringID("K", b);
    //USED TO GET THE ENCODER ID. Right now this is not necessary
    byte [] hexAsciiBytes = new byte[16];
    for(int k = 8; k < 24; k++) {
      hexAsciiBytes[k - 8] = packet1[k];
    }
    byte [] binaryBytes = Util.hexAsciiToBinary(hexAsciiBytes);
    byte [] encoderIDBytes = new byte[4];
    for(int k = 3; k < 7; k++) {
      encoderIDBytes[k - 3] = binaryBytes[k];
    }
  };
  
  private void processPacketTwo(byte [] packet2) {
    fileConfigBytes = new byte[4];
    // Bytes 9–12 are reversed and read as an unsigned 32-bit value; e.g. 01 02 03 04 yields
    // 0x04030201. The all-ones value is replaced by the current time.
    fileConfigBytes[0] = packet2[12];
    fileConfigBytes[1] = packet2[11];
    fileConfigBytes[2] = packet2[10];
    fileConfigBytes[3] = packet2[9];
    currentKeySettingID = Util.fourBEBytesToLong(fileConfigBytes);
    if(currentKeySettingID == (-1 + (long)Math.pow(2, 32))) {//0xFF FF FF FF 2^32 - 1
      currentKeySettingID = Util.getDormerexTime();
    }
  };
  
  private void processPacketThree(byte [] packet3) {
    // PID 0x6A is never a programmer. A configure key needs bit 0 of byte 14 set and bit 3 of byte
    // 15 clear.
    isProgrammer = ((packet3[15] & 8) > 0 || (SWV & 0x80) > 0) && PID != 0x6A;
    isConfigureKey = ((packet3[14] & 0xFF & 1) > 0) && ((packet3[15] & 0xFF & 8) == 0);		
    if(packet3[0] == 0x6A)
        isGrandMaster = true;
    else
      isGrandMaster = false;
		
		SWVFromConfig = packet3[1];
		calculateVoltage(packet3);
  };
  
  private void calculateVoltage(byte [] packet3) {
    double temp = 0;
    int voltageByte = packet3[10];
    int stealthLowByte = packet3[24];	
		// Millivolts use integer arithmetic, padded to four digits, and the text is the first digit,
		// a dot, and the next two digits. PID 0x6C with byte 204 gives 4000, shown as "4.00", and
		// byte 40 gives 784, shown as "0.78". Other PIDs use only the high nibble: 0x80 gives
		// 1250 + 1250 = 2500, shown as "2.50".
		if(voltageByte == 0) {
			voltage = "0.00";
		}
		else {
			if(PID == 0x6C) {
				temp = 5000 * (voltageByte & 0xFF) / 255;
			}
			else {
				temp = (voltageByte & 0xF0) * 5000 / 512 + 1250;
			}
			String s = String.format("%04d", (int) temp);
				voltage = s.substring(0, 1) + "." + s.substring(1, 3);
		}		
		// Converts the signed byte to 0–255.
		if(stealthLowByte < 0) {
			stealthLowByte = 256 + stealthLowByte;
		}
    	double stealthLow = stealthLowByte * 5000 / 255;
		// The threshold comes from the low nibble n as 5000 * (n/32 + 0.25), truncated; n = 8
		// gives 2500. For 0x6C, byte 24 = 153 gives 3000. With a zero voltage byte, temp stays 0,
		// so PIDs 0x66–0x6B always report low.
		double regularLow = 5000 * ((double)(voltageByte & 15) / 32 + .25);
		regularLow = (int) regularLow;
		if((PID == 0x66 && temp <= regularLow) || ((PID > 0x66 && PID < 0x6C) && temp < regularLow)
				|| (PID == 0x6C && temp < stealthLow)) {
			voltage += AppRenderer.instance.render("message.low.battery");
		}
  };
}
