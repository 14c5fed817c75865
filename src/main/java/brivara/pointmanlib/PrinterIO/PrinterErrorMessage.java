/*
 * Keeps the last printer reply bytes and the last status code in static fields shared across the
 * library, and turns a status code into a display string of the form " [NN] :: NAME".
 * getErrMessage takes the code either from CommonIO.getResultCode or from its caller and stores it
 * in stCode. It then maps the code through a switch to a label and saves the finished string in
 * strErrMsg. Because all of this state is static, each call overwrites what the previous one
 * stored, and Other_Process reads stCode back as the result of its insert and eject commands.
 * Codes without a case get only the bracketed number.
 */
package brivara.pointmanlib.PrinterIO;

import java.util.Arrays;

@SuppressWarnings("ALL")
public class PrinterErrorMessage{

    /**
     * Count of valid bytes at the front of rxData; it is set to 0 after an empty or negative
     * length.
     */
    public static int rxlen;
    /**
     * Fixed 256-byte buffer reused for every reply. After a successful setRxdata, bytes past rxlen
     * are zero.
     */
    public static byte[] rxData = new byte[256];
    /**
     * Last status code chosen by getErrMessage or set by SetStatusCode.
     */
    public static int stCode;
    /**
     * Copy of the last string getErrMessage returned. It is null until that method has run once.
     */
    public static String strErrMsg;

    /**
     * rlen must not exceed 256 or rxdata.length. Otherwise System.arraycopy throws
     * IndexOutOfBoundsException after rxlen has been set and the buffer zeroed.
     */
    public static void setRxdata(int rlen, byte[] rxdata) {
        if(rlen > 0){
            rxlen = rlen;

            // Zeroing first clears bytes left by a longer earlier reply: after a 10-byte reply and
            // then a 4-byte one, indexes 4 to 9 read 0.
            Arrays.fill(rxData, (byte) 0);
            System.arraycopy(rxdata,0, rxData,0, rlen);

        } else {
            rxlen = 0;
            Arrays.fill(rxData, (byte) 0);
        }
    }

