/*
 * Sends a request frame to a device over TCP port 9200 on a background thread and parses the
 * device's framed reply into static fields that the caller later polls. The send methods return at
 * once; results land in pResponseData, nRsplen, pTotalRx, strStatus and bRecvOK. The getters and
 * GetResponseData read these fields, so a caller sends first and then waits with GetResponseData.
 * NetSendRecv opens and closes a fresh socket on each call, whereas SocketSndRcv reuses the one
 * OpenSocket creates, so OpenSocket must run first. All state is static and shared, so each send
 * resets and refills the same fields.
 */
package brivara.pointmanlib.TcpipInterface;

import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import brivara.pointmanlib.PrinterIO.CommonConst;
import brivara.pointmanlib.PrinterIO.CommonUtils;

public class NetworkSendRecvProcess {

	static String mIpAddress;
	static int mPort;
    /**
     * pResponseData holds only the payload bytes of the last reply and nRsplen their count.
     * pTotalRx holds the received frame bytes up to where parsing finished.
     */
    static byte pResponseData[];
    public static volatile int nRsplen;
    static byte pTotalRx[];
    /**
     * Persistent socket used by SocketSndRcv; OpenSocket creates it unconnected and CloseSocket
     * sets it to null.
     */
    static Socket m_hSock;
    static String strStatus;
    /**
     * The receive thread sets this true once a full frame is parsed; GetResponseData polls it.
     */
    static volatile boolean bRecvOK;
    /**
     * Only stores the address and allocates state, making no connection; the socket connects on
     * the first SocketSndRcv.
     */
    public static int OpenSocket(String ipaddress)
    {
    	mIpAddress = ipaddress; //ip addres内容
    	mPort = 9200;
        m_hSock = new Socket();
        pResponseData =  new byte[2048];
        pTotalRx =  new byte[2048];
        return 1;
    }
    
