/*
 * Shared toolbox for the mesh library: constants for GATT UUIDs, result and event codes, mesh
 * addresses and message opcodes, plus helpers for hex text, little-endian packing, logging and
 * sleeping. The packing helpers put the least significant byte first, so short2byte/byte2short and
 * int2byte/byte2int reverse each other. isUnprovisionedDevice walks a raw BLE advertising record
 * to find a device that is waiting to be provisioned. Apart from the two plain holder classes
 * everything is static, and only the public static non-final fields can change at run time, from
 * any caller.
 */
package com.ralrirex.sigmesh.lib;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class Util {
	public static final String TAG = "Util";
	/**
	 * pl_log and pl_log_e check this flag on every call; because it is public and not final,
	 * clearing it at run time silences both.
	 */
	public static boolean DEBUG_LOG_TO_CONSOLE = true;
	public static boolean DEBUG_LOG_TO_SDCARD = true;
	
	public static final int DBG_LEVEL_DBG = 0;
	public static final int DBG_LEVEL_WARN = 1;
	public static final int DBG_LEVEL_ERR = 2;
	public static final int DBG_LEVEL_NONE = 3;
	
	/* UUID assigned numbers */
	public final static UUID UUID_SERVICE_MESH_PROVISIONING = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHAR_PROVISION_DATA_IN = UUID.fromString("00002adb-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHAR_PROVISION_DATA_OUT = UUID.fromString("00002adc-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_SERVICE_MESH_PROXY = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHAR_PROXY_DATA_IN = UUID.fromString("00002add-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHAR_PROXY_DATA_OUT = UUID.fromString("00002ade-0000-1000-8000-00805f9b34fb");
	/**
	 * This and the service and characteristic UUIDs above it are 16-bit assigned numbers placed in
	 * the Bluetooth base UUID, so only the leading group of hex digits differs; this one is the
	 * client characteristic configuration descriptor, the standard place to switch notifications
	 * on.
	 */
	public static final UUID UUID_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/* services uuid for single control */
	public final static UUID UUID_SERVICE_SINGLE_CONTROL = UUID.fromString("1235a138-de4b-bd9d-838e-09e7086c570a");
	public final static UUID UUID_CHAR_SINGLE_CONTROL_DATA_IN = UUID.fromString("1335a138-de4b-bd9d-838e-09e7086c570a");
	public final static UUID UUID_CHAR_SINGLE_CONTROL_DATA_OUT = UUID.fromString("1435a138-de4b-bd9d-838e-09e7086c570a");

	/* return value definition */
	public static int PL_OK = 0;
	/**
	 * These result codes and PL_OK above are public static but not final, so they are not
	 * compile-time constants: a switch cannot use them as case labels, and an assignment anywhere
	 * changes them for every caller.
	 */
	public static int PL_BT_ERR = 1;
	public static int PL_INPUT_PARA = 2;
	public static int PL_MTU_ERR = 3;
	public static int PL_SERVICE_ERR = 4;
	public static int PL_SEND_LOST_CONNECTION = 5;
	public static int PL_SEND_NO_SERVICE = 6;
	public static int PL_MESH_NET_NULL = 7;
	public static int PL_MESH_NET_JOIN_STATE_ERR = 8;
	public static int PL_RELIABLE_LIST_NOT_NULL = 9;

	/**
	 * Also non-final, with the same limits as the result codes.
	 */
	public static int SCAN_TYPE_PROXY = 0;
	public static int SCAN_TYPE_PROVISION = 1;

	public static final int MTU_SIZE_GATT = 256;

	/* provision definition */
	public static final byte PROVISOIN_FLAG_NONE = 0;
	/**
	 * Provisioning, configuration and service events each number from 0 independently, so one
	 * value has several meanings (PL_EVT_PROVISON_SUCCESS and PL_EVT_CONFIG_SUCCESS are both 0);
	 * read a code only together with the kind of event it arrived with.
	 */
	public static final int PL_EVT_PROVISON_SUCCESS = 0;
	public static final int PL_EVT_PROVISON_FAIL = 1;
	public static final int PL_EVT_CONFIG_SUCCESS = 0;
	public static final int PL_EVT_CONFIG_ERR_CID_PID = 1;
	public static final int PL_EVT_CONFIG_ERR_MODELID_MISMATCH = 2;
	public static final int PL_EVT_CONFIG_ERR_CONNECTION = 3;
	public static final int PL_EVT_PROVISON_SCAN_FAIL = 4;

	/* GattCallback <-> Service */
	public static final int PL_EVT_PROVISON_TO_SERVICE_PROVISION_OK = 0;
	public static final int PL_EVT_PROXY_TO_SERVICE_CONFIG_OK = 1;
	public static final int PL_EVT_PROXY_TO_SERVICE_CONFIG_FAIL = 2;
	public static final int PL_EVT_PROXY_TO_SERVICE_READY = 3;

	/* mesh stack <-> service */
	public static final short MESH_EVT_PROVISON_CAPABITIES = 0;
	/**
	 * Declared as short and numbered 0 to 7 separately from the int event groups above.
	 */
	public static final short MESH_EVT_PROVISON_DEV_KEY = 1;
	public static final short MESH_EVT_PROVISON_COMPLETE= 2;
	public static final short MESH_EVT_PROVISON_FAIL = 3;
	public static final short MESH_EVT_CONFIG_OK = 4;
	public static final short MESH_EVT_CONFIG_FAIL = 5;
	public static final short MESH_EVT_PROXY_ACCESS_PAYLOAD = 6;
	public static final short MESH_EVT_COMPOS_DATA_GET = 7;

	public static final short MESH_COMPANY_ID_BT_SIG = 0x0000;

	/* BLE Mesh API state */
	public static final int PL_MESH_READY = 0;
	public static final int PL_MESH_JOIN_FAIL = 1;
	public static final int PL_MESH_EXIT = 2;
	public static final int PL_MESH_BT_SCAN_ERR = 3;

	public static final int PL_PROXY_CONNECT_RETRY_MAX_TIME = 5;
	public static final int PL_CONFIG_CONNECT_RETRY_MAX_TIME = 10;
	public static final int PL_DEFAULT_APP_KEY_INDEX = 0;
	/**
	 * Differs from the default application key index 0, so both kinds of key can share one
	 * keyIndex field such as ReliablePacket.keyIndex and still be told apart.
	 */
	public static final int PL_DEFAULT_DEV_KEY_INDEX = 0xff;
	public static final int PL_NODE_NOT_FOUND = -1;
	public static final int PL_GROUP_BASE = 49152;			/* 0xC000 */
	/**
	 * Casting 0xffff to short stores -1, so compare it with other short values; comparing it with
	 * the int literal 0xffff (65535) is false. In mesh addressing 0xFFFF is the all-nodes address.
	 */
	public static final short PL_ADDR_ALL = (short)0xffff;
	/**
	 * As a signed short this holds -16384, whereas PL_GROUP_BASE keeps the same bits as the
	 * positive int 49152.
	 */
	public static final short PL_ADDR_ALL_C0= (short)0xC000;
	public static final int PL_SEQ_UPDATE = 10;

	/* SIG model ID */
	public static final short PL_SIG_MODEL_ONOFF = 0x1000;		/* GENERIC_ONOFF_SERVER */
	public static final short PL_SIG_MODEL_ONOFF_CLIENT = 0x1001;
	public static final short PL_SIG_MODEL_LEVEL_SERVER = 0x1002;

	public static final short PL_SIG_MODEL_POWER_LEVEL_SRV = 0x1009;
	public static final short PL_SIG_MODEL_POWER_LEVEL_SETUP_SRV = 0x100a;

	/* Generic onoff Model OP code */
	public static final short PL_OP_SIG_GENERIC_ONOFF_GET = (short)0x8201;
	/**
	 * Two-byte opcodes have the top bit set, so values from 0x8000 upward exceed Short.MAX_VALUE
	 * and need the (short) cast: 0x8202 is stored as -32254. Mask with 0xFFFF before treating them
	 * as unsigned numbers.
	 */
	public static final short PL_OP_SIG_GENERIC_ONOFF_SET = (short)0x8202;
	public static final short PL_OP_SIG_GENERIC_ONOFF_SET_UNACKED = (short)0x8203;
	public static final short PL_OP_SIG_GENERIC_ONOFF_STATUS = (short)0x8204;

	/* Generic Level Model OP code */
	public static final short PL_OP_SIG_GENERIC_LEVEL_GET = (short)0x8205;
	public static final short PL_OP_SIG_GENERIC_LEVEL_SET = (short)0x8206;
	public static final short PL_OP_SIG_GENERIC_LEVEL_SET_UNACKED = (short)0x8207;
	public static final short PL_OP_SIG_GENERIC_LEVEL_STATUS = (short)0x8208;
	public static final short PL_OP_SIG_GENERIC_LEVEL_DELTASET = (short)0x8209;
	public static final short PL_OP_SIG_GENERIC_LEVEL_DELTASET_UNACKED = (short)0x820a;
	public static final short PL_OP_SIG_GENERIC_LEVEL_MOVE = (short)0x820b;
	public static final short PL_OP_SIG_GENERIC_LEVEL_MOVE_UNACK = (short)0x820c;

	/* Power Level Server Model OP code */
	public static final short PL_OP_SIG_GENERIC_PWRLEVEL_SET = (short)0x8216;
	public static final short PL_OP_SIG_GENERIC_PWRLEVEL_SET_UNACK = (short)0x8217;
	public static final short PL_OP_SIG_GENERIC_PWRLEVEL_STATUS = (short)0x8218;
	public static final short PL_OP_SIG_GENERIC_PWRLEVEL_GET_LAST = (short)0x8219;
	public static final short PL_OP_SIG_GENERIC_PWRLEVEL_GET_DEFAULT = (short)0x821b;

	/* Light CTL Model*/
	public static final short PL_LIGHT_CTL_TEMPERATURE_MIN = 800;
	public static final short PL_LIGHT_CTL_TEMPERATURE_MAX = 20000;
	public static final short PL_OP_SIG_LIGHT_CTL_GET = (short)0x825D;
	public static final short PL_OP_SIG_LIGHT_CTL_SET = (short)0x825E;
	public static final short PL_OP_SIG_LIGHT_CTL_SET_UNACKED = (short)0x825F;
	public static final short PL_OP_SIG_LIGHT_CTL_STATUS = (short)0x8260;
	public static final short PL_OP_SIG_LIGHT_CTL_TEMPERATURE_GET = (short)0x8261;

	/* Light HSL Model */
	public static final short PL_OP_SIG_LIGHT_HSL_GET = (short)0x826d;
	public static final short PL_OP_SIG_LIGHT_HSL_SET = (short)0x8276;
	public static final short PL_OP_SIG_LIGHT_HSL_SET_UNACKED = (short)0x8277;
	public static final short PL_OP_SIG_LIGHT_HSL_STATUS = (short)0x8278;

	/* Time Model*/
	public static final short PL_OP_SIG_TIME_GET = (short)0x8237;
	/**
	 * Time Set and Time Status are one-byte opcodes (0x5c, 0x5d) held in a short, unlike the
	 * two-byte Time Get beside them.
	 */
	public static final short PL_OP_SIG_TIME_SET = (short)0x005c;
	public static final short PL_OP_SIG_TIME_STATUS = (short)0x005d;

	/* Scene Model */
	public static final short PL_OP_SIG_SCENE_GET = (short)0x8241;
	public static final short PL_OP_SIG_SCENE_RECALL = (short)0x8242;
	public static final short PL_OP_SIG_SCENE_RECALL_UNACK = (short)0x8243;
	/**
	 * Also a one-byte opcode, among two-byte scene opcodes.
	 */
	public static final short PL_OP_SIG_SCENE_STATUS = (short)0x005e;
	public static final short PL_OP_SIG_SCENE_REG_GET = (short)0x8244;
	public static final short PL_OP_SIG_SCENE_REG_STATUS = (short)0x8245;
	public static final short PL_OP_SIG_SCENE_STORE = (short)0x8246;
	public static final short PL_OP_SIG_SCENE_STORE_UNACK = (short)0x8247;
	public static final short PL_OP_SIG_SCENE_DEL = (short)0x829e;
	public static final short PL_OP_SIG_SCENE_DEL_UNACK = (short)0x829f;

	/* Utility OP code */
	public static final short PL_OP_SIG_SUBS_ADD = (short)0x801b;
	public static final short PL_OP_SIG_SUBS_DEL = (short)0x801c;
	public static final short PL_OP_SIG_SUBS_DELALL = (short)0x801d;
	public static final short PL_OP_SIG_SUBS_OVERWRITE = (short)0x801e;
	public static final short PL_OP_SIG_SUBS_STATUS = (short)0x801f;
	public static final short PL_OP_SIG_SIG_SUBS_GET = (short)0x8029;
	public static final short PL_OP_SIG_SIG_SUBS_LIST = (short)0x802a;
	public static final short PL_OP_SIG_VENDOR_SUBS_GET = (short)0x802b;
	public static final short PL_OP_SIG_VENDOR_SUBS_LIST = (short)0x802c;
	public static final short PL_OP_SIG_NODE_RESET = (short)0x8049;
	public static final short PL_OP_SIG_NODE_RESET_STATUS = (short)0x804a;

	/* Publication OP code */
	public static final byte PL_OP_SIG_PUB_SET = 0x03;
	/**
	 * PL_OP_SIG_PUB_SET above is a byte because it is a one-byte opcode; Get and Status are
	 * two-byte opcodes.
	 */
	public static final short PL_OP_SIG_PUB_GET = (short)0x8018;
	public static final short PL_OP_SIG_PUB_STATUS = (short)0x8019;

	/* GATT proxy OP code */
	public static final short PL_OP_SIG_PROXY_GET = (short)0x8012;
	public static final short PL_OP_SIG_PROXY_SET = (short)0x8013;

	/* Relay OP code */
	public static final short PL_OP_SIG_RELAY_GET = (short)0x8026;
	public static final short PL_OP_SIG_RELAY_SET = (short)0x8027;

	/* Generic OnOff Model ON OFF */
	public static final byte PL_SIG_ONOFF_SET_OFF = 0;
	public static final byte PL_SIG_ONOFF_SET_ON = 1;
	public static final byte PL_DEFAULT_ONOFF_TRANSITIONTIME = 0;
	public static final byte PL_DEFAULT_ONOFF_DELAY = 0;

	/**
	 * All vendor opcodes below stay within 0x01..0x3F, the six bits left for the opcode in a
	 * three-byte mesh vendor opcode whose other two bytes carry a company identifier such as this
	 * one.
	 */
	public static final short PL_COMPANY_ID = 0x05B9;
	/* GENERIC VENDOR OP code */
	public static final byte PL_OP_VENDOR_COMMON_CONFIG_OK = 0x01;
	public static final byte PL_OP_VENDOR_COMMON_GET_VER = 0x02;
	public static final byte PL_OP_VENDOR_COMMON_VER_STATUS = 0x03;
	public static final byte PL_OP_VENDOR_COMMON_TOGGLE_ONOFF = 0x04;
 	public static final byte PL_OP_VENDOR_COMMON_TOGGLE_LEVEL = 0x05;

	 /**
	  * These three count down from 0x3F, the top of that six-bit range.
	  */
	 public static final byte PL_OP_VENDOR_DEMO_ENABLE_COUNTER = 0x3F;
	 public static final byte PL_OP_VENDOR_DEMO_GET_COUNTER = 0x3E;
	 public static final byte PL_OP_VENDOR_DEMO_COUNTER_STATUS = 0x3D;

	public static final byte PL_OP_VENDOR_FUNC_SET = 6;
	public static final byte PL_OP_VENDOR_FUNC_GET = 7;
	public static final byte PL_OP_VENDOR_FUNC_STATUS = 8;
	public static final byte PL_OP_VENDOR_CURTAIN_STOP = 9;
	public static final byte PL_OP_VENDOR_CURTAIN_CHANGE_DIR = 10;
	public static final byte PL_OP_VENDOR_DELTA_LEVEL = 11;
	/**
	 * Shares value 1 with PL_OP_VENDOR_COMMON_CONFIG_OK.
	 */
	public static final byte PL_OP_VENDOR_UART_DATA = 1;
	/**
	 * These three take the same values 0x3F, 0x3E and 0x3D as the demo counter opcodes, so the
	 * opcode byte alone does not tell the two sets apart.
	 */
	public static final byte PL_OP_VENDOR_JIECHANG_CONFIG_GET = 0x3f;
	public static final byte PL_OP_VENDOR_JIECHANG_CONFIG_SET = 0x3e;
	public static final byte PL_OP_VENDOR_JIECHANG_CONFIG_STATUS = 0x3d;

	public static final byte BTN_FUNC_DEFAULT = 0;
	public static final byte BTN_FUNC_ON = 1;
	public static final byte BTN_FUNC_OFF = 2;
	public static final byte BTN_FUNC_ONOFF_TOGGLE = 3;
	public static final byte BTN_FUNC_LEVEL_DELTA = 4;
	public static final byte BTN_FUNC_LEVEL_TOGGLE = 5;
	public static final byte BTN_FUNC_SCENE = 6;
	/**
	 * One past the last function (BTN_FUNC_SCENE is 6), so valid values f satisfy 0 <= f <
	 * BTN_FUNC_MAX.
	 */
	public static final byte BTN_FUNC_MAX = 7;

	public static final byte CONFIG_MODE_PROVISION_ONE_BY_ONE = 0;
	public static final byte CONFIG_MODE_PROVISION_CONFIG_ONE_BY_ONE = 1;

	/**
	 * Passed to GattWriteCommand as its delay, these are milliseconds, since that delay ends up in
	 * Thread.sleep.
	 */
	public static final int SEND_DEFAULT_DELAY = 10;
	public static final int SEND_CONFIG_DELAY = 150;

	/* data conversion utils*/	
	public static String byte2HexStr(byte[] b) { 
		// Each byte is masked with 0xFF so negative bytes print as two digits, and a single digit
		// gets a leading 0: {0x0A, (byte)0xFF} gives "0aff" in lower case. A null or empty array
		// returns null.
		StringBuilder sb = new StringBuilder(""); 
		if (b == null || b.length <= 0) 
			return null; 

		for (int n = 0; n < b.length; n++) { 
			String stmp = Integer.toHexString(b[n] & 0xFF); 
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
		} 
		return sb.toString(); 
	} 

	/**
	 * Same per-byte formatting with a colon between bytes and none after the last, in array order
	 * with no reversal: {0x0A, (byte)0xFF} gives "0a:ff".
	 */
	public static String byte2Btaddr(byte[] b) { 
		StringBuilder sb = new StringBuilder(""); 
		if (b == null || b.length <= 0) 
			return null; 

		for (int n = 0; n < b.length; n++) { 
			String stmp = Integer.toHexString(b[n] & 0xFF); 
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
			if (n != b.length - 1)
				sb.append(":");
		} 
		return sb.toString(); 
	}

	/**
	 * Every byte, the last included, is followed by a space, so {0x0A, (byte)0xFF} gives "0a ff "
	 * with a trailing blank; null or empty input gives null.
	 */
	public static String byte2HexStr_haspace(byte[] b) { 
		StringBuilder sb = new StringBuilder(""); 
		if (b == null || b.length <= 0) 
			return null; 

		for (int n = 0; n < b.length; n++) { 
			String stmp = Integer.toHexString(b[n] & 0xFF); 
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
			sb.append(" ");
		} 
		return sb.toString(); 
	} 

	/**
	 * Reads two characters per byte, high digit first, after upper-casing so lower-case input also
	 * works: "0aFf" gives {0x0A, (byte)0xFF}. With an odd length the integer division drops the
	 * last character ("abc" gives one byte); null or "" returns null.
	 */
	public static byte[] hexStringToBytes(String hexString) { 
		if (hexString == null || hexString.equals("")) { 
			return null; 
		} 
		hexString = hexString.toUpperCase(); 
		int length = hexString.length() / 2; 
		char[] hexChars = hexString.toCharArray(); 
		byte[] d = new byte[length]; 
		for (int i = 0; i < length; i++) { 
			int pos = i * 2; 
			// The high digit shifted left by 4 and OR-ed with the low digit forms the byte:
			// 'F','F' gives 15 << 4 | 15 = 255, stored as -1.
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1])); 
		} 
		return d; 
	} 

	/**
	 * Start is inclusive and end exclusive, and the output is upper case; unlike the one-argument
	 * form there is no null or empty check, so both indices must lie within b. When start >= end
	 * nothing is appended.
	 */
	public static String byte2HexStr(byte[] b, int start, int end) {   
		StringBuilder sb = new StringBuilder("");   

		for (int n = start; n < end; n++) {   
			String stmp = (Integer.toHexString(b[n] & 0xFF));   
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);   
		}   

		return sb.toString().toUpperCase().trim();   
	}   

	/**
	 * The digit's value 0..15 is its position in the upper-case digit list, which is why callers
	 * upper-case their input first.
	 */
	private static byte charToByte(char c) { 
		return (byte) "0123456789ABCDEF".indexOf(c); 
	} 

	/**
	 * Compares len bytes of src from index 0 with cmp from index offset and stops at the first
	 * difference; len 0 returns true. Both arrays must hold enough bytes, or indexing throws.
	 */
	public static boolean byte_equal(byte[] src, byte[] cmp, int offset, int len) {
		boolean ret = true;
		for (int i = 0; i < len; i++){
			if (src[i] != cmp[i + offset]) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Adds '0' at the front when isPre is true, otherwise at the end, until the text reaches
	 * length; a string already that long comes back unchanged. ("7", true, 3) gives "007".
	 */
	public static String addZero(String str, boolean isPre,int length){  
		while(str.length() < length){  
			if(isPre){  
				str = "0" + str;  
			}else{  
				str = str + "0";  
			}  
		}  
		return str;  
	}  

	/**
	 * Little-endian: the byte at offset is the low half, so {0x34, 0x12} at offset 0 gives 0x1234.
	 * Masking with 0xff stops negative bytes from spreading sign bits into the OR.
	 */
	public static short byte2short(byte[] buf, int offset) {
		return (short)(((buf[offset+1 ] & 0xff) << 8) |
								((buf[offset+0] & 0xff) << 0));
	}

	/**
	 * Little-endian over four bytes from offset: {0x78, 0x56, 0x34, 0x12} gives 0x12345678. The
	 * byte shifted by 24 supplies the sign, so 0x80 or higher at offset+3 gives a negative int.
	 */
	public static int byte2int(byte[] data, int offset){
		return  ((data[offset+3] & 0xFF) << 24) |
			((data[offset+2] & 0xFF) << 16) |
			((data[offset+1] & 0xFF) << 8) |
			((data[offset + 0] & 0xFF) << 0);

	}

	/**
	 * Reverses byte2short: low byte at offset, high byte at offset+1, with each (byte) cast
	 * keeping only the low 8 bits of the shift.
	 */
	public static void short2byte(short data, byte[] buf, int offset){
		buf[offset + 0] = (byte)data;
		buf[offset + 1] = (byte)(data >> 8);
	}

	/**
	 * Reverses byte2int, writing four bytes with the least significant first.
	 */
	public static void int2byte(int data, byte[] buf, int offset){
		buf[offset + 0] = (byte)data;
		buf[offset + 1] = (byte)(data >> 8);
		buf[offset + 2] = (byte)(data >> 16);
		buf[offset + 3] = (byte)(data >> 24);
	}

	/**
	 * Stores only the lowest five bytes (40 bits) of data, least significant first, and drops any
	 * higher bits: 0x0102030405L is written as 05 04 03 02 01.
	 */
	public static void long2byte_time(long data, byte[] buf, int offset){
		buf[offset + 0] = (byte)data;
		buf[offset + 1] = (byte)(data >> 8);
		buf[offset + 2] = (byte)(data >>16);
		buf[offset + 3] = (byte)(data >>24);
		buf[offset + 4] = (byte)(data >>32);
	}

	/**
	 * Logs at warning priority rather than debug; nothing is written while DEBUG_LOG_TO_CONSOLE is
	 * false.
	 */
	public static void pl_log(String tag, String msg) {
		if(DEBUG_LOG_TO_CONSOLE) {
			Log.w(tag, msg);
		}
	}

	/**
	 * Error-priority twin of pl_log, controlled by the same flag.
	 */
	public static void pl_log_e(String tag, String msg) {
		if (DEBUG_LOG_TO_CONSOLE) {
			Log.e(tag, msg);
		}
	}


	/**
	 * A message resent until it is answered: the device key (for keyIndex
	 * PL_DEFAULT_DEV_KEY_INDEX), the access message, its key index and destination, and the resends
	 * left. Only devKey is allocated, at 16 bytes; data stays null until assigned.
	 */
	public static final class ReliablePacket{
		public byte [] devKey;
		public byte [] data;
		public int keyIndex;
		public short dst;
		public int retries;
		public ReliablePacket() {
			devKey = new byte[16];
		}
	}

	/**
	 * Blocks the calling thread for time milliseconds. An interrupt ends the pause early and is
	 * only printed, and because Thread.sleep clears the interrupt status when it throws, the
	 * caller cannot detect the interrupt afterwards.
	 */
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * These two bytes equal the 16-bit part of UUID_SERVICE_MESH_PROVISIONING in little-endian
	 * order, the order in which a 16-bit service UUID appears in advertising data.
	 */
	private static byte[] provisioningServiceBytes = new byte[]{(byte)0x27, (byte)0x18};

	/**
	 * Walks the record as length/type/payload structures, where length counts the type byte plus
	 * the payload. Returns null when nothing matches and "" when only a one-entry service UUID
	 * list naming the provisioning service was seen. When a service data entry (type 0x16) or an
	 * unprovisioned-device beacon (type 0x2B) comes first, it returns a 32-character upper-case
	 * hex string of 16 bytes.
	 */
	public static String isUnprovisionedDevice(byte[] scanRecord) {
		ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
		String ret = null;
		// More than two bytes must remain for a length, a type and at least one payload byte; a
		// zero length ends the significant part of the record.
		while (buffer.remaining() > 2) {
			byte length = buffer.get();
			if (length == 0)
				break;

			byte type = buffer.get();
			// Types 0x02 and 0x03 are incomplete and complete lists of 16-bit service UUIDs; only
			// a list holding exactly one UUID (length 3) is examined.
			if (type == 0x03 || type == 0x02) {
				if (length == 0x03 && buffer.remaining() >= 2) {
					byte[] serviceBytes = new byte[2];
					buffer.get(serviceBytes, 0, 2);
					if (byte_equal(serviceBytes, provisioningServiceBytes, 0, 2)) {
						ret = "";
					}
					// Steps back over the two UUID bytes so that the shared skip at the bottom
					// moves past the whole payload of length - 1 = 2 bytes.
					buffer.position(buffer.position() - 2);
				}
			}
			// Service data with a 16-bit UUID: length 0x15 means 20 payload bytes, of which the
			// first 18 are read. The leading two UUID bytes are not compared, and bytes 2 to 17
			// become the 16-byte result.
			if (type == 0x16 && length == 0x15 && buffer.remaining() >= 18) {
				byte[] dataBytes = new byte[18];
				buffer.get(dataBytes, 0, 18);
				ret = byte2HexStr(dataBytes, 2, 18);
				break;
			}
			// Type 0x2B is the mesh beacon, and length 0x14 gives 19 payload bytes whose first
			// byte is the beacon type. Type 0 (unprovisioned device beacon) yields bytes 1 to 16;
			// any other type rewinds all 19 so the shared skip passes over them.
			if (type == 0x2B && length == 0x14 && buffer.remaining() >= 19) {

				byte[] urihash = new byte[19];
				buffer.get(urihash, 0, 19);
				if (urihash[0] == 0) {
					ret = byte2HexStr(urihash, 1, 17);
					break;
				} else {
					buffer.position(buffer.position() - 19);
				}
			}

			// Length already includes the consumed type byte, so only length - 1 payload bytes are
			// skipped (length 3 skips 2). A length that runs past the end stops the walk with
			// whatever result has been found so far.
			length--;
			if (length > 0) {
				if (length > buffer.remaining())
					break;
				buffer.position(buffer.position() + length);
			}
		}
		return ret;
	}

	/**
	 * Plain data holder with no behavior; its fields keep Java defaults (null, 0, false) until the
	 * code that fills it sets them.
	 */
	public static class AdvProvision{
		public String btaddr;
		public String key;
		public short vid;
		public short pid;
		public short first_ele_addr;
		public byte ele_num;
		public boolean adv_start_ok;
	}
}
