/*
 * Builds mesh model messages as byte arrays and hands each one to the native helper, which sends
 * it through a proxy. Every sender writes an opcode first, either a standard one through
 * writeOpcode or a three-byte vendor header through writeHeader. It then appends its parameters
 * with the Util helpers, logs the bytes as hex, and calls ProxySend with the number of bytes used,
 * the destination address and a key index. Configuration senders first install a device key with
 * the static SetDevKey and pass the default device key index; the others take an application key
 * index from the caller. The one shared instance holds the helper reference and the per-model
 * transaction counters, and setMeshHelper must run before any send because meshHelper starts out
 * null.
 */
package com.ralrirex.sigmesh.lib;

public class MeshModelSender {
	private final static String TAG = MeshModelSender.class.getSimpleName();

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * through it shares the same counters and helper.
	 */
	private static MeshModelSender instance = new MeshModelSender();

	public static MeshModelSender getInstance() {
		return instance;
	}
	
	/**
	 * Assigned only through setMeshHelper, and every sender dereferences it, so a send before that
	 * call throws NullPointerException.
	 */
	PlSigMeshNativeHelper meshHelper = null;
	
	/*package*/ final void setMeshHelper(PlSigMeshNativeHelper mesh_helper) {
		// Replaces any earlier helper; sends after this go through the new one while the
		// transaction counters keep their values.
		meshHelper = mesh_helper;
	}
	
	/**
	 * Writes the opcode big endian and returns how many bytes it used; an opcode whose high byte
	 * is zero takes one byte. Example: 0x8201 gives 0x82, 0x01 and returns 2, while 0x005C gives
	 * 0x5C and returns 1.
	 */
	static int writeOpcode(byte[] data, short op) {
		//write opcode, big endian
		if (((op>>8)&0xff) == 0) {
			data[0] = (byte) op;
			return 1;
		}
		data[0] = (byte) (op >> 8);
		data[1] = (byte) op;
		return 2;
	}
	
	//3-byte vendor opcode header, the company argument is not used
	private static int writeHeader(byte[] data, short company, byte op) {
		// The two top bits are set whatever op holds, so op 0x01 becomes 0xC1. Bytes 1 and 2 are
		// the same fixed pair in every vendor message.
		data[0] = (byte) (op | 0xc0);
		data[1] = 0x05;
		data[2] = (byte) 0xb9;
		
		// Always 3, which is why several vendor senders below write parameters from index 3 and
		// pass fixed lengths instead of using this return value.
		return 3;
	}
	
