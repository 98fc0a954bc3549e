/*
 * Defines the fixed catalogue of MP device operations. Each constant is built once through
 * MpOperation.Builder and pairs a symbolic name and a one-byte op code with request and response
 * parameter ranges. In those ranges the first value is the start offset, as the "offset 2" and
 * "offset 4" variants show. Op codes 57, 11 and 30 each appear in several constants that differ
 * only in that start offset, so one kind of reply can be read from different positions.
 * GET_FIRMWARE sends a fixed parameter template instead of a request range, and LOGOUT declares no
 * ranges at all.
 */
package ch.evvarix.nfcapp.devcom.impl;

/**
 * Declared final and holds only static constants, which are created in declaration order when the
 * class is first initialized. Variants of one op code also share one symbolic name, so the name
 * alone does not tell which offset a constant reads. When adding an operation, keep the op code
 * and ranges consistent with any variant that already uses the same code.
 */
public final class MpOperations {

	/** MP_GET_NEXT_BLOCK */
	public static final MpOperation GET_NEXT_BLOCK = new MpOperation.Builder()
			.setSymbolicName("MP_Get_NextBlock")
			.setOpCode((byte) 113)
			.setRequestParameterRange(0, 1)
			.setResponseParameterRange(0, 7)
			.build();

	/** MP_GET_SERIAL_NO */
	public static final MpOperation GET_SERIES_NO = new MpOperation.Builder()
			.setSymbolicName("MP_Get_SeriesNo")
			.setOpCode((byte) 50)
			.setResponseParameterRange(0, 7)
			.build();

	/** MP_GET_MP_ADDRESS */
	public static final MpOperation GET_MP_ADDRESS = new MpOperation.Builder()
			.setSymbolicName("MP_Get_MP_Address")
			.setOpCode((byte) 13)
			.setResponseParameterRange(0, 1)
			.build();

	/** MP_GET_V_RELATIVE, response read from offset 2 */
	public static final MpOperation GET_V_RELATIVE_OFFSET_2 = new MpOperation.Builder()
			.setSymbolicName("MP_Get_VRelative")
			.setOpCode((byte) 57)
			.setResponseParameterRange(2, 2)
			.build();

	/** MP_GET_V_RELATIVE */
	public static final MpOperation GET_V_RELATIVE = new MpOperation.Builder()
			.setSymbolicName("MP_Get_VRelative")
			.setOpCode((byte) 57)
			.setResponseParameterRange(0, 2)
			.build();

	/** MP_GET_RELATIVE */
	public static final MpOperation GET_RELATIVE = new MpOperation.Builder()
			.setSymbolicName("MP_Get_Relative")
			.setOpCode((byte) 41)
			.setResponseParameterRange(0, 2)
			.build();

	/** MP_GET_STRESS */
	public static final MpOperation GET_STRESS = new MpOperation.Builder()
			.setSymbolicName("MP_Get_Stress")
			.setOpCode((byte) 11)
			.setResponseParameterRange(0, 2)
			.build();

	/** MP_GET_STRESS, response read from offset 2 */
	public static final MpOperation GET_STRESS_OFFSET_2 = new MpOperation.Builder()
			.setSymbolicName("MP_Get_Stress")
			.setOpCode((byte) 11)
			.setResponseParameterRange(2, 2)
			.build();

	/** MP_GET_FIRMWARE */
	public static final MpOperation GET_FIRMWARE = new MpOperation.Builder()
			.setSymbolicName("Mp_Get_Firmware")
			.setOpCode((byte) 82)
			.setParameterTemplate(new byte[]{0x02})
			.setResponseParameterRange(0, 5)
			.build();

	/** MP_GET_V_SETTINGS */
	public static final MpOperation GET_V_SETTINGS = new MpOperation.Builder()
			.setSymbolicName("MP_Get_VSettings")
			.setOpCode((byte) 30)
			.setResponseParameterRange(0, 2)
			.build();

	/** MP_GET_V_SETTINGS, response read from offset 4 */
	public static final MpOperation GET_V_SETTINGS_OFFSET_4 = new MpOperation.Builder()
			.setSymbolicName("MP_Get_VSettings")
			.setOpCode((byte) 30)
			.setResponseParameterRange(4, 2)
			.build();

	/** MP_GET_V_SETTINGS, response read from offset 2 */
	public static final MpOperation GET_V_SETTINGS_OFFSET_2 = new MpOperation.Builder()
			.setSymbolicName("MP_Get_VSettings")
			.setOpCode((byte) 30)
			.setResponseParameterRange(2, 2)
			.build();

	/** MP_LOGIN */
	public static final MpOperation LOGIN = new MpOperation.Builder()
			.setSymbolicName("MP_Login")
			.setOpCode((byte) 78)
			.setRequestParameterRange(0, 4)
			.build();

	/** MP_LOGOUT */
	public static final MpOperation LOGOUT = new MpOperation.Builder()
			.setSymbolicName("MP_Logout")
			.setOpCode((byte) 60)
			.build();

	/** MP_GET_DATA */
	public static final MpOperation GET_DATA = new MpOperation.Builder()
			.setSymbolicName("MP_Get_Data")
			.setOpCode((byte) 111)
			.setRequestParameterRange(0, 2)
			.setResponseParameterRange(0, 4)
			.build();

	/** MP_PEEK */
	public static final MpOperation PEEK = new MpOperation.Builder()
			.setSymbolicName("MP_Peek")
			.setOpCode((byte) 1)
			.setRequestParameterRange(0, 3)
			.setResponseParameterRange(0, 7)
			.build();

	/** MP_SET_MP_ADDRESS */
	public static final MpOperation SET_MP_ADDRESS = new MpOperation.Builder()
			.setSymbolicName("MP_Set_MP_Address")
			.setOpCode((byte) 38)
			.setRequestParameterRange(0, 1)
			.build();

	/** MP_SET_RELATIVE */
	public static final MpOperation SET_RELATIVE = new MpOperation.Builder()
			.setSymbolicName("MP_Set_Relative")
			.setOpCode((byte) 37)
			.setRequestParameterRange(0, 2)
			.build();

	/** MP_SET_DATA */
	public static final MpOperation SET_DATA = new MpOperation.Builder()
			.setSymbolicName("MP_Set_Data")
			.setOpCode((byte) 110)
			.setRequestParameterRange(0, 6)
			.build();

	/** MP_SET_NEXT_BLOCK */
	public static final MpOperation SET_NEXT_BLOCK = new MpOperation.Builder()
			.setSymbolicName("MP_Set_NextBlock")
			.setOpCode((byte) 112)
			.setRequestParameterRange(0, 6)
			.setResponseParameterRange(0, 6)
			.build();

	/** MP_POKE_1 */
	public static final MpOperation POKE_1 = new MpOperation.Builder()
			.setSymbolicName("MP_Poke_1")
			.setOpCode((byte) 2)
			.setRequestParameterRange(0, 3)
			.build();
}
