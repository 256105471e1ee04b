/* native-lib, mesh_prov.c: the provisioner (PB-GATT, FIPS P-256, no OOB, Mesh Profile 5.4) and the
 * configuration client that follows it (Composition Data Get, AppKey Add, Model App Bind of every
 * model, Mesh Profile 4.3.2), both answering through mesh_event. */
#include <string.h>
#include <jni.h>
#include <openssl/core_names.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include "mesh.h"

#define JNI(f) Java_com_ralrirex_sigmesh_lib_PlSigMeshNativeHelper_##f

/* provisioning PDU types */
enum { P_INVITE, P_CAPS, P_START, P_PUBKEY, P_INPUT_DONE, P_CONFIRM, P_RANDOM, P_DATA, P_COMPLETE, P_FAILED };

static struct {
    mesh_sar_t sar;
    uint8_t data[25];       /* NetKey, key index, flags, IV index, unicast address (big-endian) */
    uint8_t in[145];        /* ConfirmationInputs: Invite, Capabilities, Start params, both public keys */
    EVP_PKEY *key;          /* provisioner's key pair, until the ECDH */
    uint8_t ecdh[32], salt[16], ckey[16], rand[32], conf[16]; /* rand: RandomProvisioner || RandomDevice */
} prov;

static void prov_send(const uint8_t *pdu, int len) { mesh_proxy_out(3, pdu, len); }

JNIEXPORT void JNICALL JNI(ProvisionStart)(JNIEnv *env, jobject obj, jbyteArray netkey, jshort idx, jbyte flags,
                                           jint iv, jshort addr)
{
    uint8_t *d = prov.data, invite[2] = { P_INVITE, 0 }; /* attention 0, as in[0] */

    mesh_lock();
    EVP_PKEY_free(prov.key);
    memset(&prov, 0, sizeof prov);
    (*env)->GetByteArrayRegion(env, netkey, 0, 16, (jbyte *)d);
    be16(d + 16, idx);
    d[18] = flags;
    be32(d + 19, iv);
    be16(d + 23, addr);
    prov_send(invite, 2);
    mesh_unlock();
}

/* device public key -> ECDHSecret; 0 when the key is a P-256 point */
static int prov_ecdh(const uint8_t *xy)
{
    uint8_t pt[65] = { 4 };
    size_t n = 32;
    EVP_PKEY *peer = EVP_PKEY_new();
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(prov.key, NULL);
    int ok;

    memcpy(pt + 1, xy, 64);
    ok = prov.key && EVP_PKEY_copy_parameters(peer, prov.key) > 0 && EVP_PKEY_set1_encoded_public_key(peer, pt, 65) > 0
         && EVP_PKEY_derive_init(c) > 0 && EVP_PKEY_derive_set_peer(c, peer) > 0
         && EVP_PKEY_derive(c, prov.ecdh, &n) > 0 && n == 32;
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(peer);
    EVP_PKEY_free(prov.key);
    prov.key = NULL;
    return ok ? 0 : -1;
}

/* CMAC(ConfirmationKey, random || AuthValue), AuthValue zeros (no OOB) */
static void prov_confirm(const uint8_t *rand, uint8_t out[16])
{
    uint8_t m[32] = { 0 };

    memcpy(m, rand, 16);
    mesh_cmac(prov.ckey, m, 32, out);
}

JNIEXPORT void JNICALL JNI(ProvisionHandle)(JNIEnv *env, jobject obj, jbyteArray data, jint len)
{
    static const uint8_t size[] = { 2, 12, 6, 65, 1, 17, 17, 34, 1, 2 }; /* with the type byte */
    static const uint8_t start[6] = { P_START };
    const uint8_t *p = prov.sar.buf;
    uint8_t pdu[65], type, s[48];
    jbyte *b;
    size_t n;
    int i;

    mesh_lock();
    b = (*env)->GetByteArrayElements(env, data, NULL);
    i = mesh_sar_in(&prov.sar, (uint8_t *)b, len, &type);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    if (!i || type != 3 || p[0] > P_FAILED || i < size[p[0]])
        goto out;

    switch (p[0]) {
    case P_CAPS:
        memcpy(prov.in + 1, p + 1, 11); /* the Start params in[12..16] stay 0: FIPS P-256, no OOB */
        EVP_PKEY_free(prov.key);
        prov.key = EVP_PKEY_Q_keygen(NULL, NULL, "EC", "P-256");
        EVP_PKEY_get_octet_string_param(prov.key, OSSL_PKEY_PARAM_PUB_KEY, pdu, 65, &n); /* 04 || X || Y */
        memcpy(prov.in + 17, pdu + 1, 64);
        mesh_event(0, p + 1, 1);
        prov_send(start, 6);
        pdu[0] = P_PUBKEY;
        prov_send(pdu, 65);
        break;
    case P_PUBKEY:
        memcpy(prov.in + 81, p + 1, 64);
        if (prov_ecdh(p + 1)) {
            s[0] = 0x02; /* Invalid Format */
            mesh_event(3, s, 1);
            break;
        }
        mesh_s1(prov.in, sizeof prov.in, prov.salt);
        mesh_k1(prov.ecdh, 32, prov.salt, (const uint8_t *)"prck", 4, prov.ckey);
        RAND_bytes(prov.rand, 16);
        pdu[0] = P_CONFIRM;
        prov_confirm(prov.rand, pdu + 1);
        prov_send(pdu, 17);
        break;
    case P_CONFIRM:
        memcpy(prov.conf, p + 1, 16);
        pdu[0] = P_RANDOM;
        memcpy(pdu + 1, prov.rand, 16);
        prov_send(pdu, 17);
        break;
    case P_RANDOM:
        memcpy(prov.rand + 16, p + 1, 16);
        prov_confirm(prov.rand + 16, s);
        if (memcmp(s, prov.conf, 16)) {
            pdu[0] = P_FAILED; pdu[1] = 0x04; /* Confirmation Failed */
            prov_send(pdu, 2);
            mesh_event(3, pdu + 1, 1);
            break;
        }
        memcpy(s, prov.salt, 16);
        memcpy(s + 16, prov.rand, 32);
        mesh_s1(s, 48, prov.salt);          /* ProvisioningSalt, in place of the ConfirmationSalt */
        mesh_k1(prov.ecdh, 32, prov.salt, (const uint8_t *)"prsk", 4, s);      /* SessionKey */
        mesh_k1(prov.ecdh, 32, prov.salt, (const uint8_t *)"prsn", 4, s + 16); /* SessionNonce: last 13 bytes */
        mesh_k1(prov.ecdh, 32, prov.salt, (const uint8_t *)"prdk", 4, s + 32); /* DeviceKey */
        pdu[0] = P_DATA;
        mesh_ccm_encrypt(s, s + 19, prov.data, 25, pdu + 1, 8);
        mesh_event(1, s + 32, 16);
        prov_send(pdu, 34);
        break;
    case P_COMPLETE:
        mesh_event(2, NULL, 0);
        break;
    case P_FAILED:
        mesh_event(3, p + 1, 1);
        break;
    }
out:
    mesh_unlock();
}