    /**
     * A bRespond of 0 takes the code from CommonIO.getResultCode and ignores iStatus. Any other
     * value uses iStatus as given.
     */
    public static String getErrMessage(int bRespond, int iStatus ) {
        String strErrMessage;

        if (bRespond == 0)
            stCode =CommonIO.getResultCode();
        else
            stCode = iStatus;

        // %02d pads to at least two digits: 7 gives " [07]", 157 gives " [157]", 0 gives " [00]"
        // and -5 gives " [-5]".
        strErrMessage = String.format(" [%02d]", stCode);

        // Cases are matched by value, so their order in the source does not matter. For example,
        // 22 yields " [22] :: TIME_OUT".
        switch (stCode) {
            // Codes 10 to 18 form an unbroken run. 19 has no case and falls to default, giving
            // only " [19]".
            case 10:
                strErrMessage += " :: TPH_OPEN_ERROR";
                break;
            case 11:
                strErrMessage += " :: HEAD_ERROR";
                break;
            case 12:
                strErrMessage += " :: PATH_ERROR";
                break;
            case 13:
                strErrMessage += " :: TPH_TEMP_ERROR";
                break;
            case 14:
                strErrMessage += " :: RIBBON_ERROR";
                break;
            case 15:
                strErrMessage += " :: MEDIA_ERROR";
                break;
            case 16:
                strErrMessage += " :: EEPROM_ERROR";
                break;
            case 17:
                strErrMessage += " :: IC_UP_DOWN_ERROR";
                break;
            case 18:
                strErrMessage += " :: HOPPER_CAM_ERROR";
                break;
            // Every code from 20 through 68 has a case, so the next value with no case after 19 is
            // 69.
            case 20:
                strErrMessage += " :: CMD_ERROR";
                break;
            case 21:
                strErrMessage += " :: INVALID_PARA";
                break;
            case 22:
                strErrMessage += " :: TIME_OUT";
                break;
            case 23:
                strErrMessage += " :: IC_CONTACT_ERROR";
                break;
            case 24:
                strErrMessage += " :: ENCODE_ERROR";
                break;
            case 25:
                strErrMessage += " :: MS_READ_ERROR";
                break;
            case 26:
                strErrMessage += " :: STX_ERROR";
                break;
            case 27:
                strErrMessage += " :: PARITY_ERROR";
                break;
            case 28:
                strErrMessage += " :: ETX_ERROR";
                break;
            case 29:
                strErrMessage += " :: LRC_ERROR";
                break;
            case 30:
                strErrMessage += " :: IC_TIMEOUT";
                break;
            case 31:
                strErrMessage += " :: RF_TIMEOUT";
                break;
            case 32:
                strErrMessage += " :: SAM_TIMEOUT";
                break;
            case 33:
                strErrMessage += " :: NO_CHANGER_OPTION";
                break;
            case 34:
                strErrMessage += " :: CARD_INPUT_TIMEOUT";
                break;
            case 35:
                strErrMessage += " :: RIB_NEAR_END";
                break;
            case 36:
                strErrMessage += " :: RIB_END";
                break;
            case 37:
                strErrMessage += " :: NO_MS_DATA";
                break;
            case 38:
                strErrMessage += " :: RIB_ERROR";
                break;
            case 39:
                strErrMessage += " :: USER_FLASH_ERROR";
                break;
            case 40:
                strErrMessage += " :: MS_JITTER_ERROR";
                break;
            case 41:
                strErrMessage += " :: RFTAG_TIMEOUT";
                break;
            case 42:
                strErrMessage += " :: INCORRECT_ERROR";
                break;
            case 43:
                strErrMessage += " :: PRINTER_LOCKED";
                break;
            case 44:
                strErrMessage += " :: TDES_ERROR";
                break;
            case 45:
                strErrMessage += " :: PASSWORD_ERROR";
                break;
            case 46:
                strErrMessage += " :: PRINT_JOB_FULL";
                break;
            case 47:
                strErrMessage += " :: LMIF_TIMEOUT";
                break;
            case 48:
                strErrMessage += " :: LMIF_NOTREADY";
                break;
            case 49:
                strErrMessage += " :: LMIF_NAK";
                break;
            case 50:
                // Codes 50 to 59 all carry the CH_ prefix. For example, 55 yields " [55] ::
                // CH_CARD_INPUT_JAM".
                strErrMessage += " :: CH_TIMEOUT_ERR";
                break;
            case 51:
                strErrMessage += " :: CH_ACK_TIMEOUT_ERR";
                break;
            case 52:
                strErrMessage += " :: CH_HOME_POS_ERROR";
                break;
            case 53:
                strErrMessage += " :: CH_TURN_UP_ERROR";
                break;
            case 54:
                strErrMessage += " :: CH_CARD_INPUT_TIMEOUT";
                break;
            case 55:
                strErrMessage += " :: CH_CARD_INPUT_JAM";
                break;
            case 56:
                strErrMessage += " :: CH_CARD_JAM";
                break;
            case 57:
                strErrMessage += " :: CH_CHAR_EXIST";
                break;
            case 58:
                strErrMessage += " :: CH_UNKNOWN_POS_ERR";
                break;
            case 59:
                strErrMessage += " :: CH_CARD_OUT_TIMEOUT";
                break;

            // Codes 60 to 68 are the MS_INVALID_ labels, one per track or for JIS_II. For example,
            // 64 yields " [64] :: MS_INVALID_LENGTH_TRACK1".
            case 60:
                strErrMessage += " :: MS_INVALID_TRACK_NO";
                break;
            case 61:
                strErrMessage += " :: MS_INVALID_DATA_TRACK1";
                break;
            case 62:
                strErrMessage += " :: MS_INVALID_DATA_TRACK2";
                break;
            case 63:
                strErrMessage += " :: MS_INVALID_DATA_TRACK3";
                break;
            case 64:
                strErrMessage += " :: MS_INVALID_LENGTH_TRACK1";
                break;
            case 65:
                strErrMessage += " :: MS_INVALID_LENGTH_TRACK2";
                break;
            case 66:
                strErrMessage += " :: MS_INVALID_LENGTH_TRACK3";
                break;
            case 67:
                strErrMessage += " :: MS_INVALID_DATA_JIS_II";
                break;
            case 68:
                strErrMessage += " :: MS_INVALID_LENGTH_JIS_II";
                break;
            // After 72, only 80 has a case before 100, so 73 to 79 and 81 to 99 return the
            // bracketed number alone.
            case 70:
                strErrMessage += " :: IMAGE_INVALID";
                break;
            case 71:
                strErrMessage += " :: IMAGE_PROCESS_ERROR";
                break;
            case 72:
                strErrMessage += " :: TERMINAL_NOT_LOCKED";
                break;
            case 80:
                strErrMessage += " :: FLIPPER_LOCK_ERROR";
                break;

            // Codes 100 to 115 come in TOP then BOTTOM pairs, for example 104 for NONE_TOP and 105
            // for NONE_BOTTOM. 116 has no case, and 117 to 119 add a BOTH variant.
            case 100:
                strErrMessage += " :: LM_HEAT_OVER_TOP_ERR";
                break;
            case 101:
                strErrMessage += " :: LM_HEAT_OVER_BOTTOM_ERR";
                break;
            case 102:
                strErrMessage += " :: LM_CATRIDGE_TOP_ERR";
                break;
            case 103:
                strErrMessage += " :: LM_CATRIDGE_BOTTOM_ERR";
                break;
            case 104:
                strErrMessage += " :: LM_RIBBON_NONE_TOP_ERR";
                break;
            case 105:
                strErrMessage += " :: LM_RIBBON_NONE_BOTTOM_ERR";
                break;
            case 106:
                strErrMessage += " :: LM_RIBBON_RF_TOP_ERR";
                break;
            case 107:
                strErrMessage += " :: LM_RIBBON_RF_BOTTOM_ERR";
                break;
            case 108:
                strErrMessage += " :: LM_RIBBON_SYNC_TOP_ERR";
                break;
            case 109:
                strErrMessage += " :: LM_RIBBON_SYNC_BOTTOM_ERR";
                break;
            case 110:
                strErrMessage += " :: LM_RIBBON_DETECT_TOP_ERR";
                break;
            case 111:
                strErrMessage += " :: LM_RIBBON_DETECT_BOTTOM_ERR";
                break;
            case 112:
                strErrMessage += " :: LM_HEAT_TOP_ERR";
                break;
            case 113:
                strErrMessage += " :: LM_HEAT_BOTTOM_ERR";
                break;
            case 114:
                strErrMessage += " :: LM_HEATMOT_TOP_ERR";
                break;
            case 115:
                strErrMessage += " :: LM_HEATMOT_BOTTOM_ERR";
                break;
            case 117:
                strErrMessage += " :: LM_RIBBON_INSERT_TOP_ERR";
                break;
            case 118:
                strErrMessage += " :: LM_RIBBON_INSERT_BOTTON_ERR";
                break;
            case 119:
                strErrMessage += " :: LM_RIBBON_INSERT_BOTH_ERR";
                break;

            // 121 to 127 each have their own IC_ label, while 120 has no case.
            case 121:
                strErrMessage += " :: IC_UNKNOWN_DRV_OR_CMD";
                break;
            case 122:
                strErrMessage += " :: IC_OPER_IMPOS_THIS_DRV";
                break;
            case 123:
                strErrMessage += " :: IC_INCORRECT_NO_ARG";
                break;
            case 124:
                strErrMessage += " :: IC_READER_COMMAND_UNKNOWN";
                break;
            case 125:
                strErrMessage += " :: IC_RES_TOO_LONG_BUFFER";
                break;
            case 126:
                strErrMessage += " :: IC_RES_ERR_CARD_RESET";
                break;
            case 127:
                strErrMessage += " :: IC_MESSAGE_TO_LONG";
                break;
            // Fall-through gives every value from 128 to 159 except 157 the same label; for
            // example, 140 yields " [140] :: IC_ABNORMAL_BEHAVIOR". 157 has its own case below, so
            // listing it here too would be a duplicate case label and would not compile.
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 158:
            case 159:
                strErrMessage += " :: IC_ABNORMAL_BEHAVIOR";
                break;
            case 157:
                strErrMessage += " :: IC_CARD_NOT_PRESENT_MUTE";
                break;

            // 181 to 183 and 185 are covered here, and 187 and 188 near the end of the switch. 160
            // to 180, 184, 186 and 189 have no case.
            case 181:
                strErrMessage += " :: NO_CARD_IN_HOPPER (warnning)";
                break;
            case 182:
                strErrMessage += " :: RIB_ADJUST_ERROR";
                break;
            case 183:
                strErrMessage += " :: USB_CABLE_DISCONECT_ERROR";
                break;
            case 185:
                strErrMessage += " :: MODULE_NON_EXISTENT";
                break;



            // 190 to 209 are covered with no gap. Several of these are BOTH counterparts of TOP
            // and BOTTOM pairs in the 100s, such as 194 for the RIBBON_NONE pair at 104 and 105.
            case 190:
                strErrMessage += " :: LM_HEAT_OVER_BOTH_ERR";
                break;
            case 191:
                strErrMessage += " :: LM_HOPPER_CARD_NONE_ERR";
                break;

            case 192:
                strErrMessage += " :: LM_COVER_ERR";
                break;
            case 193:
                strErrMessage += " :: LM_CATRIDGE_BOTH_ERR";
                break;
            case 194:
                strErrMessage += " :: LM_RIBBON_NONE_BOTH_ERR";
                break;
            case 195:
                strErrMessage += " :: LM_RIBBON_RF_BOTH_ERR";
                break;
            case 196:
                strErrMessage += " :: LM_RIBBON_MODE_ERR";
                break;
            case 197:
                strErrMessage += " :: LM_RIBBON_SYNC_ BOTH_ERR";
                break;
            case 198:
                strErrMessage += " :: LM_CARD_JAM_ERR";
                break;
            case 199:
                strErrMessage += " :: LM_RIBBON_DETECT_BOTH_ERR";
                break;
            case 200:
                strErrMessage += " :: LM_CARD_JAM_LM_ERR";
                break;
            case 201:
                strErrMessage += " :: LM_HEAT_ BOTH_ERR";
                break;
            case 202:
                strErrMessage += " :: LM_HEATMOT_ BOTH_ERR";
                break;
            case 203:
                strErrMessage += " :: LM_BCC_ERROR";
                break;
            case 204:
                strErrMessage += " :: LM_ETX_ERROR";
                break;
            case 205:
                strErrMessage += " :: LM_W10_ERROR";
                break;
            case 206:
                strErrMessage += " :: LM_CONNECTION_ERR";
                break;
            //RIBBON에 대한 경고
            case 207:
                // 207, 208 and 209 follow the same TOP, BOTTOM, BOTH order as the other paired
                // codes.
                strErrMessage += " :: LM_RIBBON_END_OR_SEN_TOP_ERR";
                break;
            case 208:
                strErrMessage += " :: LM_RIBBON_END_OR_SEN_BOTTOM_ERR";
                break;
            case 209:
                strErrMessage += " :: LM_RIBBON_END_OR_SEN_BOTH_ERR";
                break;

            // 210 to 222 have no case. 223 to 229 are contiguous, and 227 to 229 repeat the TOP,
            // BOTTOM, BOTH order.
            case 223:
                strErrMessage += " :: PRT_INCORECT_TAG_ERR";
                break;
            case 224:
                strErrMessage += " :: PRT_RIBBON_SYNC_ERR";
                break;
            case 225:
                strErrMessage += " :: UNKNOWN_RIB_ERR1";
                break;
            case 226:
                strErrMessage += " :: UNKNOWN_RIB_ERR2";
                break;

            case 227:
                strErrMessage += " :: LM_RIBBON_END_SEARCH_TOP_ERR";
                break;
            case 228:
                strErrMessage += " :: LM_RIBBON_END_SEARCH_BOTTM_ERR";
                break;
            case 229:
                strErrMessage += " :: LM_RIBBON_END_SEARCH_BOTH_ERR";
                break;
            // 250, 251, 233, 187 and 188 appear after 229, out of numeric order, which has no
            // effect on which case matches.
            case 250:
                strErrMessage += " :: RIBBON_TAG_EXPIRED";
                break;
            case 251:
                strErrMessage += " :: RIBBON_TAG_BLACKLIST";
                break;
            case 233:
                strErrMessage += " :: CLEAN_WARNING";
                break;
            case 187:
                strErrMessage += " :: NOT_RETRACT_CARD_ERR";
                break;
            case 188:
                strErrMessage += " :: PRINTER_CARD_EXIST_ERR";
                break;
            // Any value without a case, including 0 to 9, negatives and anything above 251, keeps
            // the bare prefix, for example " [00]" for 0 or " [252]".
            default:

        }

        // The code and the string both stay in static fields until the next call overwrites them.
        strErrMsg = strErrMessage;
        return strErrMessage;
    }

    /**
     * This instance method writes the static field. Calling it on any instance changes the code
     * every caller sees, including the value InsertCard and EjectCard return.
     */
    public void SetStatusCode(int statusCode){
        stCode = statusCode;
    }

}
