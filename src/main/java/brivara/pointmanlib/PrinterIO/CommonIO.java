/*
 * Static front end that sends printer I/O either to a TCP/IP process or to a USB singleton, chosen
 * by the shared static nConnectType. SetConnectionType picks the link. The search methods find a
 * USB device and report its vendor and product IDs as a "vvvv_pppp" hex string through a
 * one-element out array. Connect and Disconnect act only for USB, and SendRecvData sends a command
 * and fills a reply buffer. getResultCode turns the last result string into an integer code. All
 * state is static, so every caller shares the chosen link and the USB permission progress.
 */
package brivara.pointmanlib.PrinterIO;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.IOException;

import brivara.pointmanlib.TcpipInterface.NetworkSendRecvProcess;
import brivara.pointmanlib.usbserial.UsbSendRecvProcess;

public class CommonIO {
	private enum ConnectionType {
		Unknown, TCPIP, USB
	}

	/**
	 * Starts as Unknown. GetConnectionType reports Unknown as 2, and SearchPrinter and
	 * SendRecvData treat it like USB, but Connect and Disconnect act only when it is exactly USB.
	 */
	public static ConnectionType nConnectType = ConnectionType.Unknown;

	/**
	 * Only 1 selects TCP/IP; every other value, 0 included, selects USB.
	 */
	public static void SetConnectionType(int nType) {
		if (nType == 1)
			// TCPIP
			nConnectType = ConnectionType.TCPIP;
		else
			// USB
			nConnectType = ConnectionType.USB;

	}

	public static int GetConnectionType() {
		if (nConnectType == ConnectionType.TCPIP)
			return 1;

		else
			return 2;
	}

	public static int SearchPrinter() {
		if (nConnectType == ConnectionType.TCPIP)
			return -1;
		else {
			// usb
			return UsbSendRecvProcess.getInstance().SearchUsbDevice();
		}
	}

	public enum UsbPermission {
		Unknown, Requested, Granted, Denied
	};

	/**
	 * Only SearchPrinter2 changes this, and only to Requested, so the permission request is sent
	 * at most once per process.
	 */
	private static UsbPermission usbPermission = UsbPermission.Unknown;