/* configuration client: one request at a time under the device key, its answer taken by
 * mesh_config_access while the flow waits for it */
enum { C_IDLE, C_COMP, C_APPKEY, C_BIND };

static struct {
    uint16_t addr;
    int step, nbind, ibind;
    uint8_t done[10];                                   /* event 4 */
    struct { uint8_t pdu[10], len; } bind[192];         /* a 384-byte access message holds < 192 models */
} cfg;

JNIEXPORT void JNICALL JNI(ConfigStart)(JNIEnv *env, jobject obj, jshort addr)
{
    static const uint8_t get[3] = { 0x80, 0x08, 0 };

    mesh_lock();
    memset(&cfg, 0, sizeof cfg);
    cfg.addr = addr;
    cfg.step = C_COMP;
    mesh_access_send(get, 3, cfg.addr, 0xff);
    mesh_unlock();
}

static void config_fail(uint8_t why)
{
    cfg.step = C_IDLE;
    mesh_event(5, &why, 1);
}

/* next Model App Bind, or the end of the flow */
static void config_next(void)
{
    int i = cfg.ibind++;

    if (i < cfg.nbind) {
        cfg.step = C_BIND;
        mesh_access_send(cfg.bind[i].pdu, cfg.bind[i].len, cfg.addr, 0xff);
    } else {
        cfg.step = C_IDLE;
        mesh_event(4, cfg.done, 10);
    }
}

/* Composition Data Status page 0: 0x02, page, CID, PID, VID, CRPL, Features, then the elements */
static void config_comp(const uint8_t *a, int len)
{
    uint8_t ev[2 + 4 * 192], key[20] = { 0x00 };
    const uint8_t *m;
    int o, e, i, n, ns, nv, sz;

    for (o = 12; o + 4 <= len; o += 4 + 2 * a[o + 2] + 4 * a[o + 3])
        ;
    if (len < 16 || len > 384 || o != len || a[2] != 0xb9 || a[3] != 0x05) {
        config_fail(1);
        return;
    }
    memcpy(cfg.done, a + 2, 6);
    memcpy(cfg.done + 6, a + 10, 2);
    le16(cfg.done + 8, cfg.addr);
    cfg.step = C_APPKEY;
    for (o = 12, e = 0; o < len; o += 4 + 2 * ns + 4 * nv, e++) {
        ns = a[o + 2]; nv = a[o + 3];
        le16(ev, cfg.addr + e);
        for (i = 0, n = 2, m = a + o + 4; i < ns + nv; i++, n += 4, m += sz) {
            uint8_t *b = cfg.bind[cfg.nbind].pdu;
            sz = i < ns ? 2 : 4;
            if (sz == 2) {
                ev[n] = m[0]; ev[n + 1] = m[1]; ev[n + 2] = ev[n + 3] = 0;
            } else {
                ev[n] = m[2]; ev[n + 1] = m[3]; ev[n + 2] = m[0]; ev[n + 3] = m[1];
            }
            if (sz == 2 && m[1] == 0 && m[0] < 2) /* Configuration Server/Client are not bound */
                continue;
            b[0] = 0x80; b[1] = 0x3d; le16(b + 2, cfg.addr + e); b[4] = b[5] = 0;
            memcpy(b + 6, m, sz);
            cfg.bind[cfg.nbind++].len = 6 + sz;
        }
        mesh_event(7, ev, n);
    }
    memcpy(key + 4, mesh_app_key, 16); /* NetKeyIndex 0 and AppKeyIndex 0 in 3 bytes */
    mesh_access_send(key, 20, cfg.addr, 0xff);
}

int mesh_config_access(uint16_t src, const uint8_t *a, int len)
{
    if (cfg.step == C_IDLE || src != cfg.addr)
        return 0;
    if (cfg.step == C_COMP && a[0] == 0x02)
        config_comp(a, len);
    else if (cfg.step == C_APPKEY && len >= 3 && a[0] == 0x80 && a[1] == 0x03) {
        if (a[2] && a[2] != 0x06)
            config_fail(2);
        else
            config_next();
    } else if (cfg.step == C_BIND && len >= 3 && a[0] == 0x80 && a[1] == 0x3e) {
        if (a[2])
            config_fail(2);
        else
            config_next();
    } else
        return 0;
    return 1;
}
