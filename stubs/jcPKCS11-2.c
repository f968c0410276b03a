/*
 * Stand-in for JaCarta's jcPKCS11-2 library and one token, for building and testing
 * Security without the vendor library or a device. Plain, in memory, per process; written
 * from the Java callers (JNANative, LicenseManagement), not from any vendor header.
 */
#include <stdlib.h>
#include <string.h>

typedef unsigned long UL;
typedef unsigned char UC;

#define CKR_OK 0x0
#define CKR_ARGUMENTS_BAD 0x7
#define CKR_DATA_INVALID 0x20
#define CKR_FUNCTION_NOT_SUPPORTED 0x54
#define CKR_PIN_INCORRECT 0xA0
#define MAX_PIN_ERRORS 10

/* Buffers handed out to the caller; freeBuffer frees only these */
struct buf { struct buf *next; UC data[]; };
static struct buf *bufs;

static UC *hand(void **p, UL *len, UL n)
{
    struct buf *b = malloc(sizeof *b + n + 1);
    b->next = bufs;
    bufs = b;
    *p = b->data;
    *len = n;
    return b->data;
}

void freeBuffer(void *p)
{
    struct buf **b;
    for (b = &bufs; *b; b = &(*b)->next)
        if ((*b)->data == p) {
            struct buf *f = *b;
            *b = f->next;
            free(f);
            return;
        }
}

/* FNV-1a over the input, spread over n output bytes */
static void digest(const void *p, UL len, UC *out, UL n)
{
    unsigned long long h = 1469598103934665603ULL;
    UL i;
    for (i = 0; i < len; i++)
        h = (h ^ ((const UC *)p)[i]) * 1099511628211ULL;
    for (i = 0; i < n; i++) {
        h = (h ^ i) * 1099511628211ULL;
        out[i] = (UC)(h >> 56);
    }
}

/* ---- token state: KT2, PKI applet, CT1 ---- */

enum { SO_PIN, USER_PIN, SIGN_PIN, PINS }; /* PIN ids of JC_PKI_ReadPinCounters */
struct pin { int exists; UL len, errors; UC value[64]; };
static struct { struct pin pins[PINS]; UL unlocks, challenges; UC challenge[16]; } kt;

struct complexity { UC upper, lower, digits, special; UL minLength; };
static const struct complexity default_complexity = { 1, 1, 1, 0, 6 };
static struct complexity complexity = { 1, 1, 1, 0, 6 };

struct pin_state { UC exists; UL maxErrors, errors; };
struct pin_policy { UC upper, lower, digits, special, mustBeChanged; UL minLengthAddition; };
struct ext_info {
    UC major, minor, release;
    UL unlocks;
    UC personalization[64], checkSum[32];
    struct pin_state user, sign, puk;
    UC soLoginThrowSM, userPUKEnabled;
    struct pin_policy userPolicy, signPolicy;
    UL secureMessaging;
    UC fileSystem;
};
struct pin_info { UC mustBeChanged; UL maxErrors, errors; };
struct pin_counters { UL maxErrors, errors; };
struct ct1_counters { UL maxErrors, user, admin; };
struct version { UC major, minor, release; };
struct isd { char model[32], date[16]; };
struct attribute { UL type; void *value; UL len; };

static void set_pin(int id, const UC *value, UL len)
{
    if (len > sizeof kt.pins[id].value)
        len = sizeof kt.pins[id].value;
    kt.pins[id].exists = 1;
    kt.pins[id].errors = 0;
    kt.pins[id].len = len;
    memcpy(kt.pins[id].value, value, len);
}

UL JC_KT2_InitToken(UL session, UC *soPin, UL soPinLen, UC *userPin)
{
    memset(&kt, 0, sizeof kt);
    set_pin(SO_PIN, soPin, soPinLen);
    set_pin(USER_PIN, userPin, 32);
    return CKR_OK;
}

UL JC_KT2_SetSignaturePIN(UL session, UC *pin, UL len)
{
    set_pin(SIGN_PIN, pin, len);
    return CKR_OK;
}

UL JC_KT2_ChangeSignaturePIN(UL session, UC *oldPin, UL oldLen, UC *newPin, UL newLen)
{
    struct pin *p = &kt.pins[SIGN_PIN];
    if (!p->exists || p->len != oldLen || memcmp(p->value, oldPin, oldLen)) {
        p->errors++;
        return CKR_PIN_INCORRECT;
    }
    set_pin(SIGN_PIN, newPin, newLen);
    return CKR_OK;
}

