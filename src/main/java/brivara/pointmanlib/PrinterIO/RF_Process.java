/*
 * Builds fixed printer command frames byte by byte and sends each through CommonIO.SendRecvData
 * with a 10000 timeout into a 128-byte reply buffer. Each reports its outcome as
 * CommonIO.getResultCode(). Every public method stands alone: this class keeps no state, and the
 * only thing carried between calls is the result code CommonIO holds from the last exchange. Each
 * method writes either that code or a hex dump of the reply into the caller's ReturnValue.strVal.
 * RFCard works differently: it builds its frame with CommonUtils.getCommand and unpacks the reply
 * through RFsendRecv.
 */
package brivara.pointmanlib.PrinterIO;

public class RF_Process {
 /**
  * Sends a fixed 41-byte frame and stores the decimal result code in data.strVal; no caller input
  * goes into the frame, so every call sends identical bytes.
  */
 public static int sendRF_Authenticate1_Cmd(Config_Process.ReturnValue data)
{
	    byte[] r = new byte[41];		
		byte[] rx = new byte[128];
		r[0] = 0x1B;
	    r[1] = 0x26;
		r[2] = 0x52;
		r[3] = 0x53;
		r[4] = 0x43;
		r[5] = 0x00;
		r[6] = 0x00;
		r[7] = 0x00;
		r[8] = 0x1F;
		r[9] = 0x05;
		r[10] = 0x02;
		r[11] = 0x6F;
		r[12] = 0x11;
		r[13] = 0x00;
		r[14] = 0x00;
		r[15] = 0x00;
		r[16] = 0x00;
		r[17] = 0x02;
		r[18] = 0x00;
		r[19] = 0x00;
		r[20] = 0x00;
		r[21] = (byte) 0xff;
		r[22] = (byte) 0x82;
		r[23] = 0x00;
		r[24] = 0x01;
		r[25] = 0x0c;
		r[26] = (byte) 0xff;
		r[27] = (byte) 0xff;
		r[28] = (byte) 0xff;
		r[29] = (byte) 0xff;
		r[30] = (byte) 0xff;
		r[31] = (byte) 0xff;
		r[32] = 0;
		r[33] = 0;
		r[34] = 0;
		r[35] = 0;
		r[36] = 0;
		r[37] = 0; 
		r[38] = 0x03;
		r[39] = 0x0f;
		r[40] = 0x0d;


		try {
			// A failed exchange leaves data.strVal untouched, while the method still returns
			// whatever result code CommonIO holds.
			CommonIO.SendRecvData(r, rx,10000);
			data.strVal =""+CommonIO.getResultCode();
		} catch (Exception e) {
		}
		return CommonIO.getResultCode();
}
/**
 * Works the same way as the first authenticate call but with a 34-byte frame; only the frame bytes
 * differ.
 */
public static int sendRF_Authenticate2_Cmd(Config_Process.ReturnValue data)
{
	    byte[] r = new byte[34];		
		byte[] rx = new byte[128];
		r[0] = 0x1B;
	    r[1] = 0x26;
		r[2] = 0x52;
		r[3] = 0x53;
		r[4] = 0x43;
		r[5] = 0x00;
		r[6] = 0x00;
		r[7] = 0x00;
		r[8] = 0x18;
		r[9] = 0x05;
		r[10] = 0x02;
		r[11] = 0x6F;
		r[12] = 0x0A;
		r[13] = 0x00;
		r[14] = 0x00;
		r[15] = 0x00;
		r[16] = 0x00;
		r[17] = 0x03;
		r[18] = 0x00;
		r[19] = 0x00;
		r[20] = 0x00;
		r[21] = (byte) 0xff;
		r[22] = (byte) 0x86;
		r[23] = 0x00;
		r[24] = 0x00;
		r[25] = 0x05;
		r[26] = 0x00;
		r[27] = 0x00;
		r[28] = 0x05;
		r[29] = 0x60;
		r[30] = 0x01;
		r[31] = 0x03;
		r[32] = 0x7d;
		r[33] = 0x0d;


		try {
			CommonIO.SendRecvData(r, rx,10000);
			data.strVal =""+CommonIO.getResultCode();
		} catch (Exception e) {
		}
		return CommonIO.getResultCode();
}
/**
 * Unlike the authenticate calls, this one returns the reply itself: data.strVal receives
 * CommonUtils.Hex2String of the first len reply bytes.
 */
public static int sendRF_ReadCmd(Config_Process.ReturnValue data)
{
	    byte[] r = new byte[24];		
		byte[] rx = new byte[128];
		r[0] = 0x1B;
	    r[1] = 0x26;
		r[2] = 0x52;
		r[3] = 0x53;
		r[4] = 0x43;
		r[5] = 0x00;
		r[6] = 0x00;
		r[7] = 0x00;
		r[8] = 0x0E;
		r[9] = 0x05;
		r[10] = 0x02;
		r[11] = 0x62;
		r[12] = 0x00;
		r[13] = 0x00;
		r[14] = 0x00;
		r[15] = 0x00;
		r[16] = 0x00;
		r[17] = 0x01;
		r[18] = 0x00;
		r[19] = 0x00;
		r[20] = 0x00;
		r[21] = 0x03;
		r[22] = 0x60;
		r[23] = 0x0d;


		try {
			int len = CommonIO.SendRecvData(r, rx,10000);
			data.strVal =CommonUtils.Hex2String(rx,len);
		} catch (Exception e) {
		}
		return CommonIO.getResultCode();
}
/**
 * Its frame matches sendRF_ReadCmd's byte for byte. Like the read call, it returns the
 * reply as hex in data.strVal.
 */
public static int sendRF_PowerOnCmd(Config_Process.ReturnValue data)
{
	    byte[] r = new byte[24];		
		byte[] rx = new byte[128];
		r[0] = 0x1B;
	    r[1] = 0x26;
		r[2] = 0x52;
		r[3] = 0x53;
		r[4] = 0x43;
		r[5] = 0x00;
		r[6] = 0x00;
		r[7] = 0x00;
		r[8] = 0x0E;
		r[9] = 0x05;
		r[10] = 0x02;
		r[11] = 0x62;
		r[12] = 0x00;
		r[13] = 0x00;
		r[14] = 0x00;
		r[15] = 0x00;
		r[16] = 0x00;
		r[17] = 0x01;
		r[18] = 0x00;
		r[19] = 0x00;
		r[20] = 0x00;
		r[21] = 0x03;
		r[22] = 0x60;
		r[23] = 0x0d;


		try {
			int len = CommonIO.SendRecvData(r, rx, 10000);
			data.strVal = CommonUtils.Hex2String(rx,len);
		} catch (Exception e) {
		}
		return CommonIO.getResultCode();
}
/**
 * The frame differs from the power-on frame only at r[11], r[17] and r[22]. The reply again comes
 * back as hex in data.strVal.
 */
public static int sendRF_PowerOffCmd(Config_Process.ReturnValue data)
{
	    byte[] r = new byte[24];		
		byte[] rx = new byte[128];
		r[0] = 0x1B;
	    r[1] = 0x26;
		r[2] = 0x52;
		r[3] = 0x53;
		r[4] = 0x43;
		r[5] = 0x00;
		r[6] = 0x00;
		r[7] = 0x00;
		r[8] = 0x0E;
		r[9] = 0x05;
		r[10] = 0x02;
		r[11] = 0x63;
		r[12] = 0x00;
		r[13] = 0x00;
		r[14] = 0x00;
		r[15] = 0x00;
		r[16] = 0x00;
		r[17] = 0x05;
		r[18] = 0x00;
		r[19] = 0x00;
		r[20] = 0x00;
		r[21] = 0x03;
		r[22] = 0x65;
		r[23] = 0x0d;


		try {
			int len = CommonIO.SendRecvData(r, rx, 10000);
			data.strVal = CommonUtils.Hex2String(rx,len);
		} catch (Exception e) {
		}
		return CommonIO.getResultCode();
}
/**
 * Sends a 10-byte frame that carries no payload and reports only the result code in data.strVal.
 */
public static int sendRMPCmd(Config_Process.ReturnValue data)
{
		byte[] r = new byte[10];
		byte[] rx = new byte[128];
	    r[0] = 0x1B;
	    r[1] = 0x26;
	    r[2] = 0x52;
	    r[3] = 0x4D;
	    r[4] = 0x50;
	    r[5] = 0x00;
	    r[6] = 0x00;
	    r[7] = 0x00;
		r[8] = 0x00;
		r[9] = 0x0d;
	
	        try {
		        CommonIO.SendRecvData(r, rx, 10000);
				data.strVal = ""+CommonIO.getResultCode();
	        } catch (Exception e) {
				
			}

	        return CommonIO.getResultCode();
	
}
/**
 * Sends a 13-byte frame, with the same send and result-code reporting as sendRMPCmd.
 */
public static int sendRPOCmd(Config_Process.ReturnValue data)
{
		byte[] r = new byte[13];
		byte[] rx = new byte[128];
	    r[0] = 0x1B;
	    r[1] = 0x26;
	    r[2] = 0x52;
	    r[3] = 0x50;
	    r[4] = 0x4F;
	    r[5] = 0x00;
	    r[6] = 0x00;
	    r[7] = 0x00;
		r[8] = 0x03;
		r[9] = 0x00;
		r[10] = 0x02;
		r[11] = 0x64;
		r[12] = 0x0D;
	
	        try {
		        CommonIO.SendRecvData(r, rx, 10000);
				data.strVal = ""+CommonIO.getResultCode();
	        } catch (Exception e) {
				
			}

	        return CommonIO.getResultCode();
	
}
/**
 * Sends a 12-byte frame and reports only the result code in data.strVal.
 */
public static int sendRPFCmd(Config_Process.ReturnValue data)
{
		byte[] r = new byte[12];
		byte[] rx = new byte[128];
	    r[0] = 0x1B;
	    r[1] = 0x26;
	    r[2] = 0x52;
	    r[3] = 0x50;
	    r[4] = 0x46;
	    r[5] = 0x00;
	    r[6] = 0x00;
	    r[7] = 0x00;
		r[8] = 0x02;
		r[9] = 0x01;
		r[10] = 0x00;
	
		r[11] = 0x0D;
	
	        try {
		        CommonIO.SendRecvData(r, rx,10000);
				data.strVal = ""+CommonIO.getResultCode();
	        } catch (Exception e) {
				
			}

	        return CommonIO.getResultCode();
	
}
/**
 * Shares r[9]..r[10] with sendRMWCmd but sends no payload, so the terminator sits directly at
 * r[11].
 */
public static int sendRMRCmd(Config_Process.ReturnValue data)
{
		byte[] r = new byte[12];
		byte[] rx = new byte[128];
	    r[0] = 0x1B;
	    r[1] = 0x26;
	    r[2] = 0x52;
	    r[3] = 0x4D;
	    r[4] = 0x52;
	    r[5] = 0x00;
	    r[6] = 0x00;
	    r[7] = 0x00;
		r[8] = 0x02;
		r[9] = 0x00;
		r[10] = 0x05;
	
		r[11] = 0x0D;
	
	        try {
		        CommonIO.SendRecvData(r, rx,10000);
				data.strVal = ""+CommonIO.getResultCode();
	        } catch (Exception e) {
				
			}

	        return CommonIO.getResultCode();
	
}
/**
 * Wraps a caller-supplied payload in the frame. A null command throws NullPointerException at
 * command.length, before the try, so that exception reaches the caller instead of being swallowed.
 */
public static int sendRMWCmd(Config_Process.ReturnValue data, byte[] command)
{
		// 11-byte header, the payload and the 0x0D terminator
		byte[] r = new byte[12 + command.length];
		byte[] rx = new byte[128];
	    r[0] = 0x1B;
	    r[1] = 0x26;
	    r[2] = 0x52;
	    r[3] = 0x4D;
	    r[4] = 0x57;
	    r[5] = 0x00;
	    r[6] = 0x00;
	    r[7] = 0x00;
		r[8] = (byte) (2 + command.length);
		r[9] = 0x00;
		r[10] = 0x05;
		int index=11;	
		// Example: a 4-byte command gives a 16-byte frame, with the payload in r[11]..r[14]; index
		// ends at 15, where the terminator goes.
		for (int i=0;i<command.length;i++)
		{
		    r[index++] = command[i];
		}
		r[index] = 0x0D;
	
	        try {
		        CommonIO.SendRecvData(r, rx,10000);
				data.strVal = ""+CommonIO.getResultCode();
	        } catch (Exception e) {
				
			}

	        return CommonIO.getResultCode();
	
}
	/**
	 * Sends the "&RMP" command to the printer.
	 * @return result code of the exchange
	 */
	public static int RFCard()
	{
		// rx must hold the rd[3] bytes that RFsendRecv may copy, at most 127 because rd[3] is a
		// signed byte. RFsendRecv's returned length is ignored, so the caller only gets CommonIO's
		// result code.
		byte[] rx = new byte[300];
	    RFsendRecv(CommonUtils.getCommand("&RMP"),rx,4000);
		return CommonIO.getResultCode();
	}
	
	/**
	 * Returns the raw reply length unless the reply is longer than 3 bytes and starts 0x03 0x06.
	 * In that case it returns rd[3] and copies that many bytes, starting at rd[12], into rx. Any
	 * exception yields 0, including arraycopy throwing when rd[3] is negative (a byte above 0x7F).
	 */
	private static int RFsendRecv(byte[] nCommand, byte[] rx,int defaultTimeout){

		byte[] rd = new byte[300];
		try {		 
			int len = CommonIO.SendRecvData(nCommand, rd,defaultTimeout);
			if (len>3&&rd[0]==0x03&&rd[1]==0x06)
			{
				len=rd[3];
				System.arraycopy(rd, 12, rx, 0, rd[3]);//第12個byte資料開始copy
				PrinterErrorMessage.setRxdata(rd[3], rx);//記錄下錯誤碼以及RxData
			}
			
			return len;

		} catch (Exception e) {
			return 0;
		}
		
	}

}
