/*
 * Byte and hex helpers, plus builders for the printer's binary command frames. Most builders write
 * an ESC byte (0x1b), the command string's first four bytes in the platform default charset,
 * big-endian four-byte length or value fields, fixed-width payload fields and a closing 0x0d, and
 * many log the frame as uppercase hex through toHexString. The other helpers convert byte order,
 * turn hex text to bytes and back, encode ints with Java object streams and compute an XOR check
 * byte.
 */
package brivara.pointmanlib.PrinterIO;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommonUtils {
	
	/**
	 * The bytes come out most significant first, so 0x01020304 gives {1, 2, 3, 4}; the loop only
	 * prints them to standard output.
	 */
	public static byte[] convertBigEndianToLittleEndianByteArray(int bigEndianValue) {
		// Create a byte buffer of size 4 bytes (i.e. 1 integer bytes)
		ByteBuffer buffer = ByteBuffer.allocate(4);

		// Configure the byte buffer to big endian order
		buffer.order(ByteOrder.BIG_ENDIAN).putInt(bigEndianValue);

		// Get byte array from the byte buffer
		byte[] bytes = buffer.array();

		// print byte buffer
		System.out.print("Little endian buffer of " + bigEndianValue + " = ");
		for (int i = 0; i < bytes.length; i++)
			System.out.print(bytes[i] + " ");
		System.out.println();

		return bytes;
	}	
	
	/**
	 * Low byte first, and the unsigned shift ends the loop even for negative values. Bytes left
	 * over once the value reaches zero stay 0, so 0x0102 gives {2, 1, 0, 0}.
	 */
	public static byte[] intToLowHightBytes(int i) {
		byte[] result = new byte[4];
		int k = 0;

		while (i != 0) {
			result[k] = (byte) (0xFF & i);
			i = i >>> 8;
			k++;
		}

		return result;
	}

	/**
	 * Encodes only the first len bytes, which must not exceed bytes.length, as two uppercase
	 * digits each; {0x1b, 0x0d} gives "1B0D". A null array gives the text "null".
	 */
	public static String Hex2String(byte[] bytes, int len) {
		if (bytes == null)
			return "null";
		char[] chars = new char[len * 2];
		for (int i = 0; i < len; i++) {
			int b = (bytes[i] & 0xFF);
			chars[i * 2] = HEX_CHARS[b >>> 4];
			chars[i * 2 + 1] = HEX_CHARS[b & 0xF];
		}
		return new String(chars);
	}

	public static String toHexString(byte[] bytes) {
		if (bytes == null)
			return "null";
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int b = (bytes[i] & 0xFF);
			chars[i * 2] = HEX_CHARS[b >>> 4];
			chars[i * 2 + 1] = HEX_CHARS[b & 0xF];
		}
		return new String(chars);
	}

	/**
	 * Indexed by a nibble value 0 to 15.
	 */
	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Reads the first four bytes big-endian and ignores any after them; fewer than four throw
	 * BufferUnderflowException.
	 */
	public static int fromByteArray(byte[] bytes) {
	     return ByteBuffer.wrap(bytes).getInt();
	}
	
	/**
	 * Null or empty input gives null. An odd trailing character is dropped, and non-hex pairs
	 * throw NumberFormatException. For example, "1B0d" gives {0x1b, 0x0d}.
	 */
	public static byte[] hexToByteArray(String hex) {
		if (hex == null || hex.length() == 0) {
			return null;
		}

		byte[] ba = new byte[hex.length() / 2];

		for (int i = 0; i < ba.length; i++) {
			ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}

		return ba;
	}

	public static String stringToHexString(String strPart) {

		// Each char becomes lowercase hex with no zero padding, so 'A' gives "41" and '\t' gives
		// just "9".
		char[] arrChar = strPart.toCharArray();

		StringBuffer hexString = new StringBuffer();

		for (int i = 0; i < arrChar.length; i++) {

			hexString.append(Integer.toHexString(arrChar[i]));

		}

		return hexString.toString();
	}
	
	
	public static byte[] intToBytes(int value) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The object stream writes its header and a block-data marker before the int, so the
        // result is longer than four bytes and can only be read back by bytesToInt, not
        // fromByteArray.
        ObjectOutput out = new ObjectOutputStream(bos);

        out.writeInt(value);
       
        out.close();

        byte[] intBytes = bos.toByteArray();
        bos.close();

        return intBytes;
    }

    public static int bytesToInt(byte[] bytes) throws IOException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
               
        ObjectInputStream ois = new ObjectInputStream(bis);
         
        int value = ois.readInt();
        ois.close();

        return value; 
    }
    
    
	 //十進位轉十六進位：
	 public static String decimal2hex(int d) {

	     // Repeated division by 16 prepends digits, so 255 gives 15 then 15, which is "FF". Zero
	     // gives "0", and negative input skips the loop and returns "".
	     String digits = "0123456789ABCDEF";

	     if (d == 0) return "0";

	     String hex = "";

	     while (d > 0) {
	         int digit = d % 16;
	         hex = digits.charAt(digit) + hex;
	         d = d / 16;
	     }

	     return hex;
	 }
	 
	 //十六轉換成十;
	 public static Integer hex2decimal(String s) {
		    // Characters outside 0-9A-F add -1 at their position, so "G" gives -1. "A2" gives
		    // 16*10+2, which is 162; an empty string gives 0.
		    String digits = "0123456789ABCDEF";
		    s = s.toUpperCase();
		    Integer val = 0;
		    for (int i = 0; i < s.length(); i++) {
		        int d = digits.indexOf(s.charAt(i));
		        val = 16 * val + d;
		    }
		    return val;
	 }
	 
