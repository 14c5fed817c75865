/*
 * Declares native entry points implemented in the CardDesigner library. The static block loads
 * that library when the class is first initialised, and a load failure surfaces as
 * UnsatisfiedLinkError.
 */
package brivara.pointmanlib.PrinterIO;

/**
 * C++ Library call
 *
 */


public class PointManJNI {

    public  native byte[] PrintCommand(int _param1, byte[] _param2, String _param3, String _param4, String _param5, String _param6);
    public  native byte[] GetCommandBYTE(int _param1, byte[] _param2, int _param3);

    public native String SetNetworkInfo(String ip, int port);
    public native String SetConnect(boolean bConnect);

    static {
        System.loadLibrary("CardDesigner");
    }
}
