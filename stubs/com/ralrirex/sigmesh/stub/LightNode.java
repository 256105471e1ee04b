// The stand-in light: written for this project's tests, not a real device. This is its protocol
// half (no Android or Bluetooth API): the device side of provisioning and the node side of the
// network, lower and upper transport layers, and the models the library talks to, written from
// the library's callers and the public Bluetooth Mesh Profile and Model specifications.
// StubLight carries its bytes over Robolectric's Bluetooth shadows.
package com.ralrirex.sigmesh.stub;

import static com.ralrirex.sigmesh.stub.MeshCrypto.*;

import com.ralrirex.sigmesh.lib.Util;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as a provisionable mesh light that is driven by byte arrays. provisioningIn runs the device
 * half of provisioning, and proxyIn and advIn take network PDUs; each of these returns the proxy
 * notification values it produced, while takeAdv hands over the PDUs meant for other lights.
 * Incoming PDUs pass from netIn through lowerIn and upperIn to access, which sends device-key
 * messages to config and app-key messages to the model servers. Replies go back down through
 * answer and netOut. The out list and the rSrc, rFrom and rDev fields hold the reply under way, so
 * every entry point that answers is synchronized and sets out first. Unlike a real node, it holds
 * one net key, one app key and one model state for all elements.
 */
public class LightNode {
    public static final int CID = 1465;
    /** Vendor model 1465:0x0000 as a model number: company << 16 | model id. */
    public static final int VENDOR_MODEL = CID << 16;
    static final int[] PRIMARY_MODELS = {0x0000, 0x1000, 0x1002, 0x1009, 0x1303, 0x1307, 0x1203, 0x1200};
    static final int[] OTHER_MODELS = {0x1000, 0x1002};

    /** A model on an element: element address, model (SIG id, or company << 16 | id for vendor). */
    public record ModelRef(int element, int model) {}

    /** A model's publication: publish address, app key index, credential flag, TTL, period, retransmit. */
    public record Publication(int address, int appKeyIndex, boolean credential, int ttl, int period, int retransmit) {}

    /** One access message received. data = opcode and parameters. */
    public static final class Access {
        public final int src, dst, ivIndex;
        public final byte[] data;
        public final boolean devKey;

        Access(int src, int dst, byte[] data, boolean devKey, int ivIndex) {
            this.src = src; this.dst = dst; this.data = data; this.devKey = devKey; this.ivIndex = ivIndex;
        }

        /** The opcode as written: 1, 2 or 3 bytes big-endian (0x8202, 0x5C, 0xC305B9). */
        public int opcode() {
            int n = opLen(data[0]), op = 0;
            for (int i = 0; i < n && i < data.length; i++) op = op << 8 | data[i] & 0xff;
            return op;
        }

        @Override public String toString() {
            return String.format("%04x->%04x %s%s iv=%d", src, dst, Util.byte2HexStr(data), devKey ? " devkey" : "", ivIndex);
        }
    }

    // identity and options
    public final byte[] uuid;
    public final int elements;
    public int pid = 0x0001, vid = 0x0002, crpl = 32, features = 0x0003; // relay + proxy
    public int mtu = 20;
    public int ttl = 7;
    public boolean wrongConfirmation;
    public int bindStatus = 0;

    // network state
    public byte[] netKey, appKey, devKey;
    public int netKeyIndex, appKeyIndex, flags, address, ivIndex;
    public int seq; // its own SEQ, next to use
    private boolean provisioned;
    private int nid;
    private byte[] encKey, privKey;

    // model state (one set for the whole node)
    public boolean onOff;
    public int level, powerLevel, ctlLightness, ctlTemperature = 0x0320, ctlDeltaUv, hue, saturation, hslLightness;
    public int currentScene;
    public byte[] time;            // Time Set parameters as received
    public final Map<ModelRef, Set<Integer>> subscriptions = new LinkedHashMap<>();
    public final Map<ModelRef, Publication> publication = new LinkedHashMap<>();
    public int relay = 1, relayRetransmit, proxy = 1;
    public final Set<ModelRef> boundModels = new LinkedHashSet<>();
    public boolean vendorCounterEnabled;
    public byte[] uart;            // last uart data received
    public byte[] pollingConfig = new byte[11];
    public boolean curtainStopped;
    public int curtainDirection;
    public boolean reset;          // set by Config Node Reset
    public final List<Access> received = new CopyOnWriteArrayList<>();
    /** Source addresses that came in on its proxy link (its proxy filter): what is for them goes to that link. */
    private final Set<Integer> proxyClients = new LinkedHashSet<>();
    private List<byte[]> adv = new ArrayList<>(); // network PDUs for the other lights in range