	/**
	 * Returns 0 when a device is found and can be opened, 1 when a permission request was just
	 * sent, 2 when permission is missing, 3 when opening failed although permission is held, -1 on
	 * any exception, or SearchPrinter's own nonzero code when no device exists. For example,
	 * vendor 0x12ab and product 0x0034 give DevNum[0] = "12ab_0034".
	 */
	public static int SearchPrinter2(Context context, UsbManager usbmanager,
			String ACTION_USB_PERMISSION, String[] DevNum) {
		UsbDevice dev;
		int ret = 0;
        String VID_PID_NUMS="";

		UsbSendRecvProcess.getInstance().SetUsbIOEventUsing(true);
		try {
			SetUsbManager(usbmanager);

			ret = SearchPrinter();

			dev = UsbSendRecvProcess.getInstance().getUsbDevice();
			if (ret == 0) 
			{				
				int vid = dev.getVendorId();
				int pid = dev.getProductId();
				String sVid = String.format("%04x", vid);
				String sPid = String.format("%04x", pid);
   
		        VID_PID_NUMS = sVid + "_" + sPid;
				UsbDeviceConnection usbConnection = usbmanager
						.openDevice(dev);
				// This branch runs only on the first failed open before any request was made;
				// later failures fall through to return 2 or 3.
				if (usbConnection == null
						&& usbPermission == UsbPermission.Unknown
						&& !usbmanager.hasPermission(
								UsbSendRecvProcess.getInstance()
										.getUsbSerialDrv().getDevice())) {
					usbPermission = UsbPermission.Requested;
					PendingIntent mPermissionIntent = PendingIntent
							.getBroadcast(context, 0,
									new Intent(ACTION_USB_PERMISSION), 0);
					usbmanager
							.requestPermission(
									UsbSendRecvProcess.getInstance()
											.getUsbSerialDrv().getDevice(),
									mPermissionIntent);
					return 1;
				} else if (usbConnection == null) {
					if (!usbmanager.hasPermission(UsbSendRecvProcess
							.getInstance().getUsbSerialDrv().getDevice())) {
						return 2;
					} else {						
						return 3;
					}
				}
				// Opening only proved the device may be used; connect() opens its own connection.
				usbConnection.close();
			}
			else	//no device
			{
				DevNum[0] = "";
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		finally {
			// The finally block runs after every return above, so DevNum[0] gets the ID string on
			// codes 0 to 3 and stays "" if the exception came before it was built.
			DevNum[0] = VID_PID_NUMS;
		}
        
		return 0;
	}

	/**
	 * Same search without a UsbManager or permission handling. It also treats a null device as not
	 * found and returns ret, which is 0 in that case.
	 */
	public static int SearchPrinterM(String[] DevNum) {
		UsbDevice dev;
		int ret = 0;
		String VID_PID_NUMS = "";

		UsbSendRecvProcess.getInstance().SetUsbIOEventUsing(true);
		try {

			ret = SearchPrinter();

			dev = UsbSendRecvProcess.getInstance().getUsbDevice();
			if (ret == 0 && dev != null)
			{
				int vid = dev.getVendorId();
				int pid = dev.getProductId();
				String sVid = String.format("%04x", vid);
				String sPid = String.format("%04x", pid);

				VID_PID_NUMS = sVid + "_" + sPid;

			}
			else	//no device
			{
				DevNum[0] = "";
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		finally {
			DevNum[0] = VID_PID_NUMS;
		}
		return 0;
	}

	public static UsbDevice GetDevice()
	{
		return UsbSendRecvProcess.getInstance().getUsbDevice();
	}
	
	
	/**
	 * Always returns 0; a USB connect that fails reports nothing through this value.
	 */
	public static int Connect() {
		if (nConnectType == ConnectionType.USB) {
			// usb
			UsbSendRecvProcess.getInstance().connect();
		}
		return 0;
	}

	public static int Disconnect() {
		if (nConnectType == ConnectionType.USB) {
			// usb
			UsbSendRecvProcess.getInstance().disconnect();
		}
		return 0;
	}

	/**
	 * A failing transfer throws IOException to the caller; the TCPIP path ignores RecvLen.
	 */
	public static int SendRecvData(byte[] SendCmd, byte[] RecvData, int RecvLen)
			throws IOException {
		int nRtn = 0;

		try {
			// The TCP/IP reply goes into RecvData with a 20000 limit passed to GetResponseData, so
			// RecvLen only bounds the USB path.
			if (nConnectType == ConnectionType.TCPIP) {

				NetworkSendRecvProcess.NetSendRecv(SendCmd, "ISC");
				nRtn = NetworkSendRecvProcess.GetResponseData(RecvData, 20000);

			} else {
				// usb
				nRtn = UsbSendRecvProcess.getInstance().UsbSendRecvData(
						SendCmd, RecvData, RecvLen);
			}

			PrinterErrorMessage.getErrMessage(0, 0);

		} catch (Exception e) {
			// Runtime exceptions are also wrapped, so callers see every failure as IOException.
			throw new IOException(e);
		}
		return nRtn;
	}

	/**
	 * Same as SendRecvData: the reply lands in RecvData and a failing transfer throws.
	 */
	public static int SendRecvDataEx(byte[] SendCmd, byte[] RecvData,
			int RecvLen) throws IOException {
		int nRtn = 0;

		try {

			if (nConnectType == ConnectionType.TCPIP) {

				NetworkSendRecvProcess.NetSendRecv(SendCmd, "ISC");
				nRtn = NetworkSendRecvProcess.GetResponseData(RecvData, 20000);

			} else {
				// usb
				nRtn = UsbSendRecvProcess.getInstance().UsbSendRecvData(
						SendCmd, RecvData, RecvLen);

			}

			PrinterErrorMessage.getErrMessage(0, 0);
		} catch (Exception e) {
			throw new IOException(e);
		}

		return nRtn;
	}

	public static void SetUsbManager(UsbManager nManager) {
		UsbSendRecvProcess.getInstance().SetUsbManager(nManager);
	}
	

	/**
	 * "1000" and "0006" map to 0, "1001" to 3 and "0015" to 9. Any other code has its third and
	 * fourth characters read as hex, so "10A2" gives "A2", which is 162. A result shorter than
	 * four characters throws StringIndexOutOfBoundsException.
	 */
	public static int getResultCode() {
		String result = "";
		if (nConnectType == ConnectionType.TCPIP) {
			result = NetworkSendRecvProcess.GetResultCode();
		} else
			result = UsbSendRecvProcess.getInstance().GetResultCode();
		
		int nResult = 0;
		if ((result.compareTo("1000") == 0) || (result.compareTo("0006") == 0)) {
			nResult = 0;
		} else if (result.compareTo("1001") == 0) {
			nResult = 3;
		} else if (result.compareTo("0015") == 0) {
			nResult = 9;
		} else {
			String strNo = result.substring(2, 4);
			nResult = CommonUtils.hex2decimal(strNo);
		}
		
		return nResult;
	}

	public static String getErrMsg(int nLlCode) {

		return "The top opend!";
	}
}