	/**
	 * Only onOffSet advances this counter. Post-increment sends the current value and then
	 * increments it; as a byte it runs 0 to 127, then 0x80 to 0xFF as negative values, and comes
	 * back to 0 after 256 sends.
	 */
	private byte onOffTid=0;
	public final void onOffGet(short dst, int appKeyIdx){
		// The 30-byte buffer is larger than any message here needs. Only the first offset bytes
		// matter, because offset is the length handed to ProxySend.
		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_ONOFF_GET);
		Util.pl_log(TAG, "on off get: " + Util.byte2HexStr(data, 0, offset));
		// A get carries only its opcode, so the length sent is 1 or 2.
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	
	public final void onOffSet(short dst, byte target_state, byte trans_time_step, byte trans_time_res, int appKeyIdx , boolean isAck) {
		byte[] data = new byte[30];
		int offset = 0;
		// isAck only picks between the acknowledged and unacknowledged opcode; the parameters that
		// follow are the same for both.
		if(isAck){
			offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_ONOFF_SET);
		}else{
			offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_ONOFF_SET_UNACKED);
		}
		data[offset++] =  target_state;
		// The tid sits between the target state and the two transition bytes, and it advances on
		// unacknowledged sends too.
		data[offset++] = onOffTid ++;
		data[offset++] = trans_time_step;
		data[offset++] = trans_time_res;

		Util.pl_log(TAG, "on off set: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	
	public final void relaySet(short dst, byte state, byte retransmit, byte[] dev_key) {
		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_RELAY_SET);
		// State and retransmit are copied as single bytes with no range check, giving opcode plus
		// two bytes.
		data[offset++] = state;
		data[offset++] = retransmit;

		Util.pl_log(TAG, "relay set: " + Util.byte2HexStr(data, 0, offset));
		// The device key is installed before the send, and PL_DEFAULT_DEV_KEY_INDEX is passed as the
		// key index. Every sender here that sets a device key pairs it with that index this way.
		PlSigMeshNativeHelper.SetDevKey(dev_key);
		meshHelper.ProxySend(data, offset, dst, Util.PL_DEFAULT_DEV_KEY_INDEX);
	}
	
	public final void relayGet(short dst, byte[] dev_key){
		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_RELAY_GET);
		Util.pl_log(TAG, "relay get: " + Util.byte2HexStr(data, 0, offset));
		PlSigMeshNativeHelper.SetDevKey(dev_key);
		meshHelper.ProxySend(data, offset, dst, Util.PL_DEFAULT_DEV_KEY_INDEX);
	}
	
	public final void proxySet(short dst, byte state, byte[] dev_key){
		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_PROXY_SET);
		data[offset++] = state;

		Util.pl_log(TAG, "proxy set: " + Util.byte2HexStr(data, 0, offset));
		PlSigMeshNativeHelper.SetDevKey(dev_key);
		meshHelper.ProxySend(data, offset, dst, Util.PL_DEFAULT_DEV_KEY_INDEX);
	}

	public final byte[] addModelSubscription(short opcode, short dst, short ele_addr, short company, short model, short sub_addr, byte[] dev_key) {
		// Layout is opcode, element address, subscription address, company when positive, then
		// model ID. With a two-byte opcode and a company that is 2+2+2+2+2 = 10 bytes, which
		// exactly fills this buffer.
		byte[] data = new byte[10];
		int offset = writeOpcode(data, opcode);
		Util.short2byte(ele_addr, data, offset);
		offset += 2;
		Util.short2byte(sub_addr, data, offset);
		offset += 2;
		// With a company the model ID goes out as four bytes, company then model; without one only
		// the two model bytes follow.
		if(company > 0){
			Util.short2byte(company, data, offset);
			offset += 2;
		}
		Util.short2byte(model, data, offset);
		offset += 2;

		Util.pl_log(TAG, "SubsAdd: " + Util.byte2HexStr(data, 0, offset));
		PlSigMeshNativeHelper.SetDevKey(dev_key);
		meshHelper.ProxySend(data, offset, dst, Util.PL_DEFAULT_DEV_KEY_INDEX);
		// Returns the whole 10-byte buffer, not just the sent part. When the opcode takes one byte
		// or the company is left out, zero bytes trail the message in the returned array.
		return data;
	}
	
	/**
	 * Shared by levelSet, levelSetDelta, levelSetMove and powerLevelSet, so a call to any of them
	 * advances the same sequence.
	 */
	private byte levelTid=0;
	public final void levelGet(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_LEVEL_GET);
		Util.pl_log(TAG, "level get: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	public final void levelSet(short dst, short level, byte trans_time_step, byte trans_time_res, int appKeyIdx , boolean isAck) {
		byte[] data = new byte[30];
		int offset = 0;
		if(isAck){
			offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_LEVEL_SET);
		}else{
			offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_LEVEL_SET_UNACKED);
		}
		// The level takes two bytes; after it comes the same tid and transition tail as in
		// onOffSet.
		Util.short2byte(level, data, offset);
		offset += 2;
		data[offset++] = levelTid++;
		data[offset++] = trans_time_step;
		data[offset++] = trans_time_res;

		Util.pl_log(TAG, (isAck?"ack":"unack") + "level set: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}

	public final void levelSetDelta(short dst, int delta, byte trans_time_step, byte trans_time_res, int appKeyIdx, boolean isAck){
		byte[] data = new byte[30];
		int offset = 0;
		if(isAck){
			offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_LEVEL_DELTASET);
		}else{
			offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_LEVEL_DELTASET_UNACKED);
		}
		// The delta takes four bytes, where levelSet writes a two-byte level and levelSetMove a
		// two-byte value.
		Util.int2byte(delta, data, offset);
		offset += 4;
		data[offset++] = levelTid++;
		data[offset++] = trans_time_step;
		data[offset++] = trans_time_res;

		Util.pl_log(TAG, (isAck?"ack":"unack") + "level set delta: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}

	/**
	 * Has a single opcode with no ack choice, and still advances the shared levelTid.
	 */
	private void levelSetMove(short dst, short delta, byte trans_time_step, byte trans_time_res, int appKeyIdx){
		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_LEVEL_MOVE);
		Util.short2byte(delta, data, offset);
		offset += 2;
		data[offset++] = levelTid++;
		data[offset++] = trans_time_step;
		data[offset++] = trans_time_res;

		Util.pl_log(TAG, "level set move: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);		
	}

	/**
	 * Same layout as levelSet with its own opcodes. Because it shares levelTid, a level set
	 * followed by a power level set gets consecutive tid values.
	 */
	public final void powerLevelSet(short dst, short level, byte trans_time_step, byte trans_time_res, int appKeyIdx, boolean isAck){
		byte[] data = new byte[30];
		int offset = 0;
		if(isAck){
			offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_PWRLEVEL_SET);
		}else{
			offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_PWRLEVEL_SET_UNACK);
		}
		Util.short2byte(level, data, offset);
		offset += 2;
		data[offset++] = levelTid++;
		data[offset++] = trans_time_step;
		data[offset++] = trans_time_res;

		Util.pl_log(TAG, (isAck?"ack":"unack") + "power level set: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);		
	}
	
	/**
	 * Like the other gets, only the opcode is sent; this and powerLevelGetDefault differ only in
	 * which opcode they write.
	 */
	private void powerLevelGetLast(short dst, int appKeyIdx){

		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_PWRLEVEL_GET_LAST);
		Util.pl_log(TAG, "power level get last: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);		
	}

	private void powerLevelGetDefault(short dst, int appKeyIdx){

		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_GENERIC_PWRLEVEL_GET_DEFAULT);
		Util.pl_log(TAG, "power level get default: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);		
	}

	/**
	 * Only ctlSet advances this counter; ctlGet and ctlGetTemp send just an opcode.
	 */
	private byte ctlTid=0;
	public final void ctlGet(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_LIGHT_CTL_GET);
		Util.pl_log(TAG, "CTL get: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	public final void ctlGetTemp(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_LIGHT_CTL_TEMPERATURE_GET);
		Util.pl_log(TAG, "CTL get temp: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	public final void ctlSet(short dst, short lightness, short temperature, short deltaUV, int appKeyIdx, boolean ack) {
		byte[] data = new byte[30];
		int offset = 0;
		if(ack){
			offset = writeOpcode(data, Util.PL_OP_SIG_LIGHT_CTL_SET);
		}else{
			offset = writeOpcode(data, Util.PL_OP_SIG_LIGHT_CTL_SET_UNACKED);
		}
		Util.short2byte(lightness, data, offset);
		offset += 2;
		Util.short2byte(temperature, data, offset);
		offset += 2;
		Util.short2byte(deltaUV, data, offset);
		offset += 2;
		// The tid is the last byte. No transition step or resolution follow, unlike levelSet and
		// hslSet.
		data[offset++] = ctlTid++;

		Util.pl_log(TAG, (ack?"ack":"unack") + "ctl set: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}

	/**
	 * Only hslSet advances this counter.
	 */
	private byte hslTid=0;
	public final void hslGet(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_LIGHT_HSL_GET);
		Util.pl_log(TAG, "HSL get: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	public final void hslSet(short dst, short lightness, short hue, short sat, byte trans_time_step, byte trans_time_res, int appKeyIdx, boolean ack) {
		byte[] data = new byte[30];
		int offset = 0;
		if(ack){
			offset = writeOpcode(data, Util.PL_OP_SIG_LIGHT_HSL_SET);
		}else{
			offset = writeOpcode(data, Util.PL_OP_SIG_LIGHT_HSL_SET_UNACKED);
		}
		// Order on the wire is lightness, hue, saturation, two bytes each, then the tid and the
		// two transition bytes.
		Util.short2byte(lightness, data, offset);
		offset += 2;
		Util.short2byte(hue, data, offset);
		offset += 2;
		Util.short2byte(sat, data, offset);
		offset += 2;

		data[offset++] = hslTid++;
		data[offset++] = trans_time_step;
		data[offset++] = trans_time_res;

		Util.pl_log(TAG, (ack?"ack":"unack") + "HSL set: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	
	
	/**
	 * Only sceneRecall advances this counter; sceneStore and sceneDelete carry no tid.
	 */
	private byte sceneTid=0;
	public final byte[] sceneStore(short dst, short scene_id, int appKeyIdx) {
		// Sized exactly for a two-byte opcode plus the scene ID, so the returned array equals the
		// sent payload.
		byte[] data = new byte[4];
		int offset = writeOpcode(data, Util.PL_OP_SIG_SCENE_STORE);
		Util.short2byte(scene_id, data, offset);
		offset += 2;

		Util.pl_log(TAG, "scene store: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
		return data;
	}
	public final void sceneRegGet(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_SCENE_REG_GET);
		Util.pl_log(TAG, "scene reg get: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	public final byte[] sceneDelete(short dst, short scene_id, int appKeyIdx) {
		// Also sized exactly: two opcode bytes plus the 2-byte scene ID.
		byte[] data = new byte[4];
		int offset = writeOpcode(data, Util.PL_OP_SIG_SCENE_DEL);
		Util.short2byte(scene_id, data, offset);
		offset += 2;

		Util.pl_log(TAG, "scene delete: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
		return data;
	}
	public final void sceneRecall(short dst, short scene_id, byte trans_time_step, byte trans_time_res, int appKeyIdx, boolean ack) {
		byte[] data = new byte[30];
		int offset = 0;
		if(ack){
			offset = writeOpcode(data, Util.PL_OP_SIG_SCENE_RECALL);
		}else{
			offset = writeOpcode(data, Util.PL_OP_SIG_SCENE_RECALL_UNACK);
		}
		// The scene ID is two bytes, followed by the tid and the two transition bytes, the same
		// tail as levelSet.
		Util.short2byte(scene_id, data, offset);
		offset += 2;

		data[offset++] = sceneTid++;
		data[offset++] = trans_time_step;
		data[offset++] = trans_time_res;

		Util.pl_log(TAG, "scene recall: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	
	
	public final void timeGet(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		int offset = writeOpcode(data, Util.PL_OP_SIG_TIME_GET);
		Util.pl_log(TAG, "time get: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	public final void timeSet(short dst, long second, int appKeyIdx) {
		byte[] data = new byte[30];
		// The high byte of 0x005C is zero, so the opcode takes one byte. The message totals 1 + 5 time
		// bytes + 5 fixed bytes = 11.
		int offset = writeOpcode(data, Util.PL_OP_SIG_TIME_SET);
		// long2byte_time fills five bytes from second, and offset moves by 5 to match.
		Util.long2byte_time(second, data, offset);//5bytes
		offset += 5;
		data[offset++] = 0x00;
		data[offset++] = 0x00;
		data[offset++] = (byte) 0x80;
		data[offset++] = 0x00;
		data[offset++] = 0x00;

		Util.pl_log(TAG, "time set: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	
	

	
	public final void modelPublicationSet(short dst, short ele_adr, short pub_adr, short company, short sig_model_id, byte[] dev_key) {
		byte[] data = new byte[50];
		// Opcode 0x03 takes one byte, so the message is at most 14 bytes, well within 50.
		int offset = writeOpcode(data, Util.PL_OP_SIG_PUB_SET);

		Util.short2byte(ele_adr, data, offset);
		offset += 2;
		Util.short2byte(pub_adr, data, offset);
		offset += 2;
		//fixed publication parameters
		data[offset ++] = 0;
		data[offset ++] = 0;
		data[offset ++] = 0x04;
		data[offset ++] = 0;
		data[offset ++] = 0x49;
		// Any nonzero company value, negative shorts included, adds two company bytes before the
		// model ID. That makes the message 12 bytes without a company and 14 with one.
		if (company != 0) {
			Util.short2byte(company, data, offset);
			offset += 2;
		}
		Util.short2byte(sig_model_id, data, offset);
		offset += 2;

 		//crypto init
		PlSigMeshNativeHelper.SetDevKey(dev_key);
		meshHelper.ProxySend(data, offset, dst, Util.PL_DEFAULT_DEV_KEY_INDEX);
	}
	
	
	public final void modelPublicationGet(short device_adr, short ele_adr, short company, short model, byte[] dev_key) {
		byte[] data = new byte[50];
		int offset = writeOpcode(data, Util.PL_OP_SIG_PUB_GET);
		// The message goes to device_adr, while ele_adr is written into the payload, followed by
		// the optional company and the model ID.
		Util.short2byte(ele_adr, data, offset);
		offset += 2;
 		if (company != 0) {
			Util.short2byte(company, data, offset);
			offset += 2;
		}
		Util.short2byte(model, data, offset);
		offset += 2;
		//Model Id size can be 2 bytes or 4bytes
		
		PlSigMeshNativeHelper.SetDevKey(dev_key);
		meshHelper.ProxySend(data, offset, device_adr, Util.PL_DEFAULT_DEV_KEY_INDEX);
	}
	
	
	public final void nodeReset(short dst, byte[] dev_key) {
		byte[] data = new byte[50];
		// Node reset carries only the opcode, sent under the device key, and unlike the other
		// senders it writes no log line.
		int offset = writeOpcode(data, Util.PL_OP_SIG_NODE_RESET);
		//crypto init
		PlSigMeshNativeHelper.SetDevKey(dev_key);
		meshHelper.ProxySend(data, offset, dst, Util.PL_DEFAULT_DEV_KEY_INDEX);
	}
	

	
	public final void vendorGetVersion(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		// The vendor header alone forms the message, so exactly 3 bytes are logged and sent.
		writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_COMMON_GET_VER);

		Util.pl_log(TAG, "vendor get ver: " + Util.byte2HexStr(data, 0, 3));
		meshHelper.ProxySend(data, 3, dst, appKeyIdx);
	}

	public final void vendorEnableCounter(short dst, byte enable, int appKeyIdx) {
		byte[] data = new byte[30];
		writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_DEMO_ENABLE_COUNTER);
		// enable follows the header at index 3, giving a 4-byte message.
		data[3] = enable;

		Util.pl_log(TAG, "vendor enable counter: " + Util.byte2HexStr(data, 0, 4));
		meshHelper.ProxySend(data, 4, dst, appKeyIdx);
	}

	public final void vendorGetCounter(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_DEMO_GET_COUNTER);

		Util.pl_log(TAG, "vendor get counter: " + Util.byte2HexStr(data, 0, 3));
		meshHelper.ProxySend(data, 3, dst, appKeyIdx);
	}

	public final void onOffToggle(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		// This uses the vendor opcode rather than the generic on/off one, sends only the header
		// and uses no tid.
		writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_COMMON_TOGGLE_ONOFF);

		Util.pl_log(TAG, "onoff toggle: " + Util.byte2HexStr(data, 0, 3));
		meshHelper.ProxySend(data, 3, dst, appKeyIdx);
	}

	public final void levelToggle(short dst, int delta, int appKeyIdx) {
		byte[] data = new byte[30];
		writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_COMMON_TOGGLE_LEVEL);
		// The cast keeps only the low 16 bits of delta, so 0x12345 is written as 0x2345 starting
		// at index 3. The length sent is 7, covering indexes 0 through 6.
		Util.short2byte((short) delta, data, 3);

		Util.pl_log(TAG, "level toggle: " + Util.byte2HexStr(data, 0, 7));
		meshHelper.ProxySend(data, 7, dst, appKeyIdx);
	}
	
	public final void funcSet(short dst, short target_addr, byte onoff, byte func_id, int delta, int appKeyIdx) {
		byte[] data = new byte[30];
		// Layout is header, onoff, func_id, then the two-byte target address, with a tail that
		// depends on func_id.
		int offset = writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_FUNC_SET);
		
		data[offset ++] = onoff;
		
		data[offset ++] = func_id;
		
		Util.short2byte(target_addr, data, offset);
		offset += 2;

		// The first four cases add nothing, for 3+1+1+2 = 7 bytes. Level delta and level toggle
		// add a four-byte delta, for 11. Scene adds the low 16 bits of delta as a scene ID, for 9.
		switch(func_id){
		case Util.BTN_FUNC_DEFAULT:
			break;
		case Util.BTN_FUNC_ON:
			break;
		case Util.BTN_FUNC_OFF:
			break;
		case Util.BTN_FUNC_ONOFF_TOGGLE:
			break;
		case Util.BTN_FUNC_LEVEL_DELTA:
		case Util.BTN_FUNC_LEVEL_TOGGLE:
			Util.int2byte(delta, data, offset);
			offset += 4;
			break;
		case Util.BTN_FUNC_SCENE:
			Util.short2byte((short) delta, data, offset);
			offset += 2;
			break;
		// Any other func_id is only logged, and the method returns without sending.
		default:
			Util.pl_log(TAG, "func set err " + func_id);
			return;
		}

		Util.pl_log(TAG, "func set: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}
	
	
	public final void curtainStop(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		// Header-only vendor command of 3 bytes; curtainChangeDir below has the same shape with
		// its own opcode.
		writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_CURTAIN_STOP);

		Util.pl_log(TAG, "curtain stop: " + Util.byte2HexStr(data, 0, 3));
		meshHelper.ProxySend(data, 3, dst, appKeyIdx);
	}

	public final void curtainChangeDir(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_CURTAIN_CHANGE_DIR);

		Util.pl_log(TAG, "curtain change dir: " + Util.byte2HexStr(data, 0, 3));
		meshHelper.ProxySend(data, 3, dst, appKeyIdx);
	}

	public final void levelDelta(short dst, short delta, int appKeyIdx) {
		byte[] data = new byte[30];
		writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_DELTA_LEVEL);
		// The two-byte delta at index 3 makes a 5-byte message.
		Util.short2byte(delta, data, 3);

		Util.pl_log(TAG, "level delta: " + Util.byte2HexStr(data, 0, 5));
		meshHelper.ProxySend(data, 5, dst, appKeyIdx);
	}
	
	public final void uartSend(short dst, byte [] uart_data, int appKeyIdx) {
		// The 380-byte buffer leaves 377 bytes after the header. A longer uart_data makes
		// System.arraycopy throw IndexOutOfBoundsException, and a null one throws
		// NullPointerException, in both cases before anything is sent.
		byte[] data = new byte[380];
		int offset = writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_UART_DATA);
		System.arraycopy(uart_data, 0, data, offset, uart_data.length);
		offset += uart_data.length;

		Util.pl_log(TAG, "uart: " + Util.byte2HexStr(data, 0, offset));
		meshHelper.ProxySend(data, offset, dst, appKeyIdx);
	}

	public final void pollingConfig(short dst, byte state, short total_offset, int node_interval, int round_interval, int appKeyIdx) {
		byte[] data = new byte[30];
		writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_JIECHANG_CONFIG_SET);
		// Fixed layout: state at index 3, total_offset at 4 and 5, node_interval at 6 to 9,
		// round_interval at 10 to 13, giving 14 bytes in all.
		data[3] = state;
		Util.short2byte(total_offset, data, 4);
		Util.int2byte(node_interval, data, 6);
		Util.int2byte(round_interval, data, 6 + 4);

		Util.pl_log(TAG, "contoso config: " + Util.byte2HexStr(data, 0, 14));
		meshHelper.ProxySend(data, 14, dst, appKeyIdx);
	}

	public final void pollingConfigGet(short dst, int appKeyIdx) {
		byte[] data = new byte[30];
		// Header only, so 3 bytes are sent with no parameters.
		writeHeader(data, Util.PL_COMPANY_ID, Util.PL_OP_VENDOR_JIECHANG_CONFIG_GET);

		Util.pl_log(TAG, "contoso config get: " + Util.byte2HexStr(data, 0, 3));
		meshHelper.ProxySend(data, 3, dst, appKeyIdx);
	}

}
