/* mesh_net.c: proxy client, network, lower and upper transport layers of native-lib, and the
 * proxy JNI entries of PlSigMeshNativeHelper (ProxyInit ... GenAdvProvisionData). */
#include <string.h>
#include <jni.h>
#include "mesh.h"

#define TTL 7

static uint8_t mesh_dev_key[16];
static uint32_t mesh_iv_index;
uint8_t mesh_app_key[16];

static uint8_t nid, enc_key[16], priv_key[16], id_key[16];
static uint8_t aid;
static uint32_t seq;
static uint16_t own_addr;
static int mtu = 20;
static mesh_sar_t proxy_rx;

/* segmented messages being received, one per source */
#define RX_N 4
static struct seg_rx {
    uint16_t src, seq_zero;
    uint8_t seg_n, szmic, akf_aid, done;
    uint32_t seq_auth, iv, got;
    uint16_t dst;
    int len;
    uint8_t buf[32 * 12];
} rx[RX_N];
static int rx_next;

static void be24(uint8_t *p, uint32_t v) { p[0] = v >> 16; p[1] = v >> 8; p[2] = v; }
static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

void mesh_proxy_out(uint8_t type, const uint8_t *pdu, int len)
{
    uint8_t b[mtu];
    int o, n;

    for (o = 0; o == 0 || o < len; o += n) {
        n = len - o < mtu - 1 ? len - o : mtu - 1;
        b[0] = type | (o == 0 ? (n == len ? 0x00 : 0x40) : (o + n == len ? 0xc0 : 0x80));
        memcpy(b + 1, pdu + o, n);
        mesh_gatt_packet(type, b, n + 1);
    }
}

int mesh_sar_in(mesh_sar_t *sar, const uint8_t *data, int len, uint8_t *type)
{
    int s, n;

    if (len < 1)
        return 0;
    s = data[0] >> 6;
    if (s <= 1)
        sar->len = 0;
    else if (sar->len == 0)
        return 0;                           /* continuation without a first piece */
    if (sar->len + len - 1 > (int)sizeof sar->buf) {
        sar->len = 0;
        return 0;
    }
    memcpy(sar->buf + sar->len, data + 1, len - 1);
    sar->len += len - 1;
    *type = data[0] & 0x3f;
    if (s == 1 || s == 2)
        return 0;
    n = sar->len;
    sar->len = 0;
    return n;
}

/* network nonce: 0x00, CTL|TTL, SEQ, SRC of the clear header, 0x0000, IV index */
static void net_nonce(uint8_t nonce[13], const uint8_t *pdu, uint32_t iv)
{
    nonce[0] = 0x00;
    memcpy(nonce + 1, pdu + 1, 6);
    nonce[7] = nonce[8] = 0;
    be32(nonce + 9, iv);
}

/* (de)obfuscates the header with PECB = e(privacy key, 0 x5 || IV index || random) */
static void net_obfuscate(uint8_t *pdu, uint32_t iv)
{
    uint8_t in[16] = { 0 }, pecb[16];
    int i;

    be32(in + 5, iv);
    memcpy(in + 9, pdu + 7, 7);
    mesh_aes(priv_key, in, pecb);
    for (i = 0; i < 6; i++)
        pdu[1 + i] ^= pecb[i];
}

/* application or device nonce: type, ASZMIC|pad, SEQ, SRC, DST, IV index */
static void upper_nonce(uint8_t nonce[13], int dev, int szmic, uint32_t sq, uint16_t src, uint16_t dst, uint32_t iv)
{
    nonce[0] = dev ? 0x02 : 0x01;
    nonce[1] = szmic << 7;
    be24(nonce + 2, sq);
    be16(nonce + 5, src);
    be16(nonce + 7, dst);
    be32(nonce + 9, iv);
}