//--- binary command (ESC, 4-byte command, 4-byte length, payload, CR)
	 public static byte[] getCommand(String str4bCmd)
	 {
		 // 10-byte frame: ESC at 0, command at 1-4, zero length at 5-8, CR at 9. A command shorter
		 // than four bytes makes arraycopy throw, and extra bytes are ignored.
		 byte[] byCmd = new byte[10];
		 
		 byte[] escape = { 0x1b };	// 'ESC' escape code
		 byte[] eot = { 0x0d };		// 'eot' delimiter
		 byte[] cmd = str4bCmd.getBytes();
		 byte[] lenEx = ByteBuffer.allocate(4).putInt(0).array();
		 
		 System.arraycopy(escape, 0, byCmd, 0, escape.length);
		 System.arraycopy(cmd, 0, byCmd, escape.length, 4);
		 System.arraycopy(lenEx, 0, byCmd, escape.length+4, lenEx.length);
		 System.arraycopy(eot, 0, byCmd, escape.length+4+lenEx.length, eot.length);
		 
		 return byCmd;
	 }

	 public static byte[] getCommand_RMP(String str4bCmd)
	 {
		 // 11-byte frame with length 1, the single payload byte 0x50 at offset 9 and CR at 10.
		 byte[] byCmd = new byte[11];
		 
		 byte[] escape = { 0x1b };	// 'ESC' escape code
		 byte[] eot = { 0x0d };		// 'eot' delimiter
		 byte[] cmd = str4bCmd.getBytes();
		 byte[] subCmd0 = { 0x50 };
		 byte[] lenEx = ByteBuffer.allocate(4).putInt(1).array();
		 
		 System.arraycopy(escape, 0, byCmd, 0, escape.length);
		 System.arraycopy(cmd, 0, byCmd, escape.length, 4);
		 System.arraycopy(lenEx, 0, byCmd, escape.length+4, lenEx.length);
		 System.arraycopy(subCmd0, 0, byCmd, escape.length+4+lenEx.length, subCmd0.length);
		 System.arraycopy(eot, 0, byCmd, escape.length+4+lenEx.length+subCmd0.length, eot.length);
		 
		 return byCmd;
	 }	 
	 
	 public static byte[] getCommandIntValue(String str4bCmd, byte[] val, int toInt, int len)
	 {		 
		 byte[] escape = { 0x1b };	// 'ESC' escape code
		 byte[] eot = { 0x0d };		// 'eot' delimiter
		 byte[] cmd = str4bCmd.getBytes();
		 
		 byte[] intToVal = ByteBuffer.allocate(4).putInt(toInt).array();
		 byte[] lenEx = ByteBuffer.allocate(4).putInt(len).array();
		 
		 // 15-byte frame: command at 1-4, toInt big-endian at 5-8, val[0] at 9, len at 10-13, CR
		 // at 14. len is only written and does not size anything.
		 byte[] byCmd = new byte[15];
		 
		 System.arraycopy(escape, 0, byCmd, 0, escape.length);
		 System.arraycopy(cmd, 0, byCmd, escape.length, 4);
		 System.arraycopy(intToVal, 0, byCmd, escape.length+4, intToVal.length);
		 System.arraycopy(val, 0, byCmd, escape.length+4+intToVal.length, 1);
		 System.arraycopy(lenEx, 0, byCmd, escape.length+4+intToVal.length+1, lenEx.length);
		 System.arraycopy(eot, 0, byCmd, escape.length+4+intToVal.length+1+lenEx.length, eot.length);
		 
		 return byCmd;
	 }
	 
	 public static byte[] getCommandSubType(String str4bCmd, byte[] data, int len)
	 {		 
		 byte[] escape = { 0x1b };	// 'ESC' escape code
		 byte[] eot = { 0x0d };		// 'eot' delimiter
		 byte[] cmd = str4bCmd.getBytes();
		 
		 byte[] lenEx = ByteBuffer.allocate(4).putInt(len).array();
		 
		 // Frame size is len+10 with the first len bytes of data from offset 9, so len 3 gives 13
		 // bytes with CR at 12. data shorter than len throws.
		 byte[] byCmd = new byte[len + 10];
		 
		 System.arraycopy(escape, 0, byCmd, 0, escape.length);
		 System.arraycopy(cmd, 0, byCmd, escape.length, 4);
		 System.arraycopy(lenEx, 0, byCmd, escape.length+4, lenEx.length);
		 System.arraycopy(data, 0, byCmd, escape.length+4+lenEx.length, len);
		 System.arraycopy(eot, 0, byCmd, escape.length+4+lenEx.length+len , eot.length);
 
		 Log.d("",toHexString(byCmd));
		 return byCmd;
	 }
	 
	 public static byte[] getCommandSubType(String str4bCmd, byte[] data)
	 {		 
		 byte[] escape = { 0x1b };	// 'ESC' escape code
		 byte[] eot = { 0x0d };		// 'eot' delimiter
		 byte[] cmd = str4bCmd.getBytes();
		 int len = data.length;
		 byte[] lenEx = ByteBuffer.allocate(4).putInt(len).array();
		 
		 // Always 11 bytes with data[0] at offset 9, while the length field carries data.length;
		 // empty data makes arraycopy throw.
		 byte[] byCmd = new byte[11];
		 
		 System.arraycopy(escape, 0, byCmd, 0, escape.length);
		 System.arraycopy(cmd, 0, byCmd, escape.length, 4);
		 System.arraycopy(lenEx, 0, byCmd, escape.length+4, lenEx.length);
		 System.arraycopy(data, 0, byCmd, escape.length+4+lenEx.length, 1);
		 System.arraycopy(eot, 0, byCmd, escape.length+4+lenEx.length+1 , eot.length);
 
		 Log.d("",toHexString(byCmd));
		 return byCmd;
	 }
	 
	 public static byte[] getCommandSubTypeMS(String str4bCmd, byte[] data, byte[] bSub)
	 {		 
		 byte[] escape = { 0x1b };	// 'ESC' escape code
		 byte[] eot = { 0x0d };		// 'eot' delimiter
		 byte[] cmd = str4bCmd.getBytes();
		 // The extra 1 counts bSub[0], which comes before data; two data bytes give length 3 and a
		 // 13-byte frame.
		 int len = data.length + 1;
		 byte[] lenEx = ByteBuffer.allocate(4).putInt(len).array();
		 
		 byte[] byCmd = new byte[data.length + 11];
		 
		 System.arraycopy(escape, 0, byCmd, 0, escape.length);
		 System.arraycopy(cmd, 0, byCmd, escape.length, 4);
		 System.arraycopy(lenEx, 0, byCmd, escape.length+4, lenEx.length);
		 System.arraycopy(bSub, 0, byCmd, escape.length+4+lenEx.length, 1);
		 System.arraycopy(data, 0, byCmd, escape.length+4+lenEx.length+1, data.length);
		 System.arraycopy(eot, 0, byCmd, escape.length+4+lenEx.length+1+data.length , eot.length);
 
		 Log.d("",toHexString(byCmd));
		 return byCmd;
	 }	 
	 
	 public static byte[] getCommandSubCommand(String str4bCmd, int iSubLen,byte[] sub1,byte[] sub2,byte[] sub3, int iSubDataLen,byte[] sub4,byte[] sub5,byte[] sub6,byte[] sub7, byte[] sub8)
	 {		 
		 // iSubLen goes to offsets 5-8 and iSubDataLen to 12-15, both big-endian. sub7 supplies
		 // two bytes and each other sub one, and any shorter array throws.
		 byte[] byCmd = new byte[23];
		 byte[] escape = { 0x1b };	// 'ESC' escape code
		 byte[] eot = { 0x0d };		// 'eot' delimiter
		 byte[] cmd = str4bCmd.getBytes();
		 byte[] uaryIntVal = ByteBuffer.allocate(4).putInt(iSubLen).array();
		 byte[] uaryIntValData = ByteBuffer.allocate(4).putInt(iSubDataLen).array();

		 // fixed layout: each sub field is copied with its own fixed width
		 System.arraycopy(escape, 0, byCmd, 0, 1);
		 System.arraycopy(cmd, 0, byCmd, 1, 4);
		 System.arraycopy(uaryIntVal, 0, byCmd, 5, 4);
		 System.arraycopy(sub1, 0, byCmd, 9, 1);
		 System.arraycopy(sub2, 0, byCmd, 10, 1);
		 System.arraycopy(sub3, 0, byCmd, 11, 1);
		 System.arraycopy(uaryIntValData, 0, byCmd, 12, 4);
		 System.arraycopy(sub4, 0, byCmd, 16, 1);
		 System.arraycopy(sub5, 0, byCmd, 17, 1);
		 System.arraycopy(sub6, 0, byCmd, 18, 1);
		 System.arraycopy(sub7, 0, byCmd, 19, 2);
		 System.arraycopy(sub8, 0, byCmd, 21, 1);
		 System.arraycopy(eot, 0, byCmd, 22, 1);
		 
		 Log.d("",toHexString(byCmd));
		 return byCmd;
	 }	 
	 
	 public static byte[] getCommandSubADSU(String str4bCmd, int iSubDataLen, byte[] sub0,byte[] sub1,byte[] sub2, byte[] sub3, byte[] sub4, byte[] sub5)
	 {
		 // Assembled in a 1024-byte scratch array and trimmed afterwards, so a sub4 longer than
		 // 1001 bytes overflows it.
		 byte[] data = new byte[1024];
		 byte[] escape = { 0x1b };	// 'ESC' escape code
		 byte[] eot = { 0x0d };		// 'eot' delimiter
		 byte[] lenEx = ByteBuffer.allocate(4).putInt(iSubDataLen).array();
		 byte[] cmd = str4bCmd.getBytes();
		 byte[] uaryIntValData = ByteBuffer.allocate(4).putInt(sub4.length).array();

		 System.arraycopy(escape, 0, data, 0, 1);
		 System.arraycopy(cmd, 0, data, 1, 4);
		 System.arraycopy(lenEx, 0, data, 5, 4);
		 System.arraycopy(sub0, 0, data, 9, 1);
		 System.arraycopy(sub1, 0, data, 10, 1);
		 System.arraycopy(sub2, 0, data, 11, 1);
		 System.arraycopy(uaryIntValData, 3, data, 12, 1);//只取位極小的位元組
		 System.arraycopy(sub3, 0, data, 13, 8);
		 System.arraycopy(sub4, 0, data, 21, sub4.length);
		 System.arraycopy(sub5, 0, data, 21+sub4.length, 1);
		 System.arraycopy(eot, 0, data, 22+sub4.length, 1);

		 // The -2 cancels two things: uaryIntValData is counted as 4 bytes but only 1 was written,
		 // and the CR is not counted. With single-byte subs, a 4-byte command and an 8-byte sub3
		 // this gives 23+n, matching the CR at 22+n.
		 int iPackageTotal = escape.length+cmd.length+lenEx.length+sub0.length+sub1.length+sub2.length+sub3.length+uaryIntValData.length+sub4.length+sub5.length-2;

		 byte[] byCmd = new byte[iPackageTotal];
		 System.arraycopy(data, 0, byCmd, 0, iPackageTotal);
		 Log.d("",toHexString(byCmd));
		 return byCmd;
	 }

	 public static byte[] getCommandSubADSURF(String str4bCmd, int iSubDataLen, byte[] sub0,byte[] sub1,byte[] sub2, byte[] sub3, byte[] sub4, byte[] sub5)
	 {

		 byte[] data = new byte[1024];
		 byte[] escape = { 0x1b };	// 'ESC' escape code
		 byte[] eot = { 0x0d };		// 'eot' delimiter
		 byte[] lenEx = ByteBuffer.allocate(4).putInt(iSubDataLen).array();
		 byte[] cmd = str4bCmd.getBytes();

		 System.arraycopy(escape, 0, data, 0, 1);
		 System.arraycopy(cmd, 0, data, 1, 4);
		 System.arraycopy(lenEx, 0, data, 5, 4);
		 System.arraycopy(sub0, 0, data, 9, 1);
		 System.arraycopy(sub1, 0, data, 10, 1);
		 // Here sub2 takes two bytes and sub3 three, so the payload of n bytes starts at 16.
		 System.arraycopy(sub2, 0, data, 11, 2);
		 System.arraycopy(sub3, 0, data, 13, 3);
		 System.arraycopy(sub4, 0, data, 16, sub4.length);
		 System.arraycopy(sub5, 0, data, 16+sub4.length, 2);
		 System.arraycopy(eot, 0, data, 18+sub4.length, 1);

		 // With lengths 4, 1, 1, 2, 3, n, 2 this gives 19+n, matching the CR at 18+n. Longer sub
		 // arrays would extend the total past the bytes actually written.
		 int iPackageTotal = escape.length+cmd.length+lenEx.length+sub0.length+sub1.length+sub2.length+sub3.length+sub4.length+sub5.length+eot.length;

		 byte[] byCmd = new byte[iPackageTotal];
		 System.arraycopy(data, 0, byCmd, 0, iPackageTotal);
		 Log.d("",toHexString(byCmd));
		 return byCmd;
	 }


	 public static byte GetBcc(byte[] ablrespdata,int iLen)
	  {
	    // XOR of the first iLen bytes, so {0x1b, 0x0d} gives 0x16 and iLen 0 gives 0. Sign
	    // extension of negative bytes is dropped by the final cast.
	    int iResult=0;
	    for(int i=0;i<iLen;i++)
	    {
	    	iResult^=ablrespdata[i];
	    }
	    return (byte)iResult;
	  }	  
	 

	 public static byte[] getCommandStringValue(String str4bCmd, int iStringDataLen, String data)
	 {		 
		 return new byte[1024];
	 }

	 public static final byte[] intToByteArray(int value) {
		    // Big-endian, like ByteBuffer.putInt: 0x01020304 gives {1, 2, 3, 4} and -1 gives four
		    // 0xFF bytes.
		    return new byte[] {
		            (byte)(value >>> 24),
		            (byte)(value >>> 16),
		            (byte)(value >>> 8),
		            (byte)value};
	}	 
		
}
