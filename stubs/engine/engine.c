/*
 * engine.c - stand-in for the native scanning library "engine" that
 * com.fenremex.msecurity.service.core.engine.AvEngine loads with System.loadLibrary("engine").
 * Written for this project; it is not the original engine. It matches plain byte patterns.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libengine.so engine.c
 *
 * Database format (zms.db, a text file):
 *   - lines that are empty or start with '#' are skipped;
 *   - the first other line is "version N";
 *   - every following line is one entry: kind<TAB>name<TAB>description<TAB>hexpattern
 *       kind     file     matched against the bytes of a scanned file (scan)
 *                cert     matched against certificate bytes (scanCert)
 *                keyboard matched against certificate bytes when isKeyboard is true (anti-keylogger)
 *                white    certificate bytes of a trusted signer (scanCert gives the "White" verdict)
 *       pattern  the bytes to find anywhere in the scanned bytes, as hex digits (at least one byte).
 * The first matching entry, in file order, gives the verdict.
 *
 * Verdicts (JSON strings that the callers parse):
 *   threat {"result": true, "threat_name": "<name>", "threat_description": "<description>"}
 *   clean  {"result": false, "threat_name": "Clean", "threat_description": "Clean"}
 *   white  {"result": false, "threat_name": "Clean", "threat_description": "White"}
 * A file that cannot be read is reported clean.
 *
 * initialize(dataPath) loads dataPath/zms.db; updateDB(path) checks that the file at path parses,
 * copies it over dataPath/zms.db and uses it; destroy() frees the database. 0 means success.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_fenremex_msecurity_service_core_engine_AvEngine_##name

enum kind { FILE_SIG, CERT_SIG, KEYBOARD_SIG, WHITE_SIG };

struct entry {
    enum kind kind;
    char *name, *description;
    unsigned char *pattern;
    size_t length;
};

struct db {
    int version;
    struct entry *entries;
    size_t count;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct db *current;
static char *data_path;

static void free_db(struct db *db) {
    if (db == NULL) return;
    for (size_t i = 0; i < db->count; i++) {
        free(db->entries[i].name);
        free(db->entries[i].description);
        free(db->entries[i].pattern);
    }
    free(db->entries);
    free(db);
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Parses "kind\tname\tdescription\thex" into e; 0 on success. */
static int parse_entry(char *line, struct entry *e) {
    char *rest = line, *kind = strsep(&rest, "\t"), *name = strsep(&rest, "\t");
    char *description = strsep(&rest, "\t"), *hex = strsep(&rest, "\t");
    if (hex == NULL || rest != NULL) return -1;
    if (strcmp(kind, "file") == 0) e->kind = FILE_SIG;
    else if (strcmp(kind, "cert") == 0) e->kind = CERT_SIG;
    else if (strcmp(kind, "keyboard") == 0) e->kind = KEYBOARD_SIG;
    else if (strcmp(kind, "white") == 0) e->kind = WHITE_SIG;
    else return -1;
    size_t digits = strlen(hex);
    if (digits == 0 || digits % 2 != 0) return -1;
    e->length = digits / 2;
    e->pattern = malloc(e->length);
    for (size_t i = 0; i < e->length; i++) {
        int high = hex_value(hex[2 * i]), low = hex_value(hex[2 * i + 1]);
        if (high < 0 || low < 0) {
            free(e->pattern);
            return -1;
        }
        e->pattern[i] = (unsigned char) (high * 16 + low);
    }
    e->name = strdup(name);
    e->description = strdup(description);
    return 0;
}

/* Reads a database file; NULL if it cannot be read or does not follow the format. */
static struct db *load_db(const char *path) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return NULL;
    struct db *db = calloc(1, sizeof *db);
    int have_version = 0, ok = 1;
    char *line = NULL;
    size_t size = 0;
    ssize_t n;
    while (ok && (n = getline(&line, &size, f)) != -1) {
        while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r')) line[--n] = '\0';
        if (n == 0 || line[0] == '#') continue;
        if (!have_version) {
            ok = sscanf(line, "version %d", &db->version) == 1;
            have_version = 1;
            continue;
        }
        struct entry e;
        if (parse_entry(line, &e) != 0) {
            ok = 0;
            break;
        }
        db->entries = realloc(db->entries, (db->count + 1) * sizeof e);
        db->entries[db->count++] = e;
    }
    free(line);
    fclose(f);
    if (!ok || !have_version) {
        free_db(db);
        return NULL;
    }
    return db;
}

/* Index of the first entry of an accepted kind whose pattern occurs in data, or -1. */
static long match(const struct db *db, const unsigned char *data, size_t length, int accepted[]) {
    for (size_t i = 0; i < db->count; i++) {
        const struct entry *e = &db->entries[i];
        if (accepted[e->kind] && memmem(data, length, e->pattern, e->length) != NULL) return (long) i;
    }
    return -1;
}

