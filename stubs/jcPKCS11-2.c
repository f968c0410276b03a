/*
 * Stand-in for JaCarta's jcPKCS11-2 library and one token, for building and testing
 * Security without the vendor library or a device. Plain, in memory, per process; written
 * from the Java callers (JNANative, LicenseManagement), not from any vendor header.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned long UL;
typedef unsigned char UC;

#define CKR_OK 0x0
#define CKR_ARGUMENTS_BAD 0x7
#define CKR_DATA_INVALID 0x20
#define CKR_PIN_INCORRECT 0xA0
#define MAX_PIN_ERRORS 10

/* Buffers handed out to the caller; freeBuffer frees only these */
struct buf { struct buf *next; UC data[]; };
static struct buf *bufs;

static UC *hand(void **p, UL *len, UL n)
{
    struct buf *b = malloc(sizeof *b + n);
    b->next = bufs;
    bufs = b;
    *p = b->data;
    *len = n;
    return b->data;
}

static UL give(void **p, UL *len, const void *s, UL n)
{
    memcpy(hand(p, len, n), s, n);
    return CKR_OK;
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
    give(data, length, l->data, l->size);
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

/* ---- PKI objects: short texts, one name=value a line ---- */

#define CKR_ATTRIBUTE_TYPE_INVALID 0x12
#define CKR_OBJECT_HANDLE_INVALID 0x82
#define CKR_SIGNATURE_INVALID 0xC0
#define PKCS7_DETACHED_SIGNATURE 1
#define VALUE 256

static char **certs; /* issued certificates: handle N is the N-th */
static UL ncerts;

static const char *issued(UL handle)
{
    return handle && handle <= ncerts ? certs[handle - 1] : NULL;
}

static int all_issued(const UL *handles, UL n)
{
    UL i;
    for (i = 0; i < n; i++)
        if (!issued(handles[i]))
            return 0;
    return 1;
}

/* A text built with fprintf between begin and end, handed out at the end */
static FILE *out;
static char *built;
static size_t built_len;

static void begin(void)
{
    out = open_memstream(&built, &built_len);
}

static UL end(void **p, UL *len)
{
    fclose(out);
    give(p, len, built, built_len);
    free(built);
    return CKR_OK;
}

/* NUL-terminated copy of the caller's bytes */
static char *text(const UC *p, UL n)
{
    char *t = calloc(1, n + 1);
    if (n)
        memcpy(t, p, n);
    return t;
}

/* The value of the first line "name=...", into v; 0 when there is none */
static int field(const char *t, const char *name, char *v)
{
    size_t n = strlen(name);
    while (t && (strncmp(t, name, n) || t[n] != '=')) {
        t = strchr(t, '\n');
        if (t)
            t++;
    }
    if (!t)
        return 0;
    t += n + 1;
    n = strcspn(t, "\n");
    if (n >= VALUE)
        n = VALUE - 1;
    memcpy(v, t, n);
    v[n] = 0;
    return 1;
}

static int is(const char *t, const char *type)
{
    char v[VALUE];
    return field(t, "type", v) && !strcmp(v, type);
}

struct ckm { UL mechanism; void *parameter; UL len; };

static UL request(void **csr, UL *csrLen, char **subject, UL n, UL key, char **names, char **values, UL ext, const struct ckm *hash)
{
    UL i;
    if (!subject || !n)
        return CKR_ARGUMENTS_BAD;
    begin();
    fprintf(out, "type=request\nsubject=");
    for (i = 0; i < n; i++)
        fprintf(out, "%s%s", i ? "," : "", subject[i]);
    fprintf(out, "\nkey=%lu\n", key);
    if (hash)
        fprintf(out, "hash=%lu\n", hash->mechanism);
    for (i = 0; i < ext; i++)
        fprintf(out, "%s=%s\n", names[i], values[i]);
    return end(csr, csrLen);
}

UL createCSR(UL session, UL key, char **subject, UL n, void **csr, UL *csrLen, UL mech, char **extKeys, UL nKeys, char **extVals, UL nVals)
{
    return nKeys != nVals ? CKR_ARGUMENTS_BAD : request(csr, csrLen, subject, n, key, extKeys, extVals, nKeys, NULL);
}

UL createCSREx(UL session, UL key, char **subject, UL n, void **csr, UL *csrLen, UL mech, char **extKeys, UL nKeys, char **extVals, UL nVals,
               struct ckm *hash)
{
    return nKeys != nVals ? CKR_ARGUMENTS_BAD : request(csr, csrLen, subject, n, key, extKeys, extVals, nKeys, hash);
}

static UL verify_request(const UC *req, UL len, const UL *key)
{
    char *t = text(req, len), v[VALUE];
    int ok = is(t, "request") && field(t, "subject", v) && (!key || (field(t, "key", v) && strtoul(v, NULL, 10) == *key));
    free(t);
    return ok ? CKR_OK : CKR_SIGNATURE_INVALID;
}

UL verifyReq(UC *req, UL len) { return verify_request(req, len, NULL); }

UL verifyReqEx(UL session, UL key, UC *req, UL len, struct ckm *hash) { return verify_request(req, len, &key); }

static UL issue(const UC *req, UL len, UL duration, const char *issuer, UL mech, UL signer, UL hash, void **cert, UL *certLen)
{
    char *t = text(req, len), subject[VALUE];
    int ok = is(t, "request") && field(t, "subject", subject);
    free(t);
    if (!ok)
        return CKR_DATA_INVALID;
    begin();
    fprintf(out, "type=certificate\nsubject=%s\nissuer=%s\nserial=%lu\nduration=%lu\nmech=%lu,%lu,%lu\n", subject, issuer ? issuer : "", ncerts + 1,
            duration, mech, signer, hash);
    fflush(out);
    certs = realloc(certs, (ncerts + 1) * sizeof *certs);
    certs[ncerts++] = strdup(built);
    return end(cert, certLen);
}

UL genCert(UL session, UC *req, UL len, UL duration, char *issuer, char **ext, UL n, UL signer, void **cert, UL *certLen)
{
    return issue(req, len, duration, issuer, 0, signer, 0, cert, certLen);
}

UL genCertEx(UL session, UC *req, UL len, UL duration, UL mech, char *issuer, char **ext, UL n, UL signer, void **cert, UL *certLen, struct ckm *hash)
{
    return issue(req, len, duration, issuer, mech, signer, hash->mechanism, cert, certLen);
}

static UL renew(const char *cert, UL key, void **csr, UL *csrLen)
{
    char subject[VALUE], *parts[] = { subject };
    if (!is(cert, "certificate") || !field(cert, "subject", subject))
        return CKR_DATA_INVALID;
    return request(csr, csrLen, parts, 1, key, NULL, NULL, 0, NULL);
}

UL JC_CreateCertificateRenewal(UL session, UL cert, UL duration, UL mech, char **ext, UL n, void **csr, UL *csrLen)
{
    return issued(cert) ? renew(issued(cert), cert, csr, csrLen) : CKR_OBJECT_HANDLE_INVALID;
}

UL JC_CreateCertificateRenewal2(UL session, UL key, UC *cert, UL certLen, UL mech, char **ext, UL n, void **csr, UL *csrLen)
{
    char *t = text(cert, certLen);
    UL rv = renew(t, key, csr, csrLen);
    free(t);
    return rv;
}

static void checksum(const void *data, UL len, char *v)
{
    UC d[8];
    int i;
    digest(data, len, d, sizeof d);
    for (i = 0; i < 8; i++)
        sprintf(v + 2 * i, "%02x", d[i]);
}

static UL sign(const UC *data, UL len, UL signer, const UL *chain, UL n, UL flags, void **sig, UL *sigLen)
{
    char v[VALUE];
    UL i;
    if (!issued(signer) || !all_issued(chain, n))
        return CKR_OBJECT_HANDLE_INVALID;
    checksum(data, len, v);
    begin();
    fprintf(out, "type=pkcs7\nsigner=%lu\nchain=", signer);
    for (i = 0; i < n; i++)
        fprintf(out, "%s%lu", i ? "," : "", chain[i]);
    fprintf(out, "\nchecksum=%s\n", v);
    if (!(flags & PKCS7_DETACHED_SIGNATURE)) {
        fprintf(out, "data=");
        fwrite(data, 1, len, out);
    }
    return end(sig, sigLen);
}

UL pkcs7Sign(UL session, UC *data, UL len, UL key, void **sig, UL *sigLen, UL signer, UL *chain, UL n, UL flags)
{
    return sign(data, len, signer, chain, n, flags, sig, sigLen);
}

UL pkcs7SignEx(UL session, UC *data, UL len, UC *unit, UL unitLen, void **sig, UL *sigLen, UL signer, UL *chain, UL n, UL flags)
{
    return sign(data, len, signer, chain, n, flags, sig, sigLen);
}

UL useHardwareHash(UC enable) { return CKR_OK; }

/* The data an envelope holds, NULL when detached */
static const char *content(const char *t, UL len, UL *n)
{
    const char *p = strstr(t, "\ndata=");
    if (!p)
        return NULL;
    p += 6;
    *n = len - (p - t);
    return p;
}

/* The envelope's signer certificate, NULL when it is none */
static const char *signer(const char *t)
{
    char v[VALUE];
    return is(t, "pkcs7") && field(t, "signer", v) ? issued(strtoul(v, NULL, 10)) : NULL;
}

static UL verify(const UC *sig, UL sigLen, const UC *data, UL len, const char *trusted)
{
    char *t = text(sig, sigLen), want[VALUE], got[VALUE];
    const char *cert = signer(t);
    int ok = cert && field(t, "checksum", want);
    if (ok && !data)
        data = (const UC *)content(t, sigLen, &len);
    checksum(data, data ? len : 0, got);
    ok = ok && !strcmp(want, got);
    if (ok && trusted)
        ok = field(cert, "issuer", want) && field(trusted, "subject", got) && !strcmp(want, got);
    free(t);
    return ok ? CKR_OK : CKR_SIGNATURE_INVALID;
}

UL pkcs7Verify(UC *sig, UL sigLen, UC *data, UL len) { return verify(sig, sigLen, data, len, NULL); }

UL pkcs7VerifyHW(UL session, UC *sig, UL sigLen, UC *data, UL len, UL key) { return verify(sig, sigLen, data, len, NULL); }

UL pkcs7TrustedVerifyHW(UL session, UC *trusted, UL trustedLen, UC *data, UL len, UC *sig, UL sigLen, UL key)
{
    char *t = text(trusted, trustedLen);
    UL rv = verify(sig, sigLen, data, len, t);
    free(t);
    return rv;
}

UL pkcs7ParseEx(UC *sig, UL sigLen, void **data, UL *dataLen, void **chainOut, UL *chainLen, void **signerOut, UL *signerLen)
{
    char *t = text(sig, sigLen), v[VALUE], *h;
    const char *cert = signer(t), *c;
    UL len = 0;
    if (!cert) {
        free(t);
        return CKR_DATA_INVALID;
    }
    c = content(t, sigLen, &len);
    give(data, dataLen, c ? c : "", len);
    begin();
    fputs(cert, out);
    field(t, "chain", v);
    for (h = strtok(v, ","); h; h = strtok(NULL, ","))
        if ((c = issued(strtoul(h, NULL, 10))))
            fputs(c, out);
    end(chainOut, chainLen);
    if (signerOut)
        give(signerOut, signerLen, cert, strlen(cert));
    free(t);
    return CKR_OK;
}

UL pkcs7Parse(UC *sig, UL sigLen, void **data, UL *dataLen, void **chain, UL *chainLen)
{
    return pkcs7ParseEx(sig, sigLen, data, dataLen, chain, chainLen, NULL, NULL);
}

UL getCertificateAttribute(UC *cert, UL certLen, UC attribute, void **value, UL *valueLen)
{
    static const char *const names[] = { "", "subject", "issuer", "serial" };
    char *t = text(cert, certLen), v[VALUE];
    UL rv = attribute < 1 || attribute > 3 ? CKR_ATTRIBUTE_TYPE_INVALID
            : !is(t, "certificate") || !field(t, names[attribute], v) ? CKR_DATA_INVALID
            : give(value, valueLen, v, strlen(v) + 1);
    free(t);
    return rv;
}

static UL info(const char *cert, void **value, UL *valueLen)
{
    char subject[VALUE], issuer[VALUE], serial[VALUE];
    if (!is(cert, "certificate") || !field(cert, "subject", subject) || !field(cert, "issuer", issuer) || !field(cert, "serial", serial))
        return CKR_DATA_INVALID;
    begin();
    fprintf(out, "Subject: %s\nIssuer: %s\nSerial: %s\n", subject, issuer, serial);
    return end(value, valueLen);
}

UL getCertificateInfo(UL session, UL cert, void **value, UL *valueLen)
{
    return issued(cert) ? info(issued(cert), value, valueLen) : CKR_OBJECT_HANDLE_INVALID;
}

UL getCertificateInfoEx(UC *cert, UL certLen, void **value, UL *valueLen)
{
    char *t = text(cert, certLen);
    UL rv = info(t, value, valueLen);
    free(t);
    return rv;
}

/* The first chain position that is no issued certificate goes to invalidPos, and each such position's flag is 1 */
UL certVerify(UL session, UL device, UL *chain, UL n, UL *oids, UL nOids, UC *invalidPos, UL *flags, UL nFlags)
{
    UL i;
    for (i = n; i-- > 0;) {
        if (!issued(chain[i]))
            *invalidPos = (UC) i;
        if (i < nFlags)
            flags[i] = !issued(chain[i]);
    }
    return all_issued(chain, n) ? CKR_OK : CKR_OBJECT_HANDLE_INVALID;
}

UL checkCertSignature(UL session, UC *cert, UL certLen, UC *issuer, UL issuerLen)
{
    char *c = text(cert, certLen), *i = text(issuer, issuerLen), a[VALUE], b[VALUE];
    int ok = field(c, "issuer", a) && field(i, "subject", b) && !strcmp(a, b);
    free(c);
    free(i);
    return ok ? CKR_OK : CKR_SIGNATURE_INVALID;
}