UL JC_KT2_CalcCheckSum(UL session, UC *checkSum, UL *len)
{
    if (checkSum && *len < 32)
        return CKR_ARGUMENTS_BAD;
    *len = 32;
    if (checkSum)
        digest(kt.pins, sizeof kt.pins, checkSum, 32);
    return CKR_OK;
}

UL JC_KT2_CreateUnlockChallenge(UL session, UC *challenge, UL *len)
{
    if (challenge && *len < sizeof kt.challenge)
        return CKR_ARGUMENTS_BAD;
    *len = sizeof kt.challenge;
    if (challenge) {
        kt.challenges++;
        digest(&kt, sizeof kt, kt.challenge, sizeof kt.challenge);
        memcpy(challenge, kt.challenge, sizeof kt.challenge);
    }
    return CKR_OK;
}

UL JC_KT2_UnlockWithResponse(UL session, UC *response, UL len)
{
    if (!kt.challenges || len != sizeof kt.challenge || memcmp(response, kt.challenge, len))
        return CKR_DATA_INVALID;
    kt.challenges = 0;
    kt.unlocks++;
    kt.pins[USER_PIN].errors = 0;
    return CKR_OK;
}

static void pin_state(struct pin_state *s, int id)
{
    s->exists = (UC)kt.pins[id].exists;
    s->maxErrors = MAX_PIN_ERRORS;
    s->errors = kt.pins[id].errors;
}

UL JC_KT2_ReadExtInfo(UL session, struct ext_info *info)
{
    static const struct pin_policy policy = { 1, 1, 1, 0, 0, 1 };
    UL len = 32;
    memset(info, 0, sizeof *info);
    info->major = 2;
    info->minor = 5;
    info->release = 1;
    info->unlocks = kt.unlocks;
    JC_KT2_CalcCheckSum(session, info->checkSum, &len);
    pin_state(&info->user, USER_PIN);
    pin_state(&info->sign, SIGN_PIN);
    info->puk.maxErrors = MAX_PIN_ERRORS;
    info->userPolicy = policy;
    info->signPolicy = policy;
    return CKR_OK;
}

UL JC_PKI_SetComplexity(UL session, struct complexity *c)
{
    complexity = *c;
    return CKR_OK;
}

UL JC_PKI_GetComplexity(UL session, struct complexity *c)
{
    *c = complexity;
    return CKR_OK;
}

UL JC_PKI_WipeCard(UL session)
{
    complexity = default_complexity;
    return CKR_OK;
}

UL JC_PKI_GetPINInfo(UL session, struct pin_info *info)
{
    info->mustBeChanged = 0;
    info->maxErrors = MAX_PIN_ERRORS;
    info->errors = kt.pins[USER_PIN].errors;
    return CKR_OK;
}

UL JC_PKI_ReadPinCounters(UL session, UL pinId, struct pin_counters *counters)
{
    if (pinId >= PINS)
        return CKR_ARGUMENTS_BAD;
    counters->maxErrors = MAX_PIN_ERRORS;
    counters->errors = kt.pins[pinId].errors;
    return CKR_OK;
}

UL JC_PKI_UnlockUserPIN(UL session)
{
    kt.pins[USER_PIN].errors = 0;
    return CKR_OK;
}

UL JC_GetVersionInfo(struct version *info)
{
    info->major = 1;
    info->minor = 0;
    info->release = 0;
    return CKR_OK;
}

UL JC_GetISD(UL session, struct isd *isd)
{
    strcpy(isd->model, "JC-05");
    strcpy(isd->date, "2024-05-17");
    return CKR_OK;
}

UL JC_CT1_InitPrng(UL session) { return CKR_OK; }

UL JC_CT1_DoTests(UL session) { return CKR_OK; }

UL JC_CT1_ReadPinCounters(UL session, struct ct1_counters *counters)
{
    counters->maxErrors = MAX_PIN_ERRORS;
    counters->user = kt.pins[USER_PIN].errors;
    counters->admin = kt.pins[SO_PIN].errors;
    return CKR_OK;
}

UL JC_CT1_SetAttributeValue(UL session, UL object, struct attribute *tmpl, UL count)
{
    return tmpl && count ? CKR_OK : CKR_ARGUMENTS_BAD;
}

/* ---- licence applet, per token number ---- */

