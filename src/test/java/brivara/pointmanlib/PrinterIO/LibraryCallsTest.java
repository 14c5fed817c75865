package brivara.pointmanlib.PrinterIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brivara.pointmanlib.TcpipInterface.NetworkSendRecvProcess;
import standin.CardPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** pointmanlib's calls that no screen makes, over TCP/IP against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CardPrinter printer;

    @Before
    public void serve() throws Exception {
        printer = CardPrinter.standard(tmp.newFolder());
        printer.serve();
        NetworkSendRecvProcess.SetIpAddress("127.0.0.1");
        CommonIO.SetConnectionType(1);
    }

    @After
    public void close() {
        printer.close();
    }

    @Test
    public void configStatusAndRfCallsGetTheStandInsAnswers() throws Exception {
        Config_Process.ReturnValue value = new Config_Process.ReturnValue();
        assertEquals(0, Config_Process.getGMA(value));
        // getGMA fills strVal with colon-separated upper-case hex pairs, and GetData("GMA")
        // returns the same string without the colons.
        assertTrue(value.strVal, value.strVal.matches("00:1A:4B(:[0-9A-F]{2}){3}"));
        assertEquals(value.strVal.replace(":", ""), Config_Process.GetData("GMA"));
        byte[] reply = new byte[16];
        // SendRecvDataEx returns the payload length, here ten ASCII digits read into a 16-byte
        // buffer.
        assertEquals(10, CommonIO.SendRecvDataEx(CommonUtils.getCommand("!GPS"), reply, 16));
        assertEquals("5012345678", new String(reply, 0, 10));

        List<String> status = new ArrayList<>();
        Config_Process.getStatus(status);
        // getStatus refills the same list; after InsertCard(1), its second entry goes from 0 to
        // 16.
        assertEquals("[0, 0, 1000]", status.toString());
        assertEquals(0, Other_Process.InsertCard(1));
        Config_Process.getStatus(status);
        assertEquals("16", status.get(1));
        assertEquals(0, Config_Process.setSCF(2));

        // Each RF call returns 0 and reuses the same ReturnValue; only the last strVal, from
        // sendGPCCmd, is checked.
        assertEquals(0, RF_Process.sendRMPCmd(value));
        assertEquals(0, RF_Process.sendRF_ReadCmd(value));
        assertEquals(0, RF_Process.sendRPOCmd(value));
        assertEquals(0, RF_Process.sendRMWCmd(value, new byte[] { 1, 2, 3, 4 }));
        assertEquals(0, RF_Process.sendRMRCmd(value));
        assertEquals(0, RF_Process.sendRPFCmd(value));
        assertEquals(0, Config_Process.sendGPCCmd(value));
        assertEquals("0", value.strVal);
    }

    @Test
    public void settingsAreFoundByTheTextOfTheirNames() {
        Config_Process.ReturnValue value = new Config_Process.ReturnValue();
        // new String makes a distinct object, so the name lookup has to compare text rather than
        // references. GetData("GCV") then returns the value read last.
        assertEquals(0, Config_Process.getGCV(new String("TPH"), value));
        assertEquals("2800", value.strVal);
        assertEquals("2800", Config_Process.GetData("GCV"));
        assertEquals(0, Config_Process.setSCV(new String("MAGENTA"), 9));
        assertEquals(9, printer.setting(0x10));
        // EJECT with 30 is refused with -1, and the printer's 0x55 setting stays 0.
        assertEquals(-1, Config_Process.setSCV("EJECT", 30));
        assertEquals(0, printer.setting(0x55));
    }

    @Test
    public void aFrameCutShortEndsTheExchangeAndTheNextOneConnectsAgain() throws Exception {
        // A device at another loopback address sends five bytes of a reply, then hangs up.
        try (ServerSocket cutting = new ServerSocket(9200, 50, InetAddress.getByName("127.0.0.2"))) {
            Thread device = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = cutting.accept()) {
                        s.getInputStream().read(new byte[64]);
                        s.getOutputStream().write(new byte[] { 0x1B, '!', 'G', 'P', 'S' });
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            device.start();
            NetworkSendRecvProcess.SetIpAddress("127.0.0.2");
            // The one-shot NetSendRecv path hits the truncated frame, and GetResponseData gives 0
            // within its 500 ms.
            NetworkSendRecvProcess.NetSendRecv(CommonUtils.getCommand("!GPS"), "GPS");
            assertEquals(0, NetworkSendRecvProcess.GetResponseData(new byte[2048], 500));
            // The persistent-socket path meets the same cut and also yields 0.
            NetworkSendRecvProcess.OpenSocket("127.0.0.2");
            NetworkSendRecvProcess.SocketSndRcv(CommonUtils.getCommand("!GPS"), "GPS");
            assertEquals(0, NetworkSendRecvProcess.GetResponseData(new byte[2048], 500));
            device.join(5000);
        }
        // Waits up to five seconds until no live thread has a NetworkSendRecvProcess frame on its
        // stack, so the receive threads of both cut exchanges must have ended.
        long deadline = System.currentTimeMillis() + 5000;
        while (Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                Arrays.toString(stack).contains(NetworkSendRecvProcess.class.getName()))) {
            assertTrue("a receive thread still runs", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }

        NetworkSendRecvProcess.SetIpAddress("127.0.0.1");
        byte[] reply = new byte[2048];
        NetworkSendRecvProcess.SocketSndRcv(CommonUtils.getCommand("!GPS"), "GPS");
        assertEquals(10, NetworkSendRecvProcess.GetResponseData(reply, 3000));
        NetworkSendRecvProcess.CloseSocket();
    }

    @Test
    public void persistentSocketCarriesSeveralExchanges() {
        NetworkSendRecvProcess.OpenSocket("127.0.0.1");
        byte[] reply = new byte[2048];
        for (int i = 0; i < 2; i++) {
            NetworkSendRecvProcess.SocketSndRcv(CommonUtils.getCommand("!GPS"), "GPS");
            assertEquals(10, NetworkSendRecvProcess.GetResponseData(reply, 3000));
            assertEquals("5012345678", new String(reply, 0, 10));
        }
        // The printer counted exactly the two GPS requests sent over the socket opened once above.
        assertEquals(2, printer.count("GPS"));
        NetworkSendRecvProcess.CloseSocket();
    }

    @Test
    public void unknownCommandIsRefusedWithCmdError() throws Exception {
        // An unknown command sets result code 20, and strErrMsg carries that code and the name
        // CMD_ERROR.
        CommonIO.SendRecvData(CommonUtils.getCommand("!XYZ"), new byte[16], 4000);
        assertEquals(20, CommonIO.getResultCode());
        assertEquals(" [20] :: CMD_ERROR", PrinterErrorMessage.strErrMsg);
    }
}