/* network PDU: IVI|NID, CTL|TTL, SEQ, SRC, encrypted DST || transport PDU || NetMIC */
static void net_send(int ctl, uint16_t dst, const uint8_t *tpdu, int tlen)
{
    uint8_t pdu[29], in[18], nonce[13];
    int mic = ctl ? 8 : 4;

    pdu[0] = (mesh_iv_index & 1) << 7 | nid;
    pdu[1] = ctl << 7 | TTL;
    be24(pdu + 2, seq++);
    be16(pdu + 5, own_addr);
    net_nonce(nonce, pdu, mesh_iv_index);
    be16(in, dst);
    memcpy(in + 2, tpdu, tlen);
    mesh_ccm_encrypt(enc_key, nonce, in, 2 + tlen, pdu + 7, mic);
    net_obfuscate(pdu, mesh_iv_index);
    mesh_proxy_out(0, pdu, 9 + tlen + mic);
}

void mesh_access_send(const uint8_t *access, int len, uint16_t dst, int key_idx)
{
    uint8_t up[32 * 12], nonce[13], t[16];
    int dev = key_idx == 0xff, akf_aid = dev ? 0 : 0x40 | aid, n = len + 4, seg_n, o, l;
    uint16_t seq_zero = seq & 0x1fff;

    upper_nonce(nonce, dev, 0, seq, own_addr, dst, mesh_iv_index);
    mesh_ccm_encrypt(dev ? mesh_dev_key : mesh_app_key, nonce, access, len, up, 4);
    if (n <= 15) {
        t[0] = akf_aid;
        memcpy(t + 1, up, n);
        net_send(0, dst, t, n + 1);
        return;
    }
    seg_n = (n - 1) / 12;
    for (o = 0; o <= seg_n; o++) {
        l = o < seg_n ? 12 : n - o * 12;
        t[0] = 0x80 | akf_aid;              /* SEG 1, SZMIC 0, SeqZero, SegO, SegN */
        t[1] = seq_zero >> 6;
        t[2] = (seq_zero & 0x3f) << 2 | o >> 3;
        t[3] = (o & 7) << 5 | seg_n;
        memcpy(t + 4, up + o * 12, l);
        net_send(0, dst, t, 4 + l);
    }
}

static void upper_recv(uint16_t src, uint16_t dst, uint32_t seq_auth, uint32_t iv, uint8_t akf_aid, int szmic,
                       const uint8_t *up, int len)
{
    uint8_t nonce[13], acc[32 * 12], ev[6 + 380];
    int mic = szmic ? 8 : 4, n = len - mic, p;
    uint16_t op;

    if (n < 1 || ((akf_aid & 0x40) && (akf_aid & 0x3f) != aid))
        return;
    upper_nonce(nonce, !(akf_aid & 0x40), szmic, seq_auth, src, dst, iv);
    if (mesh_ccm_decrypt(akf_aid & 0x40 ? mesh_app_key : mesh_dev_key, nonce, up, n, acc, mic))
        return;
    if (!(akf_aid & 0x40) && mesh_config_access(src, acc, n))
        return;
    be16(ev, src);
    ev[2] = ev[3] = 0;
    if ((acc[0] & 0xc0) == 0xc0) {          /* vendor: company bytes as they stand */
        op = acc[0];
        ev[2] = acc[1];
        ev[3] = acc[2];
        p = 3;
    } else if (acc[0] & 0x80) {
        op = acc[0] << 8 | acc[1];
        p = 2;
    } else {
        op = acc[0];
        p = 1;
    }
    if (n < p)
        return;
    le16(ev + 4, op);
    memcpy(ev + 6, acc + p, n - p);
    mesh_event(6, ev, 6 + n - p);
}

static void send_ack(uint16_t dst, uint16_t seq_zero, uint32_t block)
{
    uint8_t ack[7];

    ack[0] = 0x00;                          /* Segment Acknowledgment: OBO 0, SeqZero, BlockAck */
    ack[1] = seq_zero >> 6;
    ack[2] = (seq_zero & 0x3f) << 2;
    be32(ack + 3, block);
    net_send(1, dst, ack, 7);
}

