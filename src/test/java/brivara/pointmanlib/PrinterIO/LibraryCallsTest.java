package brivara.pointmanlib.PrinterIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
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
    public void configStatusAndRfCallsGetTheStandInsAnswers() {
        Config_Process.ReturnValue value = new Config_Process.ReturnValue();
        assertEquals(0, Config_Process.getGMA(value));
        assertTrue(value.strVal, value.strVal.matches("00:1A:4B(:[0-9A-F]{2}){3}"));

        List<String> status = new ArrayList<>();
        Config_Process.getStatus(status);
        assertEquals("[0, 0, 1000]", status.toString());
        assertEquals(0, Other_Process.InsertCard(1));
        Config_Process.getStatus(status);
        assertEquals("16", status.get(1));
        assertEquals(0, Config_Process.setSCF(2));

        assertEquals(0, RF_Process.sendRMPCmd(value));
        assertEquals(0, RF_Process.sendRPOCmd(value));
        assertEquals(0, RF_Process.sendRMWCmd(value, new byte[] { 1, 2, 3, 4 }));
        assertEquals(0, RF_Process.sendRMRCmd(value));
        assertEquals(0, RF_Process.sendRPFCmd(value));
        assertEquals(0, Config_Process.sendGPCCmd(value));
        assertEquals("0", value.strVal);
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
        assertEquals(2, printer.count("GPS"));
        NetworkSendRecvProcess.CloseSocket();
    }

    @Test
    public void unknownCommandIsRefusedWithCmdError() throws Exception {
        CommonIO.SendRecvData(CommonUtils.getCommand("!XYZ"), new byte[16], 4000);
        assertEquals(20, CommonIO.getResultCode());
        assertEquals(" [20] :: CMD_ERROR", PrinterErrorMessage.strErrMsg);
    }
}