#define LM_OK 0x00
#define LM_LOCKED 0x01
#define LM_VENDOR_KEY_EXISTS 0x02
#define LM_VENDOR_KEYS_SLOTS_FULL 0x03
#define LM_LICENSE_NOT_FOUND 0x04
#define LM_LICENSE_EXISTS 0x05
#define LM_INCORRECT_KEY 0x06
#define LM_LICENSE_SLOTS_FULL 0x07
#define LM_VENDOR_KEY_NOT_FOUND 0x08
#define LM_INVALID_DATA_SIZE 0x8002
#define KEY_SIZE 8
#define VENDORS 4
#define LICENSES 8
#define LICENSE_SIZE 256

struct vendor { int used; unsigned short id; UC key[KEY_SIZE]; };
struct license { int used; unsigned short vendor, product; UC hash[KEY_SIZE]; UL size; UC data[LICENSE_SIZE]; };
struct token { unsigned long long number; int locked; struct vendor v[VENDORS]; struct license l[LICENSES]; struct token *next; };
static struct token *tokens;

static struct token *token(void *slot)
{
    unsigned long long n;
    struct token *t;
    memcpy(&n, slot, sizeof n);
    for (t = tokens; t; t = t->next)
        if (t->number == n)
            return t;
    t = calloc(1, sizeof *t);
    t->number = n;
    t->next = tokens;
    return tokens = t;
}

static struct vendor *vendor(struct token *t, unsigned short id)
{
    int i;
    for (i = 0; i < VENDORS; i++)
        if (t->v[i].used && t->v[i].id == id)
            return &t->v[i];
    return NULL;
}

static struct license *license(struct token *t, unsigned short vendor, unsigned short product)
{
    int i;
    for (i = 0; i < LICENSES; i++)
        if (t->l[i].used && t->l[i].vendor == vendor && t->l[i].product == product)
            return &t->l[i];
    return NULL;
}

int lmCheckLicensingAppletPresence(void *slot) { return 1; }

unsigned short lmWriteKey(void *slot, unsigned short id, UC *key)
{
    struct token *t = token(slot);
    int i;
    if (t->locked)
        return LM_LOCKED;
    if (vendor(t, id))
        return LM_VENDOR_KEY_EXISTS;
    for (i = 0; i < VENDORS && t->v[i].used; i++)
        ;
    if (i == VENDORS)
        return LM_VENDOR_KEYS_SLOTS_FULL;
    t->v[i].used = 1;
    t->v[i].id = id;
    memcpy(t->v[i].key, key, KEY_SIZE);
    return LM_OK;
}

unsigned short lmChangeKey(void *slot, unsigned short id, UC *current, UC *key)
{
    struct token *t = token(slot);
    struct vendor *v = vendor(t, id);
    if (t->locked)
        return LM_LOCKED;
    if (!v)
        return LM_VENDOR_KEY_NOT_FOUND;
    if (memcmp(v->key, current, KEY_SIZE))
        return LM_INCORRECT_KEY;
    memcpy(v->key, key, KEY_SIZE);
    return LM_OK;
}

unsigned short lmLock(void *slot)
{
    token(slot)->locked = 1;
    return LM_OK;
}

unsigned short lmGetVendorList(void *slot, void **vendors, UL *count)
{
    struct token *t = token(slot);
    unsigned short *ids = (unsigned short *)hand(vendors, count, VENDORS * sizeof *ids);
    int i;
    for (*count = 0, i = 0; i < VENDORS; i++)
        if (t->v[i].used)
            ids[(*count)++] = t->v[i].id;
    return LM_OK;
}

unsigned short lmGetProductList(void *slot, unsigned short vendor, void **products, UL *count)
{
    struct token *t = token(slot);
    unsigned short *ids = (unsigned short *)hand(products, count, LICENSES * sizeof *ids);
    int i;
    for (*count = 0, i = 0; i < LICENSES; i++)
        if (t->l[i].used && t->l[i].vendor == vendor)
            ids[(*count)++] = t->l[i].product;
    return LM_OK;
}

unsigned short lmCreateLicense(void *slot, unsigned short vendor_id, unsigned short product, UC *hash, UC *data, UL size)
{
    struct token *t = token(slot);
    int i;
    if (!vendor(t, vendor_id))
        return LM_VENDOR_KEY_NOT_FOUND;
    if (license(t, vendor_id, product))
        return LM_LICENSE_EXISTS;
    if (size == 0 || size > LICENSE_SIZE)
        return LM_INVALID_DATA_SIZE;
    for (i = 0; i < LICENSES && t->l[i].used; i++)
        ;
    if (i == LICENSES)
        return LM_LICENSE_SLOTS_FULL;
    t->l[i].used = 1;
    t->l[i].vendor = vendor_id;
    t->l[i].product = product;
    memcpy(t->l[i].hash, hash, KEY_SIZE);
    t->l[i].size = size;
    memcpy(t->l[i].data, data, size);
    return LM_OK;
}