static void lower_recv(uint16_t src, uint16_t dst, uint32_t sq, uint32_t iv, const uint8_t *t, int len)
{
    uint16_t seq_zero;
    int seg_o, seg_n, i;

    if (!(t[0] & 0x80)) {
        upper_recv(src, dst, sq, iv, t[0], 0, t + 1, len - 1);
        return;
    }
    if (len < 5)
        return;
    seq_zero = (t[1] & 0x7f) << 6 | t[2] >> 2;
    seg_o = (t[2] & 3) << 3 | t[3] >> 5;
    seg_n = t[3] & 0x1f;
    if (seg_o > seg_n)
        return;
    for (i = 0; i < RX_N && rx[i].src != src; i++)
        ;
    if (i == RX_N)
        i = rx_next++ % RX_N;
    if (rx[i].src != src || rx[i].seq_zero != seq_zero || rx[i].seg_n != seg_n) {
        rx[i].src = src;
        rx[i].seq_zero = seq_zero;
        rx[i].seg_n = seg_n;
        rx[i].szmic = t[1] >> 7;
        rx[i].akf_aid = t[0] & 0x7f;
        rx[i].seq_auth = (sq - ((sq - seq_zero) & 0x1fff)) & 0xffffff;
        rx[i].iv = iv;
        rx[i].dst = dst;
        rx[i].got = 0;
        rx[i].done = 0;
        rx[i].len = 0;
    }
    if (!rx[i].done) {
        memcpy(rx[i].buf + seg_o * 12, t + 4, len - 4);
        if (seg_o == seg_n)
            rx[i].len = seg_n * 12 + len - 4;
        rx[i].got |= 1u << seg_o;
        if (rx[i].got != 0xffffffffu >> (31 - seg_n))
            return;
        rx[i].done = 1;
        send_ack(src, seq_zero, rx[i].got);
        upper_recv(src, rx[i].dst, rx[i].seq_auth, rx[i].iv, rx[i].akf_aid, rx[i].szmic, rx[i].buf, rx[i].len);
    } else
        send_ack(src, seq_zero, rx[i].got);     /* a segment again: acknowledge again */
}

static void net_recv(uint8_t *pdu, int len)
{
    uint8_t nonce[13], out[20];
    uint32_t iv;
    uint16_t src;
    int mic;

    if (len < 14 || len > 29 || (pdu[0] & 0x7f) != nid)
        return;
    iv = mesh_iv_index - ((pdu[0] >> 7) != (mesh_iv_index & 1));
    net_obfuscate(pdu, iv);
    mic = pdu[1] & 0x80 ? 8 : 4;
    net_nonce(nonce, pdu, iv);
    if (len < 10 + mic || mesh_ccm_decrypt(enc_key, nonce, pdu + 7, len - 7 - mic, out, mic))
        return;
    src = pdu[5] << 8 | pdu[6];
    if (src == own_addr || (pdu[1] & 0x80))
        return;                             /* own PDUs; control: Segment Acknowledgment and others dropped */
    lower_recv(src, out[0] << 8 | out[1], pdu[2] << 16 | pdu[3] << 8 | pdu[4], iv, out + 2, len - 9 - mic);
}

/* ---- JNI entries ---- */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_ralrirex_sigmesh_lib_PlSigMeshNativeHelper_##name

JNI(jbyteArray, ProxyInit)(JNIEnv *env, jobject obj, jbyteArray netkey, jint iv_index, jint next_seq, jbyte unused,
                           jshort addr)
{
    uint8_t p = 0, salt[16], net_key[16], net_id[8];
    jbyteArray r;

    mesh_lock();
    (*env)->GetByteArrayRegion(env, netkey, 0, 16, (jbyte *)net_key);
    mesh_iv_index = iv_index;
    seq = next_seq;
    own_addr = addr;
    memset(rx, 0, sizeof rx);               /* a new network context: no segments half received */
    mesh_k2(net_key, &p, 1, &nid, enc_key, priv_key);
    mesh_s1((const uint8_t *)"nkik", 4, salt);
    mesh_k1(net_key, 16, salt, (const uint8_t *)"id128\x01", 6, id_key);
    mesh_k3(net_key, net_id);
    r = (*env)->NewByteArray(env, 8);
    (*env)->SetByteArrayRegion(env, r, 0, 8, (const jbyte *)net_id);
    mesh_unlock();
    return r;
}

