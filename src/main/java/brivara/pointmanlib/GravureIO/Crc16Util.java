/*
 * Computes two 16-bit CRC variants over byte arrays and formats bytes as hex text. CRC16_BUYPASS
 * and CRC16_BUYPASS_ALL run the same MSB-first loop with polynomial 0x8005 and initial value 0,
 * and getCrc16 runs an LSB-first loop with initial 0xFFFF and reflected polynomial 0xA001. Every
 * checksum passes through intToBytes, which keeps only the low 16 bits, high byte first.
 */
package brivara.pointmanlib.GravureIO;

public class Crc16Util {

    public static byte[] CRC16_BUYPASS_ALL(byte[] data, int len) {
        int crc = 0x0000;
        int polynomial = 0x8005;
        for (int i = 0; i < len; i++) {
            // data[i] is sign-extended, so negative bytes set bits above 15, and left shifts push
            // more bits up there; none of these ever reach bits 0-15, so the masking in intToBytes
            // gives the correct result.
            int tmp = data[i] << 8;
            crc = (crc ^ tmp);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ polynomial;
                } else {
                    crc = (crc << 1);
                }
            }
        }
        // The result is the first len input bytes followed by the two CRC bytes, so it is two
        // bytes longer than len.
        byte[] dataWithCrc = new byte[len + 2];
        System.arraycopy(data, 0, dataWithCrc, 0, len);
        System.arraycopy(intToBytes(crc), 0, dataWithCrc, len, 2);
        return dataWithCrc;
    }

    public static byte[] CRC16_BUYPASS(byte[] data, int len) {
        int crc = 0x0000;
        int polynomial = 0x8005;
        for (int i = 0; i < len; i++) {
            int tmp = data[i] << 8;
            crc = (crc ^ tmp);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ polynomial;
                } else {
                    crc = (crc << 1);
                }
            }
        }
        return intToBytes(crc);
    }

    private static byte[] getData(byte[] data) {
        // Appends the getCrc16 checksum to the whole array.
        byte[] crc = getCrc16(data);
        byte[] temp = new byte[data.length + crc.length];
        System.arraycopy(data, 0, temp, 0, data.length);
        System.arraycopy(crc, 0, temp, data.length, crc.length);
        return temp;
    }

    public static byte[] getCrc16(byte[] arr) {
        int len = arr.length;
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            // Since & binds tighter than ^, and ^ tighter than |, the high byte is kept and the
            // input byte is XORed into the low byte; the 0xFF mask stops sign extension.
            crc = ((crc & 0xFF00) | (crc & 0x00FF) ^ (arr[i] & 0xFF));
            for (int j = 0; j < 8; j++) {

                if ((crc & 0x0001) > 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else
                    crc = crc >> 1;
            }
        }
        return intToBytes(crc);
    }

    /**
     * 转为十六进制字符串
     *
     * @param bytes
     * @return String
     */
    public static String byteTo16String(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (byte item : bytes) {
            sb.append(byteTo16String(item));
        }
        return sb.toString();
    }

    /**
     * 转为十六进制字符串
     *
     * @param item
     * @return
     */
    public static String byteTo16String(byte item) {
        // Each byte becomes two lowercase hex digits plus a trailing space, for example -1 becomes
        // 255, giving "ff ", and 10 becomes "0a ".
        StringBuffer sb = new StringBuffer();
        if (item < 0) {
            //负值，要加上256转化
            sb.append(Integer.toString(256 + item, 16) + " ");
        } else if (item == 0) {
            sb.append("00 ");
        } else if (item > 0x0 && item <= 0xF) {
            //补0
            sb.append("0" + Integer.toString(item, 16) + " ");
        } else if (item > 0xF) {
            //高位字节不用补0
            sb.append(Integer.toString(item, 16) + " ");
        }
        return sb.toString();
    }

    private static byte[] intToBytes(int n) {
        byte[] b = new byte[2];

        b[0] = (byte) ((n >> 8) & 0xFF);
        b[1] = (byte) (n & 0xFF);

        return b;
    }

}
