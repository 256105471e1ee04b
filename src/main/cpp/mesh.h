/* native-lib: the library's own Bluetooth mesh stack (provisioner, proxy client, network and
 * transport layers, configuration client), called from PlSigMeshNativeHelper through JNI. */
#ifndef MESH_H
#define MESH_H

#include <stddef.h>
#include <stdint.h>

/* big-endian stores, as the mesh PDUs carry their fields; little-endian, as access parameters and events do */
static inline void be16(uint8_t *p, uint16_t v) { p[0] = v >> 8; p[1] = v; }
static inline void be32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static inline void le16(uint8_t *p, uint16_t v) { p[0] = v; p[1] = v >> 8; }

/* mesh_crypto.c: AES-128, AES-CMAC, AES-CCM and the key derivations of Mesh Profile 3.8.2 */
void mesh_aes(const uint8_t key[16], const uint8_t in[16], uint8_t out[16]);
void mesh_cmac(const uint8_t key[16], const uint8_t *msg, size_t len, uint8_t mac[16]);
/* out = ciphertext (len) followed by the MIC (mic_len) */
void mesh_ccm_encrypt(const uint8_t key[16], const uint8_t nonce[13], const uint8_t *in, size_t len,
                      uint8_t *out, size_t mic_len);
/* in = ciphertext (len) followed by the MIC (mic_len); 0 when the MIC checks */
int mesh_ccm_decrypt(const uint8_t key[16], const uint8_t nonce[13], const uint8_t *in, size_t len,
                     uint8_t *out, size_t mic_len);
void mesh_s1(const uint8_t *m, size_t len, uint8_t out[16]);
void mesh_k1(const uint8_t *n, size_t n_len, const uint8_t salt[16], const uint8_t *p, size_t p_len,
             uint8_t out[16]);
void mesh_k2(const uint8_t n[16], const uint8_t *p, size_t p_len, uint8_t *nid, uint8_t enc[16],
             uint8_t priv[16]);
void mesh_k3(const uint8_t n[16], uint8_t out[8]);
uint8_t mesh_k4(const uint8_t n[16]);

/* mesh_jni.c: the two static callbacks of PlSigMeshNativeHelper, on the calling thread */
void mesh_gatt_packet(uint8_t type, const uint8_t *data, int len);
void mesh_event(int16_t event, const uint8_t *data, int len);
/* one recursive lock around every JNI entry: Java calls come from the main thread and from the
 * thread that delivers GATT notifications */
void mesh_lock(void);
void mesh_unlock(void);

/* mesh_net.c: proxy, network, lower and upper transport */
extern uint8_t mesh_app_key[16];   /* set by AddAppKey, sent by the configuration flow's AppKey Add */
/* splits one proxy PDU (type 0, 1 or 3) into MTU pieces with proxy SAR -> mesh_gatt_packet */
void mesh_proxy_out(uint8_t type, const uint8_t *pdu, int len);
/* sends an access PDU (opcode + parameters) to dst under the app key (key_idx 0) or the device
 * key (key_idx 0xff) */
void mesh_access_send(const uint8_t *access, int len, uint16_t dst, int key_idx);
/* joins proxy SAR pieces of one direction; returns the PDU length when complete, else 0 */
typedef struct { uint8_t buf[1024]; int len; } mesh_sar_t;
int mesh_sar_in(mesh_sar_t *sar, const uint8_t *data, int len, uint8_t *type);

/* mesh_prov.c: provisioner and configuration client */
/* an access message decrypted under the device key: 1 when the configuration flow took it */
int mesh_config_access(uint16_t src, const uint8_t *access, int len);

#endif