    /**
     * OpenSocket must have run first, or m_hSock.isConnected throws NullPointerException.
     * Afterwards m_hSock is null, so OpenSocket must run again before SocketSndRcv.
     */
    public static int CloseSocket()
    {
        try {
        	if (m_hSock.isConnected())
        	{
        		m_hSock.close();        		
        	}
			m_hSock = null;
        	
		} catch (IOException e) {
			e.printStackTrace();
		}
        return 1;
    }
    static OutputStream nOutput;
    static InputStream  nInput;
    /**
     * Parser state: STEP_NONE waits for the 0x1b start byte, STEP_HEADER collects the 11-byte
     * header, STEP_DATA copies the payload and STEP_END waits for the end byte; none sets
     * STEP_ESCAPE.
     */
    static int nProcStep;
    /**
     * Resets the shared result fields, runs the exchange on a new thread and returns 0 before any
     * reply arrives. strStatus reads "3030" until a header is parsed.
     */
    public static int NetSendRecv(byte[] data,String value)
    {
        nRsplen = 0;
        bRecvOK = false;        
        nProcStep = CommonConst.STEP_NONE;
        strStatus = "3030";
        
    	new Thread() {
            public void run() {
            	Looper.prepare();
                try {
	                
	                pResponseData =  new byte[2048];
	                pTotalRx = new byte[2048];
	                // Creates a new socket per call, kept in static mSocket so the catch blocks
	                // can close it; it is closed after the reply is parsed.
	                mSocket = new Socket();
	                InetAddress serverAddr = InetAddress.getByName(mIpAddress);
	                InetSocketAddress sockaddr = new InetSocketAddress(serverAddr, mPort);
	                mSocket.connect(sockaddr, 2500); // 2.5 second timeout        	                
                
                if (mSocket.isConnected())//通訊端已連線
                {
	                OutputStream output = mSocket.getOutputStream();
	                output.write(data, 0, data.length);//第0個byte資料開始寫入，共寫data.length個byte資料                
	                InputStream input = mSocket.getInputStream();               
	                byte[] buffer = new byte[pTotalRx.length];
	                byte[] buf = new byte[1024];//接收暫存byte
	                byte[] lenByte = new byte[4];
	                byte[] nStatus = new byte[2];
	                
	                Arrays.fill(pResponseData, (byte) 0);
	                int nRecvIndex = 0;
	                int nLen = 0;	                
	                // Reads arrive in chunks of up to 1024 bytes. The loop walks each chunk byte
	                // by byte and reads again until bRecvOK is set, so a frame split over several
	                // reads is still assembled. A connection closed before the end byte fails.
	                int len = input.read(buf, 0, 1024);
		                while (bRecvOK==false) {
			                if (len < 0)
			                	throw new IOException("Connection closed");
			                for(int i = 0; i < len; i++) {
			                	byte rxByte = buf[i];
			                	// buffer collects the frame from its start byte at index 0; bytes
			                	// before it are dropped. Overrunning 2048 bytes throws, the
			                	// socket is closed and bRecvOK stays false, so GetResponseData
			                	// runs to its timeout.
			                	if (nRecvIndex >= buffer.length)
			                		throw new IOException("Response too long");
			                	buffer[nRecvIndex] = rxByte;
			                	nRecvIndex++;
			                	if (nProcStep == CommonConst.STEP_NONE)				//等待Start byte
					        	{
					        		if (rxByte == 0x1b)
					        		{
					        			nProcStep = CommonConst.STEP_HEADER;
					        		}
					        		else
					        			nRecvIndex = 0;
					        	}	        	
					        	else
					        	if (nProcStep == CommonConst.STEP_HEADER)	        		//取得相關status
					        	{
					        		// The header fields are taken at fixed offsets from the start
					        		// byte at buffer[0] (ID at 1-4, status at 5-6, payload length
					        		// at 7-10).
					        		if (nRecvIndex == 11)
					        		{
						        		System.arraycopy(buffer,5,nStatus,0, 2);
						        		System.arraycopy(buffer,7,lenByte,0, 4);
						        		strStatus = CommonUtils.toHexString(nStatus);//2個byte資料轉成String
						                
						                nLen = CommonUtils.fromByteArray(lenByte);
						                // A negative length or one above 2048 goes to the
						                // IOException path; zero skips the payload step. Example:
						                // with length 3, the next three bytes fill pResponseData
						                // (nRsplen 1, 2, 3) and the following byte finishes in
						                // STEP_END.
						                if (nLen < 0 || nLen > pResponseData.length)
						                	throw new IOException("Invalid response length: " + nLen);
						                if (nLen == 0)
						                	nProcStep = CommonConst.STEP_END;
						                else
						                	nProcStep = CommonConst.STEP_DATA;
					        		}
					        	}
					        	else
					        	if (nProcStep == CommonConst.STEP_DATA)			//紀錄相關的Data內容
					        	{
					        		pResponseData[nRsplen++] = rxByte;
					        		if (nRsplen >= nLen)
					        			nProcStep = CommonConst.STEP_END;					        		
					        	}
					        	else					        	
					        	if (nProcStep == CommonConst.STEP_END)				//取得End byte
					        	{
					        		// pTotalRx receives every frame byte before the end byte.
					        		System.arraycopy(buffer,0,pTotalRx,0, nRecvIndex - 1);//第0個byte資料開始copy
					        		bRecvOK = true;
					        	}
			                }
			                
			                Log.i("AsyncTask", "doInBackground: Got some data: " + buffer.toString());
			                if (bRecvOK==false)
			                	len = input.read(buf, 0, 1024);
					    }		                				                					               				                
                }
                  mSocket.close();                	
              } catch (IOException e) {
	                  if (mSocket.isConnected())
	                  {
	                   try {

	                     mSocket.close();
				
						} catch (IOException e1) {
							e1.printStackTrace();
						}
	                  }

	              } catch (Exception e) {
		                  if (mSocket.isConnected())
		                  {
		                   try {

		                     mSocket.close();
					
							} catch (IOException e1) {
								e1.printStackTrace();
							}
		                  }

              }
              
            }}.start();      
        return 0;
    }
    
