/*
 * Integer codes naming the stages of a step sequence: none, escape, header, data and end.
 */
package brivara.pointmanlib.PrinterIO;

public class CommonConst {

	public static final int STEP_NONE = 0x00;
	public static final int STEP_ESCAPE = 0x01;
	public static final int STEP_HEADER = 0x02;
	public static final int STEP_DATA = 0x03;
	public static final int STEP_END = 0x04;

}
