/* mesh_crypto.c: AES-128, AES-CMAC, AES-CCM (13-byte nonce) and the mesh key derivations
 * s1, k1, k2, k3, k4 (Mesh Profile 3.8.2), on OpenSSL's libcrypto. */
#include <string.h>
#include <openssl/evp.h>
#include "mesh.h"

void mesh_aes(const uint8_t key[16], const uint8_t in[16], uint8_t out[16])
{
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int n;

    EVP_EncryptInit_ex(c, EVP_aes_128_ecb(), NULL, key, NULL);
    EVP_CIPHER_CTX_set_padding(c, 0);
    EVP_EncryptUpdate(c, out, &n, in, 16);
    EVP_CIPHER_CTX_free(c);
}

void mesh_cmac(const uint8_t key[16], const uint8_t *msg, size_t len, uint8_t mac[16])
{
    size_t n;

    EVP_Q_mac(NULL, "CMAC", NULL, "AES-128-CBC", NULL, key, 16, msg, len, mac, 16, &n);
}

static EVP_CIPHER_CTX *ccm_init(int enc, const uint8_t key[16], const uint8_t nonce[13], size_t mic_len,
                                const uint8_t *tag)
{
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();

    EVP_CipherInit_ex(c, EVP_aes_128_ccm(), NULL, NULL, NULL, enc);
    EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_SET_IVLEN, 13, NULL);
    EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_SET_TAG, (int)mic_len, (void *)tag);
    EVP_CipherInit_ex(c, NULL, NULL, key, nonce, enc);
    return c;
}

void mesh_ccm_encrypt(const uint8_t key[16], const uint8_t nonce[13], const uint8_t *in, size_t len,
                      uint8_t *out, size_t mic_len)
{
    EVP_CIPHER_CTX *c = ccm_init(1, key, nonce, mic_len, NULL);
    int n;

    EVP_EncryptUpdate(c, out, &n, in, (int)len);
    EVP_EncryptFinal_ex(c, out + len, &n);
    EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_GET_TAG, (int)mic_len, out + len);
    EVP_CIPHER_CTX_free(c);
}

int mesh_ccm_decrypt(const uint8_t key[16], const uint8_t nonce[13], const uint8_t *in, size_t len,
                     uint8_t *out, size_t mic_len)
{
    EVP_CIPHER_CTX *c = ccm_init(0, key, nonce, mic_len, in + len);
    int n, ok = EVP_DecryptUpdate(c, out, &n, in, (int)len) > 0;

    EVP_CIPHER_CTX_free(c);
    return !ok;
}

void mesh_s1(const uint8_t *m, size_t len, uint8_t out[16])
{
    static const uint8_t zero[16];

    mesh_cmac(zero, m, len, out);
}

void mesh_k1(const uint8_t *n, size_t n_len, const uint8_t salt[16], const uint8_t *p, size_t p_len,
             uint8_t out[16])
{
    uint8_t t[16];

    mesh_cmac(salt, n, n_len, t);
    mesh_cmac(t, p, p_len, out);
}

void mesh_k2(const uint8_t n[16], const uint8_t *p, size_t p_len, uint8_t *nid, uint8_t enc[16],
             uint8_t priv[16])
{
    uint8_t salt[16], t[16], m[16 + 16 + 1], t1[16];

    mesh_s1((const uint8_t *)"smk2", 4, salt);
    mesh_cmac(salt, n, 16, t);
    memcpy(m, p, p_len);                     /* T1 = CMAC(T, P || 0x01) */
    m[p_len] = 1;
    mesh_cmac(t, m, p_len + 1, t1);
    *nid = t1[15] & 0x7f;
    memcpy(m, t1, 16);                       /* T2 = CMAC(T, T1 || P || 0x02) */
    memcpy(m + 16, p, p_len);
    m[16 + p_len] = 2;
    mesh_cmac(t, m, 17 + p_len, enc);
    memcpy(m, enc, 16);                      /* T3 = CMAC(T, T2 || P || 0x03) */
    m[16 + p_len] = 3;
    mesh_cmac(t, m, 17 + p_len, priv);
}

void mesh_k3(const uint8_t n[16], uint8_t out[8])
{
    uint8_t salt[16], t[16];

    mesh_s1((const uint8_t *)"smk3", 4, salt);
    mesh_k1(n, 16, salt, (const uint8_t *)"id64\x01", 5, t);
    memcpy(out, t + 8, 8);
}

uint8_t mesh_k4(const uint8_t n[16])
{
    uint8_t salt[16], t[16];

    mesh_s1((const uint8_t *)"smk4", 4, salt);
    mesh_k1(n, 16, salt, (const uint8_t *)"id6\x01", 4, t);
    return t[15] & 0x3f;
}