    /**
     * Runs the same parser as NetSendRecv but on the persistent m_hSock. It connects only when
     * that socket is unconnected or closed, and leaves it open for the next call. It first clears
     * both result buffers and presets strStatus to "FFFF", and it relies on OpenSocket having
     * allocated m_hSock and the buffers.
     */
    public static int SocketSndRcv(byte[] data,String value)
    {
        nRsplen = 0;
        bRecvOK = false;        
        nProcStep = CommonConst.STEP_NONE;
        strStatus = "FFFF";
        
    	new Thread() {
            public void run() {
            	Looper.prepare();
                try {
	                
	                Thread.sleep(10);
                if (m_hSock.isConnected() == false || m_hSock.isClosed() == true)
                {
	                // A socket closed by an earlier failure cannot connect again.
	                if (m_hSock.isClosed())
	                	m_hSock = new Socket();
	                InetAddress serverAddr = InetAddress.getByName(mIpAddress);
	                InetSocketAddress sockaddr = new InetSocketAddress(serverAddr, mPort);
	                m_hSock.connect(sockaddr, 2500); // 2.5 second timeout        	                
                }
                if (m_hSock.isConnected())//通訊端已連線
                {
	                nOutput = m_hSock.getOutputStream();
	                nOutput.write(data, 0, data.length);//第0個byte資料開始寫入，共寫data.length個byte資料
	                nOutput.flush();
	                nInput = m_hSock.getInputStream();               
	                // Reads take 50 bytes at a time; buffer holds a frame as long as pTotalRx.
	                byte[] buffer = new byte[pTotalRx.length];
	                byte[] buf = new byte[100];//接收暫存byte
	                byte[] lenByte = new byte[4];
	                byte[] nStatus = new byte[2];
	                
	                Arrays.fill(pResponseData, (byte) 0);
	                Arrays.fill(pTotalRx, (byte) 0);
	                int nRecvIndex = 0;
	                int nLen = 0;	                
	                int len = nInput.read(buf, 0, 50);
		                while (bRecvOK==false) {
			                if (len < 0)
			                	throw new IOException("Connection closed");
			                for(int i = 0; i < len; i++) {
			                	byte rxByte = buf[i];
			                	if (nRecvIndex >= buffer.length)
			                		throw new IOException("Response too long");
			                	buffer[nRecvIndex] = rxByte;
			                	nRecvIndex++;
			                	if (nProcStep == CommonConst.STEP_NONE)				//等待Start byte
					        	{
					        		if (rxByte == 0x1b)
					        		{
					        			nProcStep = CommonConst.STEP_HEADER;
					        		}
					        		else
					        			nRecvIndex = 0;
					        	}	        	
					        	else
					        	if (nProcStep == CommonConst.STEP_HEADER)	        		//取得相關status
					        	{
					        		if (nRecvIndex == 11)
					        		{
						        		System.arraycopy(buffer,5,nStatus,0, 2);
						        		System.arraycopy(buffer,7,lenByte,0, 4);
						        		strStatus = CommonUtils.toHexString(nStatus);//2個byte資料轉成String
						                
						                nLen = CommonUtils.fromByteArray(lenByte);
						                if (nLen < 0 || nLen > pResponseData.length)
						                	throw new IOException("Invalid response length: " + nLen);
						                if (nLen == 0)
						                	nProcStep = CommonConst.STEP_END;
						                else
						                	nProcStep = CommonConst.STEP_DATA;
					        		}
					        	}
					        	else
					        	if (nProcStep == CommonConst.STEP_DATA)			//紀錄相關的Data內容
					        	{
					        		pResponseData[nRsplen++] = rxByte;
					        		if (nRsplen >= nLen)
					        			nProcStep = CommonConst.STEP_END;					        		
					        	}
					        	else					        	
					        	if (nProcStep == CommonConst.STEP_END)				//取得End byte
					        	{
					        		System.arraycopy(buffer,0,pTotalRx,0, nRecvIndex - 1);//第0個byte資料開始copy
					        		bRecvOK = true;
					        	}
					        	
			                }
			                
			                Log.i("AsyncTask", "doInBackground: Got some data: " + buffer.toString());
			                if (bRecvOK==false)
			                	len = nInput.read(buf, 0, 50);
					    }		                				                					               				                
                }
              } catch (IOException e) {
	                  // On failure the shared socket is closed and bRecvOK stays false, so the
	                  // waiting caller sees whatever count nRsplen had reached.
	                  if (m_hSock.isConnected())
	                  {
	                   try {

                	   m_hSock.close();	
						} catch (IOException e1) {
							e1.printStackTrace();
						}
	                  }

	              } catch (Exception e) {
		                  if (m_hSock.isConnected())
		                  {
		                   try {

                   m_hSock.close();	
							} catch (IOException e1) {
								e1.printStackTrace();
							}
		                  }

              }
              
            }}.start();      
        return 0;
    }
    static Socket mSocket;
    /**
     * Parses a complete frame already in buffer, using the same header offsets, and sets
     * strStatus. It copies the payload from offset 11 into pResponseData and sets nRsplen. If the
     * length is negative, longer than buffer holds after the header, or over 2048, the payload
     * fields are left as they were.
     */
    private static void setOutput(byte[] buffer) {

        byte[] lenByte = new byte[4];
        byte[] nStatus = new byte[2];

        
        System.arraycopy(buffer,5,nStatus,0, 2);
        System.arraycopy(buffer,7,lenByte,0, 4);
        strStatus = CommonUtils.toHexString(nStatus);//2個byte資料轉成String
        
        int nLen = CommonUtils.fromByteArray(lenByte);
        if (nLen < 0 || nLen > buffer.length - 11 || nLen > pResponseData.length)
            return;
		if(nLen > 0){  
			Arrays.fill(pResponseData, (byte) 0);
			System.arraycopy(buffer,11,pResponseData,0, nLen);
			nRsplen = nLen;
		}
    }
    