unsigned short lmReadLicense(void *slot, unsigned short vendor, unsigned short product, void **data, UL *length)
{
    struct license *l = license(token(slot), vendor, product);
    if (!l)
        return LM_LICENSE_NOT_FOUND;
    memcpy(hand(data, length, l->size), l->data, l->size);
    return LM_OK;
}

unsigned short lmDeleteLicense(void *slot, unsigned short vendor, unsigned short product, UC *hash)
{
    struct license *l = license(token(slot), vendor, product);
    if (!l)
        return LM_LICENSE_NOT_FOUND;
    if (memcmp(l->hash, hash, KEY_SIZE))
        return LM_INCORRECT_KEY;
    l->used = 0;
    return LM_OK;
}

/* ---- PKI objects: not yet supported ---- */

UL createCSR(UL session, UL key, char **subject, UL subjectCount, void **csr, UL *csrLen, UL mech, char **extKeys, UL extKeysCount, char **extVals,
             UL extValsCount) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL createCSREx(UL session, UL key, char **subject, UL subjectCount, void **csr, UL *csrLen, UL mech, char **extKeys, UL extKeysCount, char **extVals,
               UL extValsCount, void *hash) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL verifyReq(UC *req, UL reqLen) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL verifyReqEx(UL session, UL key, UC *req, UL reqLen, void *hash) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL genCert(UL session, UC *req, UL reqLen, UL duration, char *issuer, char **ext, UL extCount, UL mech, void **cert, UL *certLen)
{ return CKR_FUNCTION_NOT_SUPPORTED; }
UL genCertEx(UL session, UC *req, UL reqLen, UL duration, UL mech, char *issuer, char **ext, UL extCount, UL signerMech, void **cert, UL *certLen,
             void *hash) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL JC_CreateCertificateRenewal(UL session, UL cert, UL duration, UL mech, char **ext, UL extCount, void **csr, UL *csrLen)
{ return CKR_FUNCTION_NOT_SUPPORTED; }
UL JC_CreateCertificateRenewal2(UL session, UL key, UC *cert, UL certLen, UL mech, char **ext, UL extCount, void **csr, UL *csrLen)
{ return CKR_FUNCTION_NOT_SUPPORTED; }
UL pkcs7Sign(UL session, UC *data, UL dataLen, UL key, void **sig, UL *sigLen, UL signer, UL *chain, UL chainCount, UL flags)
{ return CKR_FUNCTION_NOT_SUPPORTED; }
UL pkcs7SignEx(UL session, UC *data, UL dataLen, UC *unit, UL unitLen, void **sig, UL *sigLen, UL signer, UL *chain, UL chainCount, UL flags)
{ return CKR_FUNCTION_NOT_SUPPORTED; }
UL useHardwareHash(UC enable) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL pkcs7Verify(UC *sig, UL sigLen, UC *data, UL dataLen) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL pkcs7VerifyHW(UL session, UC *sig, UL sigLen, UC *data, UL dataLen, UL key) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL pkcs7TrustedVerifyHW(UL session, UC *trusted, UL trustedLen, UC *data, UL dataLen, UC *sig, UL sigLen, UL key) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL pkcs7Parse(UC *sig, UL sigLen, void **data, UL *dataLen, void **certs, UL *certsLen) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL pkcs7ParseEx(UC *sig, UL sigLen, void **data, UL *dataLen, void **certs, UL *certsLen, void **signer, UL *signerLen) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL getCertificateAttribute(UC *cert, UL certLen, UC attribute, void **value, UL *valueLen) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL getCertificateInfo(UL session, UL cert, void **value, UL *valueLen) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL getCertificateInfoEx(UC *cert, UL certLen, void **value, UL *valueLen) { return CKR_FUNCTION_NOT_SUPPORTED; }
UL certVerify(UL session, UL device, UL *chain, UL chainCount, UL *oids, UL oidsCount, void **invalidPos, UL *flags, UL flagsCount)
{ return CKR_FUNCTION_NOT_SUPPORTED; }
UL checkCertSignature(UL session, UC *cert, UL certLen, UC *issuer, UL issuerLen) { return CKR_FUNCTION_NOT_SUPPORTED; }