    private final TreeMap<Integer, int[]> sceneStates = new TreeMap<>();
    private final Map<Integer, Long> replay = new HashMap<>();
    private final Map<Integer, Rx> rx = new HashMap<>();
    private final ByteArrayOutputStream provBuf = new ByteArrayOutputStream(), proxyBuf = new ByteArrayOutputStream();

    // provisioning state
    private int provStep;
    private byte[] confInputs, ecdh, confSalt, confKey, provConfirm, randDev, provSalt;
    private BigInteger ecPriv;

    // the message being answered
    private List<byte[]> out;
    private int rSrc, rFrom;
    private boolean rDev;

    public LightNode(byte[] uuid16, int elements) {
        this.uuid = uuid16.clone();
        this.elements = elements;
    }

    /** A light already in a network: keys, address, app key (index 0) bound to all its models. */
    public synchronized void join(byte[] netKey, byte[] appKey, int ivIndex, int address, byte[] devKey) {
        setNetwork(netKey, 0, 0, ivIndex, address, devKey);
        this.appKey = appKey.clone();
        appKeyIndex = 0;
        for (int e = 0; e < elements; e++)
            for (int m : models(e)) if (m != 0) boundModels.add(new ModelRef(address + e, m));
    }

    public synchronized boolean isProvisioned() { return provisioned; }

    public synchronized byte[] networkIdServiceData() { return cat(new byte[] {0}, k3(netKey)); }

    public synchronized byte[] nodeIdentityServiceData() {
        byte[] random = random(8);
        byte[] pad = new byte[6];
        Arrays.fill(pad, (byte) 0xff);
        byte[] in = cat(pad, random, be16(address));
        return cat(new byte[] {1}, Arrays.copyOfRange(aes(identityKey(netKey), in), 8, 16), random);
    }

    private void setNetwork(byte[] netKey, int keyIndex, int flags, int ivIndex, int address, byte[] devKey) {
        this.netKey = netKey.clone();
        this.netKeyIndex = keyIndex;
        this.flags = flags;
        this.ivIndex = ivIndex;
        this.address = address;
        this.devKey = devKey.clone();
        byte[] k = k2(netKey);
        nid = k[0];
        encKey = Arrays.copyOfRange(k, 1, 17);
        privKey = Arrays.copyOfRange(k, 17, 33);
        provisioned = true;
        reset = false;
    }

    // ---------------------------------------------------------------- proxy SAR

    /** Proxy SAR reassembly: the whole PDU as {type, payload...}, or null while pieces are missing. */
    private static byte[] unsar(ByteArrayOutputStream b, byte[] v) {
        if (v == null || v.length == 0) return null;
        int sar = (v[0] & 0xff) >> 6;
        if (sar <= 1) {
            b.reset();
            b.write(v[0] & 0x3f);
        } else if (b.size() == 0) {
            return null;
        }
        b.write(v, 1, v.length - 1);
        if (sar == 1 || sar == 2) return null;
        byte[] r = b.toByteArray();
        b.reset();
        return r;
    }

    /** Proxy PDU of this type, split into notification values of at most mtu bytes. */
    private void emit(int type, byte[] pdu) {
        int room = mtu - 1;
        for (int off = 0; off < pdu.length; off += room) {
            int n = Math.min(room, pdu.length - off);
            int sar = n == pdu.length ? 0 : off == 0 ? 0x40 : off + n == pdu.length ? 0xc0 : 0x80;
            out.add(cat(new byte[] {(byte) (sar | type)}, Arrays.copyOfRange(pdu, off, off + n)));
        }
    }

    // ---------------------------------------------------------------- provisioning (device side)