    /**
     * Reads the same length field and logs the payload as hex; it changes no shared state.
     */
    static void response(String ip, byte[] buffer) {
        byte[] lenByte = new byte[4];
        System.arraycopy(buffer,7,lenByte,0, 4);
        int nLen = CommonUtils.fromByteArray(lenByte);//4個byte資料轉int
        Log.d("recive","setOutput : "+nLen );
        if (nLen < 0 || nLen > buffer.length - 11)
            return;
        byte[] nData = new byte[nLen];
		if(nLen > 0){  
			System.arraycopy(buffer,11,nData,0, nLen);
			Log.d("recive","setOutput : "+CommonUtils.toHexString(nData) );// 资料转String
		}
          
    }
    
    /**
     * Polls bRecvOK every 100 ms for up to nTimeout/100 rounds, then copies nRsplen payload bytes
     * into rx, which must be that large. Example: nTimeout 1000 gives 10 rounds, and the loop
     * exits after the 11th sleep, about 1100 ms. Even a finished reply costs one sleep. On timeout
     * it returns whatever count the thread reached, possibly 0.
     */
    public static int GetResponseData(byte[] rx,int nTimeout)
    {
        boolean bWaitingResponse = true;
        int nWaitCount = 0;
        int nMaxWaitCount = nTimeout/100;
        do
        {
            nWaitCount++;
            if ( bRecvOK == true )
            	bWaitingResponse = false;
            if (nWaitCount > nMaxWaitCount)   
            	bWaitingResponse = false;            
            ssleep(100);
            
        } while(bWaitingResponse);
        System.arraycopy(pResponseData, 0, rx, 0, nRsplen);               
        return nRsplen;
    }
    public static void ssleep(int ms) {
        try {
        	Thread.sleep(ms);
        } catch (InterruptedException ie) {
        }
    }
    /**
     * Returns hex of all 2048 bytes of pTotalRx, trailing zeros included, not just the received
     * frame.
     */
    public static String GetDeviceResponseData()
    {
    	return CommonUtils.toHexString(pTotalRx);    	
    }
    public static int GetResponseLen()
    {
    	return nRsplen;    	
    }
    /**
     * Returns header status bytes 5-6 as hex, or the preset "3030" or "FFFF" when no header has
     * been parsed since the last send.
     */
    public static String GetResultCode()
    {
    	return strStatus;
    }
    
    /**
     * Changes the target only for future connections and resets the port to 9200; an already
     * connected m_hSock keeps its current peer.
     */
    public static int SetIpAddress(String mIP)
	{
	    	mIpAddress = mIP; //ip addres内容
	    	mPort = 9200;
	        return 1;
	}

}