JNI(void, AddAppKey)(JNIEnv *env, jobject obj, jbyteArray key, jint idx)
{
    mesh_lock();
    (*env)->GetByteArrayRegion(env, key, 0, 16, (jbyte *)mesh_app_key);
    aid = mesh_k4(mesh_app_key);
    mesh_unlock();
}

JNI(void, SetDevKey)(JNIEnv *env, jclass cls, jbyteArray key)
{
    mesh_lock();
    (*env)->GetByteArrayRegion(env, key, 0, 16, (jbyte *)mesh_dev_key);
    mesh_unlock();
}

JNI(void, SetMtu)(JNIEnv *env, jobject obj, jshort m)
{
    mesh_lock();
    mtu = m;
    mesh_unlock();
}

JNI(void, SetIvIndex)(JNIEnv *env, jobject obj, jint iv_index)
{
    mesh_lock();
    mesh_iv_index = iv_index;
    mesh_unlock();
}

JNI(void, ProxySend)(JNIEnv *env, jobject obj, jbyteArray data, jint len, jshort dst, jint key_idx)
{
    uint8_t b[380];

    mesh_lock();
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)b);
    mesh_access_send(b, len, dst, key_idx);
    mesh_unlock();
}

JNI(void, ProxyRecv)(JNIEnv *env, jobject obj, jbyteArray data, jint len)
{
    uint8_t b[len + 1], type;
    int n;

    mesh_lock();
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)b);
    if ((n = mesh_sar_in(&proxy_rx, b, len, &type)) && type == 0)
        net_recv(proxy_rx.buf, n);          /* deobfuscated in place: the next piece starts anew */
    mesh_unlock();
}

JNI(jint, CheckNodeIdentity)(JNIEnv *env, jobject obj, jshort addr, jbyteArray data)
{
    uint8_t d[16], in[16], out[16];
    int r;

    mesh_lock();
    (*env)->GetByteArrayRegion(env, data, 0, 16, (jbyte *)d);
    memset(in, 0xff, 6);                    /* 0xFF x6 || random || address */
    memcpy(in + 6, d + 8, 8);
    be16(in + 14, addr);
    mesh_aes(id_key, in, out);
    r = memcmp(out + 8, d, 8) != 0;
    mesh_unlock();
    return r;
}

JNI(jbyteArray, GenAdvProvisionData)(JNIEnv *env, jobject obj, jbyteArray data, jbyteArray key)
{
    uint8_t d[8], kb[16];
    uint32_t v0, v1, k[4], sum = 0;
    jbyteArray r;
    int i;

    mesh_lock();
    (*env)->GetByteArrayRegion(env, data, 0, 8, (jbyte *)d);
    (*env)->GetByteArrayRegion(env, key, 0, 16, (jbyte *)kb);
    v0 = le32(d);
    v1 = le32(d + 4);
    for (i = 0; i < 4; i++)
        k[i] = le32(kb + 4 * i);
    for (i = 0; i < 32; i++) {              /* XTEA encipher */
        v0 += (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + k[sum & 3]);
        sum += 0x9e3779b9;
        v1 += (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + k[(sum >> 11) & 3]);
    }
    for (i = 0; i < 4; i++) {
        d[i] = v0 >> 8 * i;
        d[4 + i] = v1 >> 8 * i;
    }
    r = (*env)->NewByteArray(env, 8);
    (*env)->SetByteArrayRegion(env, r, 0, 8, (const jbyte *)d);
    mesh_unlock();
    return r;
}