    public synchronized List<byte[]> provisioningIn(byte[] value) {
        out = new ArrayList<>();
        byte[] p = unsar(provBuf, value);
        if (p == null || p[0] != 3 || p.length < 2 || provisioned) return out;
        p = Arrays.copyOfRange(p, 1, p.length);
        int type = p[0] & 0xff;
        int[] sizes = {2, 12, 6, 65, 1, 17, 17, 34, 1, 2};
        if (type > 9) { provFail(0x01); return out; }
        if (p.length != sizes[type]) { provFail(0x02); return out; }
        switch (type) {
            case 0x00: // Invite
                // The capabilities offer no OOB of any kind, and a Start is refused unless it asks
                // for FIPS P-256 with no OOB public key and no authentication, so only the no-OOB
                // path of the spec can be run against this light.
                byte[] caps = {(byte) elements, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
                confInputs = cat(new byte[] {p[1]}, caps);
                provStep = 1;
                emit(3, cat(new byte[] {1}, caps));
                break;
            case 0x02: // Start
                if (provStep != 1) { provFail(0x03); break; }
                if (p[1] != 0 || p[2] != 0 || p[3] != 0) { provFail(0x02); break; }
                confInputs = cat(confInputs, Arrays.copyOfRange(p, 1, 6));
                provStep = 2;
                break;
            case 0x03: { // provisioner Public Key
                if (provStep != 2) { provFail(0x03); break; }
                ecPriv = newPrivateKey();
                byte[] mine = publicKey(ecPriv);
                ecdh = MeshCrypto.ecdh(ecPriv, Arrays.copyOfRange(p, 1, 65));
                if (ecdh == null) { provFail(0x02); break; }
                confInputs = cat(confInputs, Arrays.copyOfRange(p, 1, 65), mine);
                provStep = 3;
                emit(3, cat(new byte[] {3}, mine));
                break;
            }
            case 0x05: { // provisioner Confirmation
                if (provStep != 3) { provFail(0x03); break; }
                provConfirm = Arrays.copyOfRange(p, 1, 17);
                confSalt = s1(confInputs);
                confKey = k1(ecdh, confSalt, ascii("prck"));
                randDev = random(16);
                byte[] c = cmac(confKey, randDev, new byte[16]);
                if (wrongConfirmation) c[0] ^= 0x5a;
                provStep = 4;
                emit(3, cat(new byte[] {5}, c));
                break;
            }
            case 0x06: { // provisioner Random
                if (provStep != 4) { provFail(0x03); break; }
                byte[] randProv = Arrays.copyOfRange(p, 1, 17);
                if (!Arrays.equals(cmac(confKey, randProv, new byte[16]), provConfirm)) { provFail(0x04); break; }
                provSalt = s1(cat(confSalt, randProv, randDev));
                provStep = 5;
                emit(3, cat(new byte[] {6}, randDev));
                break;
            }
            case 0x07: { // Provisioning Data
                if (provStep != 5) { provFail(0x03); break; }
                byte[] nonce = Arrays.copyOfRange(k1(ecdh, provSalt, ascii("prsn")), 3, 16);
                byte[] d = ccm(false, k1(ecdh, provSalt, ascii("prsk")), nonce, Arrays.copyOfRange(p, 1, 34), 8);
                if (d == null) { provFail(0x06); break; }
                setNetwork(Arrays.copyOfRange(d, 0, 16), u16be(d, 16), d[18] & 0xff, (int) u32be(d, 19), u16be(d, 23),
                        k1(ecdh, provSalt, ascii("prdk")));
                provStep = 0;
                emit(3, new byte[] {8});
                break;
            }
            case 0x09: // Failed from the provisioner ends it
                provStep = 0;
                break;
            default:
                provFail(0x03);
        }
        return out;
    }

    private void provFail(int error) {
        provStep = 0;
        emit(3, new byte[] {9, (byte) error});
    }

    // ---------------------------------------------------------------- network layer

    public synchronized List<byte[]> proxyIn(byte[] value) {
        out = new ArrayList<>();
        byte[] p = unsar(proxyBuf, value);
        // Unlike a spec proxy server, it drops Proxy Configuration PDUs, so a client cannot set a
        // filter; proxyClients is filled instead from the sources heard on the link.
        if (p == null || p[0] != 0) return out; // beacons, proxy configuration dropped
        netIn(Arrays.copyOfRange(p, 1, p.length), true);
        return out;
    }

    /** A network PDU from another light in range (the advertising bearer): what goes on to its proxy link. */
    public synchronized List<byte[]> advIn(byte[] p) {
        out = new ArrayList<>();
        netIn(p, false);
        return out;
    }

    /** The network PDUs it sent or relays since the last call, for the other lights in range. */
    public synchronized List<byte[]> takeAdv() {
        List<byte[]> a = adv;
        adv = new ArrayList<>();
        return a;
    }

    private void netIn(byte[] p, boolean fromProxy) {
        if (!provisioned || p.length < 14 || (p[0] & 0x7f) != nid) return;
        // A differing IVI bit is read as the next IV index, which is then adopted. A spec node
        // reads it as the previous index and changes its IV index only through Secure Network
        // Beacons, which this light ignores.
        int iv = ((p[0] & 0xff) >> 7) == (ivIndex & 1) ? ivIndex : ivIndex + 1;
        byte[] h = Arrays.copyOfRange(p, 1, 7);
        obfuscate(h, iv, Arrays.copyOfRange(p, 7, 14));
        int ctl = (h[0] & 0xff) >> 7, seqIn = (int) u24be(h, 1), src = u16be(h, 4);
        byte[] plain = ccm(false, encKey, netNonce(h, iv), Arrays.copyOfRange(p, 7, p.length), ctl == 1 ? 8 : 4);
        if (plain == null || plain.length < 3 || isOwn(src)) return; // or its own, back
        long seqAuth = (long) iv << 24 | seqIn;
        Long last = replay.get(src);
        if (last != null && seqAuth <= last) return;
        replay.put(src, seqAuth);
        ivIndex = iv; // follows the network into an IV index update
        if (fromProxy) proxyClients.add(src);
        int dst = u16be(plain, 0), ttlIn = h[0] & 0x7f;
        boolean unicast = isOwn(dst);
        boolean toOthers = (fromProxy ? proxy : relay) == 1, toLink = !fromProxy && proxy == 1 && proxyClients.contains(dst);
        if (!unicast && ttlIn >= 2 && (toOthers || toLink)) { // relayed: TTL - 1, encrypted anew
            byte[] pdu = netPdu(ctl, ttlIn - 1, seqIn, src, iv, plain);
            if (toOthers) adv.add(pdu); // to the other lights
            if (toLink) emit(0, pdu); // to its proxy link
        }
        if (!unicast && dst < 0x8000) return; // for another node
        lowerIn(ctl, seqIn, src, dst, iv, unicast, Arrays.copyOfRange(plain, 2, plain.length));
    }

    /** One of its own element addresses. */
    private boolean isOwn(int addr) {
        return addr >= address && addr < address + elements;
    }

    private byte[] netNonce(byte[] h, int iv) {
        return cat(new byte[] {0}, h, new byte[2], be32(iv));
    }

    /** Sends one network PDU (ctl 0 access, 1 control) under its next SEQ. */
    private void netOut(int ctl, int src, int dst, byte[] transport) {
        byte[] pdu = netPdu(ctl, ttl, seq++ & 0xffffff, src, ivIndex, cat(be16(dst), transport));
        emit(0, pdu);
        adv.add(pdu);
    }

    /** Network PDU: plain = DST and transport PDU, encrypted and obfuscated. */
    private byte[] netPdu(int ctl, int ttl, int s, int src, int iv, byte[] plain) {
        byte[] h = {(byte) (ctl << 7 | ttl), (byte) (s >> 16), (byte) (s >> 8), (byte) s, (byte) (src >> 8), (byte) src};
        byte[] enc = ccm(true, encKey, netNonce(h, iv), plain, ctl == 1 ? 8 : 4);
        obfuscate(h, iv, enc);
        return cat(new byte[] {(byte) ((iv & 1) << 7 | nid)}, h, enc);
    }

    /** (De)obfuscates the 6 header bytes with PECB = e(PrivacyKey, 0x0000000000 || IV index || Privacy Random). */
    private void obfuscate(byte[] h, int iv, byte[] random) {
        byte[] pecb = aes(privKey, cat(new byte[5], be32(iv), Arrays.copyOf(random, 7)));
        for (int i = 0; i < 6; i++) h[i] ^= pecb[i];
    }

    // ---------------------------------------------------------------- lower transport

    private static final class Rx {
        final int seqAuth, iv;
        final byte[][] seg;
        boolean done;

        Rx(int seqAuth, int iv, int segN) { this.seqAuth = seqAuth; this.iv = iv; seg = new byte[segN + 1][]; }
    }

    private void lowerIn(int ctl, int seqIn, int src, int dst, int iv, boolean unicast, byte[] t) {
        int h = t[0] & 0xff;
        // Unlike a real node, it ignores every control message, including Segment Acknowledgments
        // and Heartbeats, so the segments it sends are never retransmitted or confirmed.
        if (ctl == 1) return; // Segment Acknowledgments and other control messages: accepted and dropped
        if ((h & 0x80) == 0) {
            upperIn(h, src, dst, iv, seqIn, 0, Arrays.copyOfRange(t, 1, t.length));
            return;
        }
        if (t.length < 5) return;
        int szmic = (t[1] & 0xff) >> 7, seqZero = (t[1] & 0x7f) << 6 | (t[2] & 0xff) >> 2;
        int segO = (t[2] & 3) << 3 | (t[3] & 0xff) >> 5, segN = t[3] & 0x1f;
        if (segO > segN) return;
        int seqAuth = seqIn - ((seqIn - seqZero) & 0x1fff);
        Rx r = rx.get(src);
        if (r == null || r.seqAuth != seqAuth) {
            if (r != null && seqAuth < r.seqAuth && r.iv == iv) return; // older message
            rx.put(src, r = new Rx(seqAuth, iv, segN));
        }
        if (r.seg.length != segN + 1) return;
        if (!r.done) {
            r.seg[segO] = Arrays.copyOfRange(t, 4, t.length);
            for (byte[] s : r.seg) if (s == null) return;
        }
        // It acknowledges only once every segment is in, and does so at once. A spec node also
        // sends block acknowledgments for partial sets when its acknowledgment timer runs out.
        if (unicast) { // Segment Acknowledgment: all segments received
            long block = (1L << (segN + 1)) - 1;
            netOut(1, dst, src, cat(new byte[] {0, (byte) (seqZero >> 6), (byte) (seqZero << 2)}, be32((int) block)));
        }
        if (r.done) return;
        r.done = true;
        upperIn(h, src, dst, r.iv, seqAuth, szmic, cat(r.seg));
    }

    // ---------------------------------------------------------------- upper transport

    private void upperIn(int h, int src, int dst, int iv, int seqAuth, int szmic, byte[] enc) {
        boolean akf = (h & 0x40) != 0;
        byte[] key = akf ? (appKey != null && (h & 0x3f) == k4(appKey) ? appKey : null) : devKey;
        if (key == null) return;
        byte[] a = ccm(false, key, upperNonce(!akf, szmic, seqAuth, src, dst, iv), enc, szmic == 1 ? 8 : 4);
        if (a == null || a.length == 0 || a.length < opLen(a[0])) return;
        Access m = new Access(src, dst, a, !akf, iv);
        received.add(m);
        access(m);
    }

    private static byte[] upperNonce(boolean dev, int szmic, int seq, int src, int dst, int iv) {
        return cat(new byte[] {(byte) (dev ? 2 : 1), (byte) (szmic << 7), (byte) (seq >> 16), (byte) (seq >> 8), (byte) seq},
                be16(src), be16(dst), be32(iv));
    }

    /** Sends an access message from rFrom to rSrc under the key it came with; segmented when long. */
    private void answer(int op, byte[]... params) {
        byte[] a = cat(opBytes(op), cat(params));
        int s0 = seq & 0xffffff;
        byte[] enc = ccm(true, rDev ? devKey : appKey, upperNonce(rDev, 0, s0, rFrom, rSrc, ivIndex), a, 4);
        int h = rDev ? 0 : 0x40 | k4(appKey);
        if (enc.length <= 15) {
            netOut(0, rFrom, rSrc, cat(new byte[] {(byte) h}, enc));
            return;
        }
        // Each segment goes out once, with no wait for acknowledgment and no retry, and replies
        // always use SZMIC 0.
        int segN = (enc.length + 11) / 12 - 1, sz = s0 & 0x1fff;
        for (int o = 0; o <= segN; o++)
            netOut(0, rFrom, rSrc, cat(new byte[] {(byte) (0x80 | h), (byte) (sz >> 6), (byte) (sz << 2 | o >> 3), (byte) (o << 5 | segN)},
                    Arrays.copyOfRange(enc, o * 12, Math.min(enc.length, o * 12 + 12))));
    }

    /** Publishes a status of its own under the app key, as a light does: the notification values to send. */
    public synchronized List<byte[]> publish(int op, byte[] params, int dst) {
        out = new ArrayList<>();
        rSrc = dst;
        rDev = false;
        rFrom = address;
        answer(op, params);
        return out;
    }

    // ---------------------------------------------------------------- access layer

    static int opLen(byte b0) { return (b0 & 0x80) == 0 ? 1 : (b0 & 0x40) == 0 ? 2 : 3; }

    private static byte[] opBytes(int op) {
        return op > 0xffff ? new byte[] {(byte) (op >> 16), (byte) (op >> 8), (byte) op}
                : op > 0xff ? new byte[] {(byte) (op >> 8), (byte) op} : new byte[] {(byte) op};
    }

    /** Models of element e (0 = primary): SIG ids, then the vendor model on the primary. */
    private static int[] models(int e) {
        if (e > 0) return OTHER_MODELS;
        int[] m = Arrays.copyOf(PRIMARY_MODELS, PRIMARY_MODELS.length + 1);
        m[PRIMARY_MODELS.length] = VENDOR_MODEL;
        return m;
    }

    private static boolean hasModel(int e, int model) {
        for (int m : models(e)) if (m == model) return true;
        return false;
    }

    /** The model that serves an app-key opcode, or -1. */
    private static int modelOf(int op) {
        if (op >= 0x8201 && op <= 0x8203) return 0x1000;
        if (op >= 0x8205 && op <= 0x820c) return 0x1002;
        if (op >= 0x8215 && op <= 0x821b) return 0x1009;
        if (op >= 0x825d && op <= 0x8266) return 0x1303;
        if (op >= 0x826d && op <= 0x8278) return 0x1307;
        if (op >= 0x8241 && op <= 0x8247 || op == 0x829e || op == 0x829f || op == 0x5e) return 0x1203;
        if (op == 0x8237 || op == 0x5c) return 0x1200;
        if (op > 0xffff && (op & 0xffff) == 0x05b9) return VENDOR_MODEL; // 0xC0|op, 0x05, 0xB9
        return -1;
    }

    private void access(Access m) {
        int op = m.opcode(), dst = m.dst;
        byte[] p = Arrays.copyOfRange(m.data, opLen(m.data[0]), m.data.length);
        rSrc = m.src;
        rDev = m.devKey;
        if (rDev) {
            if (dst != address) return; // the configuration server is on the primary element
            rFrom = address;
            config(op, p);
            return;
        }
        int model = modelOf(op), e = -1;
        for (int i = 0; i < elements && e < 0 && model >= 0; i++) {
            ModelRef r = new ModelRef(address + i, model);
            if (hasModel(i, model) && boundModels.contains(r)
                    && (dst == address + i || dst == 0xffff || subscriptions.getOrDefault(r, Set.of()).contains(dst)))
                e = i;
        }
        if (e < 0) return;
        rFrom = address + e;
        int[] before = snapshot();
        server(op, p);
        if (op != 0x8242 && op != 0x8243 && !Arrays.equals(before, snapshot())) currentScene = 0;
    }

    private int[] snapshot() {
        return new int[] {onOff ? 1 : 0, level, powerLevel, ctlLightness, ctlTemperature, ctlDeltaUv, hue, saturation, hslLightness};
    }

    private void restore(int[] s) {
        onOff = s[0] != 0; level = s[1]; powerLevel = s[2]; ctlLightness = s[3]; ctlTemperature = s[4];
        ctlDeltaUv = s[5]; hue = s[6]; saturation = s[7]; hslLightness = s[8];
    }

    /** The app-key models: generic on/off, level, power level, CTL, HSL, scene, time, vendor 1465. */
    private void server(int op, byte[] p) {
        int len = p.length;
        switch (op) {
            // Transition time and delay parameters are ignored: a Set takes effect at once, and a
            // Status carries only the present value, never a target or a remaining time.
            case 0x8202: case 0x8203:
                if (len < 2 || (p[0] & 0xff) > 1) return;
                onOff = p[0] == 1;
                if (op == 0x8203) return;
            case 0x8201: answer(0x8204, new byte[] {(byte) (onOff ? 1 : 0)}); return;
            case 0x8206: case 0x8207:
                if (len < 3) return;
                level = (short) u16(p, 0);
                if (op == 0x8207) return;
            case 0x8205: answer(0x8208, le16(level)); return;
            case 0x8209: case 0x820a:
                if (len < 5) return;
                addLevel((int) u32(p, 0));
                if (op == 0x820a) return;
                answer(0x8208, le16(level)); return;
            case 0x8216: case 0x8217:
                if (len < 3) return;
                powerLevel = u16(p, 0);
                if (op == 0x8217) return;
            case 0x8215: answer(0x8218, le16(powerLevel)); return;
            case 0x825e: case 0x825f:
                if (len < 7) return;
                ctlLightness = u16(p, 0); ctlTemperature = u16(p, 2); ctlDeltaUv = (short) u16(p, 4);
                if (op == 0x825f) return;
            case 0x825d: answer(0x8260, le16(ctlLightness), le16(ctlTemperature)); return;
            case 0x8264: case 0x8265:
                if (len < 5) return;
                ctlTemperature = u16(p, 0); ctlDeltaUv = (short) u16(p, 2);
                if (op == 0x8265) return;
            case 0x8261: answer(0x8266, le16(ctlTemperature), le16(ctlDeltaUv)); return;
            case 0x8276: case 0x8277:
                if (len < 7) return;
                hslLightness = u16(p, 0); hue = u16(p, 2); saturation = u16(p, 4);
                if (op == 0x8277) return;
            case 0x826d: answer(0x8278, le16(hslLightness), le16(hue), le16(saturation)); return;
            case 0x8246: case 0x8247: { // Scene Store
                int sc = len < 2 ? 0 : u16(p, 0), status = 0;
                if (sc == 0) return;
                if (!sceneStates.containsKey(sc) && sceneStates.size() >= 16) status = 1;
                else { sceneStates.put(sc, snapshot()); currentScene = sc; }
                if (op == 0x8246) sceneRegister(status);
                return;
            }
            case 0x829e: case 0x829f: { // Scene Delete
                int sc = len < 2 ? 0 : u16(p, 0);
                if (sc == 0) return;
                sceneStates.remove(sc);
                if (currentScene == sc) currentScene = 0;
                if (op == 0x829e) sceneRegister(0);
                return;
            }
            case 0x8244: sceneRegister(0); return;
            case 0x8242: case 0x8243: { // Scene Recall
                int sc = len < 3 ? 0 : u16(p, 0), status = 2;
                if (sc == 0) return;
                if (sceneStates.containsKey(sc)) { restore(sceneStates.get(sc)); currentScene = sc; status = 0; }
                if (op == 0x8242) answer(0x5e, new byte[] {(byte) status}, le16(currentScene));
                return;
            }
            case 0x8241: answer(0x5e, new byte[] {0}, le16(currentScene)); return;
            case 0x5c:
                if (len < 10) return;
                time = p.clone();
            case 0x8237: answer(0x5d, time != null ? time : new byte[5]); return;
            default: break;
        }
        if (modelOf(op) == VENDOR_MODEL) vendor((op >> 16) & 0x3f, p);
    }

    private static int vendorOp(int op) { return (0xc0 | op) << 16 | 0x05b9; }

    /** Vendor model 1465, opcodes written 0xC0|op, 0x05, 0xB9. */
    private void vendor(int op, byte[] p) {
        int len = p.length;
        switch (op) {
            case 1: uart = p.clone(); answer(vendorOp(1), p); break;                     // uart: echoed back
            case 2: answer(vendorOp(3), le16(pid), le16(vid)); break;                     // Get Version
            case 4: onOff = !onOff; break;                                                // toggle on/off
            case 5: case 11: if (len >= 2) addLevel((short) u16(p, 0)); break;            // toggle level, level delta
            case 6: answer(vendorOp(8), new byte[] {0}); break;                           // func set
            case 9: curtainStopped = true; break;                                         // curtain stop
            case 10: curtainDirection ^= 1; curtainStopped = false; break;                // change direction
            case 0x3e:
                if (len == 11) { pollingConfig = p.clone(); answer(vendorOp(0x3d), pollingConfig); } // config set
                break;                                                                   // (demo counter get: no status)
            case 0x3f:
                if (len == 0) answer(vendorOp(0x3d), pollingConfig);                      // config get
                else vendorCounterEnabled = p[0] != 0;                                    // demo counter enable
                break;
            default: break;
        }
    }

    private void addLevel(long delta) { level = (int) Math.max(-32768, Math.min(32767, level + delta)); }

    private void sceneRegister(int status) {
        byte[][] list = sceneStates.keySet().stream().map(LightNode::le16).toArray(byte[][]::new);
        answer(0x8245, new byte[] {(byte) status}, le16(currentScene), cat(list));
    }

    // ---------------------------------------------------------------- configuration server (device key)

    /** Model id from 2 bytes (SIG) or 4 bytes (company, id), little-endian. */
    private static int modelId(byte[] p, int off) {
        return p.length - off >= 4 ? u16(p, off) << 16 | u16(p, off + 2) : u16(p, off);
    }

    /** 0 when the element belongs to the node and holds the model, else Invalid Address / Invalid Model. */
    private int checkModel(int ele, int model) {
        if (!isOwn(ele)) return 0x01;
        return hasModel(ele - address, model) ? 0 : 0x02;
    }

    private static byte[] st(int status) { return new byte[] {(byte) status}; }

    private void config(int op, byte[] p) {
        int len = p.length;
        switch (op) {
            case 0x8008: { // Composition Data Get -> page 0
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.writeBytes(cat(new byte[] {0}, le16(CID), le16(pid), le16(vid), le16(crpl), le16(features)));
                for (int e = 0; e < elements; e++) {
                    int[] sig = e == 0 ? PRIMARY_MODELS : OTHER_MODELS;
                    b.writeBytes(new byte[] {0, 0, (byte) sig.length, (byte) (e == 0 ? 1 : 0)});
                    for (int m : sig) b.writeBytes(le16(m));
                    if (e == 0) b.writeBytes(cat(le16(CID), le16(0)));
                }
                answer(0x02, b.toByteArray());
                break;
            }
            case 0x00: { // AppKey Add
                if (len != 19) return;
                // A second AppKey Add is refused even when it has the same index and key, a case
                // the spec answers with Success, so only one app key is ever held.
                int status = (u16(p, 0) & 0xfff) != netKeyIndex ? 0x04 : appKey != null ? 0x06 : 0;
                if (status == 0) {
                    appKey = Arrays.copyOfRange(p, 3, 19);
                    appKeyIndex = (p[1] & 0xff) >> 4 | (p[2] & 0xff) << 4;
                }
                answer(0x8003, st(status), Arrays.copyOf(p, 3));
                break;
            }
            case 0x803d: { // Model App Bind
                if (len != 6 && len != 8) return;
                int ele = u16(p, 0), model = modelId(p, 4), status = checkModel(ele, model);
                if (status == 0 && (appKey == null || (u16(p, 2) & 0xfff) != appKeyIndex)) status = 0x03;
                if (status == 0) status = bindStatus;
                if (status == 0) boundModels.add(new ModelRef(ele, model));
                answer(0x803e, st(status), p);
                break;
            }
            case 0x801b: case 0x801c: { // Model Subscription Add / Delete
                if (len != 6 && len != 8) return;
                int ele = u16(p, 0), sub = u16(p, 2), model = modelId(p, 4), status = checkModel(ele, model);
                // Virtual-address subscriptions are not handled: Virtual Address Add and Delete,
                // Overwrite, Delete All and Get fall to the default case and get no status.
                if (status == 0 && (sub < 0xc000 || sub == 0xffff)) status = 0x01;
                if (status == 0) {
                    ModelRef r = new ModelRef(ele, model);
                    if (op == 0x801b) subscriptions.computeIfAbsent(r, k -> new LinkedHashSet<>()).add(sub);
                    else if (subscriptions.containsKey(r)) subscriptions.get(r).remove(sub);
                }
                answer(0x801f, st(status), p);
                break;
            }
            case 0x03: { // Model Publication Set
                if (len != 11 && len != 13) return;
                int ele = u16(p, 0), model = modelId(p, 9), status = checkModel(ele, model);
                if (status == 0 && (appKey == null || (u16(p, 4) & 0xfff) != appKeyIndex)) status = 0x03;
                if (status == 0) {
                    ModelRef r = new ModelRef(ele, model);
                    if (u16(p, 2) == 0) publication.remove(r);
                    else publication.put(r, new Publication(u16(p, 2), u16(p, 4) & 0xfff, (p[5] & 0x10) != 0,
                            p[6] & 0xff, p[7] & 0xff, p[8] & 0xff));
                }
                answer(0x8019, st(status), p);
                break;
            }
            case 0x8018: { // Model Publication Get
                if (len != 4 && len != 6) return;
                int ele = u16(p, 0), model = modelId(p, 2), status = checkModel(ele, model);
                Publication pub = publication.get(new ModelRef(ele, model));
                byte[] f = pub == null ? new byte[7] : cat(le16(pub.address()),
                        le16(pub.appKeyIndex() | (pub.credential() ? 0x1000 : 0)),
                        new byte[] {(byte) pub.ttl(), (byte) pub.period(), (byte) pub.retransmit()});
                answer(0x8019, st(status), Arrays.copyOf(p, 2), f, Arrays.copyOfRange(p, 2, len));
                break;
            }
            case 0x8027: // Relay Set
                if (len != 2) return;
                if ((p[0] & 0xff) <= 1) { relay = p[0]; relayRetransmit = p[1] & 0xff; }
            case 0x8026: // Relay Get
                answer(0x8028, new byte[] {(byte) relay, (byte) relayRetransmit});
                break;
            case 0x8013: // GATT Proxy Set
                if (len != 1) return;
                if ((p[0] & 0xff) <= 1) proxy = p[0];
            case 0x8012: // GATT Proxy Get
                answer(0x8014, new byte[] {(byte) proxy});
                break;
            case 0x8049: // Node Reset: answer, then forget the network
                answer(0x804a);
                nodeReset();
                break;
            // Any other configuration message, including NetKey, Heartbeat and Friend ones, gets
            // no status reply, where a real node answers each message it supports.
            default: break;
        }
    }

    private void nodeReset() {
        provisioned = false;
        reset = true;
        netKey = appKey = devKey = encKey = privKey = null;
        address = 0;
        subscriptions.clear();
        publication.clear();
        boundModels.clear();
        replay.clear();
        rx.clear();
        proxyClients.clear();
    }

    // ---------------------------------------------------------------- bytes

    static int u16(byte[] b, int o) { return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8; }

    static long u32(byte[] b, int o) { return u16(b, o) | (long) u16(b, o + 2) << 16; }

    static int u16be(byte[] b, int o) { return (b[o] & 0xff) << 8 | b[o + 1] & 0xff; }

    static long u24be(byte[] b, int o) { return (b[o] & 0xff) << 16 | u16be(b, o + 1); }

    static long u32be(byte[] b, int o) { return (long) u16be(b, o) << 16 | u16be(b, o + 2); }

    static byte[] le16(int v) { return new byte[] {(byte) v, (byte) (v >> 8)}; }

    static byte[] be16(int v) { return new byte[] {(byte) (v >> 8), (byte) v}; }

    static byte[] be32(int v) { return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }
}