/* Scans a file in chunks, keeping the last bytes of each chunk so that a pattern may span two. */
static long match_file(const struct db *db, FILE *f) {
    int accepted[] = {[FILE_SIG] = 1};
    size_t keep = 0, chunk = 1 << 16, have = 0, n;
    for (size_t i = 0; i < db->count; i++)
        if (db->entries[i].kind == FILE_SIG && db->entries[i].length > keep + 1)
            keep = db->entries[i].length - 1;
    unsigned char *buffer = malloc(chunk + keep);
    long found = -1;
    while (found < 0 && (n = fread(buffer + have, 1, chunk, f)) > 0) {
        have += n;
        found = match(db, buffer, have, accepted);
        if (have > keep) {
            memmove(buffer, buffer + have - keep, keep);
            have = keep;
        }
    }
    free(buffer);
    return found;
}

/* Appends s to out as a JSON string literal. */
static char *append_json_string(char *out, const char *s) {
    *out++ = '"';
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            *out++ = '\\';
            *out++ = (char) c;
        } else if (c < 0x20) {
            out += sprintf(out, "\\u%04x", c);
        } else {
            *out++ = (char) c;
        }
    }
    *out++ = '"';
    return out;
}

static jstring verdict(JNIEnv *env, int result, const char *name, const char *description) {
    char *json = malloc(80 + 6 * (strlen(name) + strlen(description))), *out = json;
    out += sprintf(out, "{\"result\": %s, \"threat_name\": ", result ? "true" : "false");
    out = append_json_string(out, name);
    out += sprintf(out, ", \"threat_description\": ");
    out = append_json_string(out, description);
    strcpy(out, "}");
    jstring s = (*env)->NewStringUTF(env, json);
    free(json);
    return s;
}

/* The verdict for entry index found (-1: clean); call with lock held. */
static jstring verdict_for(JNIEnv *env, long found) {
    if (found < 0) return verdict(env, 0, "Clean", "Clean");
    const struct entry *e = &current->entries[found];
    if (e->kind == WHITE_SIG) return verdict(env, 0, "Clean", "White");
    return verdict(env, 1, e->name, e->description);
}

JNIEXPORT jint JNICALL FN(initialize)(JNIEnv *env, jobject self, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    char *file = malloc(strlen(path) + sizeof "/zms.db");
    sprintf(file, "%s/zms.db", path);
    struct db *db = load_db(file);
    free(file);
    pthread_mutex_lock(&lock);
    if (db != NULL) {
        free_db(current);
        current = db;
        free(data_path);
        data_path = strdup(path);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return db != NULL ? 0 : -1;
}

JNIEXPORT jstring JNICALL FN(scan)(JNIEnv *env, jobject self, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    pthread_mutex_lock(&lock);
    long found = (f != NULL && current != NULL) ? match_file(current, f) : -1;
    jstring result = verdict_for(env, found);
    pthread_mutex_unlock(&lock);
    if (f != NULL) fclose(f);
    return result;
}

JNIEXPORT jstring JNICALL FN(scanCert)(JNIEnv *env, jobject self, jbyteArray jcert, jboolean isKeyboard) {
    jsize length = (*env)->GetArrayLength(env, jcert);
    jbyte *cert = (*env)->GetByteArrayElements(env, jcert, NULL);
    int accepted[] = {[CERT_SIG] = 1, [KEYBOARD_SIG] = isKeyboard ? 1 : 0, [WHITE_SIG] = 1};
    pthread_mutex_lock(&lock);
    long found = current != NULL ? match(current, (unsigned char *) cert, (size_t) length, accepted) : -1;
    jstring result = verdict_for(env, found);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, jcert, cert, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL FN(getDBVersion)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int version = current != NULL ? current->version : 0;
    pthread_mutex_unlock(&lock);
    return version;
}

JNIEXPORT jint JNICALL FN(updateDB)(JNIEnv *env, jobject self, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    struct db *db = load_db(path);
    int status = -1;
    pthread_mutex_lock(&lock);
    if (db != NULL && data_path != NULL) {
        /* Copy the checked file to dataPath/zms.db.new, then rename it over dataPath/zms.db. */
        char *target = malloc(strlen(data_path) + sizeof "/zms.db.new");
        sprintf(target, "%s/zms.db.new", data_path);
        FILE *in = fopen(path, "rb"), *out = fopen(target, "wb");
        if (in != NULL && out != NULL) {
            char buffer[8192];
            size_t n;
            status = 0;
            while ((n = fread(buffer, 1, sizeof buffer, in)) > 0)
                if (fwrite(buffer, 1, n, out) != n) status = -1;
        }
        if (in != NULL) fclose(in);
        if (out != NULL && fclose(out) != 0) status = -1;
        char *final = strdup(target);
        final[strlen(final) - strlen(".new")] = '\0';
        if (status == 0 && rename(target, final) == 0) {
            free_db(current);
            current = db;
            db = NULL;
        } else {
            status = -1;
            remove(target);
        }
        free(final);
        free(target);
    }
    pthread_mutex_unlock(&lock);
    free_db(db);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return status;
}

JNIEXPORT jint JNICALL FN(destroy)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    free_db(current);
    current = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}
