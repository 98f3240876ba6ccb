/*
 * libfts: telriRioDatabase 的全文检索 (native 方法), 自己打开一个到数据库文件的 SQLite 连接。
 * 表 fsearch(note_id, user_id, title, description, content) 为 fts4, 分词器 custoken:
 * 中文按词表 words.dic 正向最大匹配 (词表外单字成词), ASCII 字母数字成词 (小写),
 * chars.dic 中的字符 (标点) 及其余 ASCII 字符为分隔符。两个词典在数据库文件同一目录, 每行一项。
 * SQL 出错只返回错误码 (或空数组), 不抛 Java 异常。
 */
#include <jni.h>
#include <sqlite3.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* fts3_tokenizer.h 的接口 (libsqlite3-dev 不带此头文件) */
typedef struct sqlite3_tokenizer_module sqlite3_tokenizer_module;
typedef struct sqlite3_tokenizer { const sqlite3_tokenizer_module *pModule; } sqlite3_tokenizer;
typedef struct sqlite3_tokenizer_cursor { sqlite3_tokenizer *pTokenizer; } sqlite3_tokenizer_cursor;
struct sqlite3_tokenizer_module {
	int iVersion;
	int (*xCreate)(int argc, const char *const *argv, sqlite3_tokenizer **ppTokenizer);
	int (*xDestroy)(sqlite3_tokenizer *pTokenizer);
	int (*xOpen)(sqlite3_tokenizer *pTokenizer, const char *pInput, int nBytes, sqlite3_tokenizer_cursor **ppCursor);
	int (*xClose)(sqlite3_tokenizer_cursor *pCursor);
	int (*xNext)(sqlite3_tokenizer_cursor *pCursor, const char **ppToken, int *pnBytes,
			int *piStartOffset, int *piEndOffset, int *piPosition);
};

/* ---------- 词典 ---------- */
#define HSIZE 8192
static char *words[HSIZE];         /* 开放寻址的词集合 */
static int max_word = 1;           /* 最长词的字数 */
static unsigned seps[256];         /* 分隔字符 (chars.dic) */
static int nseps = 0;

static unsigned hash(const char *s, int n) {
	unsigned h = 2166136261u;
	while (n-- > 0) h = (h ^ (unsigned char)*s++) * 16777619u;
	return h;
}

/* 读一个 UTF-8 字符, 返回字节数 */
static int utf8_next(const unsigned char *s, int n, unsigned *cp) {
	int len = s[0] < 0x80 ? 1 : s[0] < 0xE0 ? 2 : s[0] < 0xF0 ? 3 : 4;
	if (len > n) len = n;
	*cp = len == 1 ? s[0] : s[0] & (0x3F >> (len - 1));
	for (int i = 1; i < len; i++) *cp = (*cp << 6) | (s[i] & 0x3F);
	return len;
}

static int has_word(const char *s, int n) {
	for (unsigned i = hash(s, n) % HSIZE; words[i]; i = (i + 1) % HSIZE)
		if ((int)strlen(words[i]) == n && memcmp(words[i], s, n) == 0) return 1;
	return 0;
}

static void load_dicts(const char *dbpath) {
	char path[4096], line[256];
	const char *slash = strrchr(dbpath, '/');
	int dir = slash ? (int)(slash - dbpath + 1) : 0;
	FILE *f;
	for (int i = 0; i < HSIZE; i++) { free(words[i]); words[i] = NULL; }
	max_word = 1; nseps = 0;
	snprintf(path, sizeof path, "%.*swords.dic", dir, dbpath);
	if ((f = fopen(path, "r")) != NULL) {
		int count = 0;
		while (fgets(line, sizeof line, f) && count < HSIZE / 2) {
			int n = (int)strcspn(line, " \t\r\n"), chars = 0;
			unsigned cp;
			if (n == 0 || has_word(line, n)) continue;
			for (int k = 0; k < n; k += utf8_next((unsigned char *)line + k, n - k, &cp)) chars++;
			unsigned i = hash(line, n) % HSIZE;
			while (words[i]) i = (i + 1) % HSIZE;
			words[i] = strndup(line, n);
			if (chars > max_word) max_word = chars;
			count++;
		}
		fclose(f);
	}
	snprintf(path, sizeof path, "%.*schars.dic", dir, dbpath);
	if ((f = fopen(path, "r")) != NULL) {
		while (fgets(line, sizeof line, f)) {
			int n = (int)strlen(line);
			unsigned cp;
			for (int k = 0; k < n; k += utf8_next((unsigned char *)line + k, n - k, &cp))
				if (cp > 0x7F && nseps < 256) seps[nseps++] = cp;
		}
		fclose(f);
	}
}

/* 0 分隔符, 1 ASCII 字母数字, 2 中文等其他字符 */
static int char_class(unsigned cp) {
	if (cp < 0x80) return ((cp | 0x20) >= 'a' && (cp | 0x20) <= 'z') || (cp >= '0' && cp <= '9') ? 1 : 0;
	if (cp == 0x3000) return 0;
	for (int i = 0; i < nseps; i++) if (seps[i] == cp) return 0;
	return 2;
}

/* ---------- 分词器 custoken ---------- */
typedef struct {
	sqlite3_tokenizer_cursor base;
	const char *in;
	int n, pos, token_no;
	char *buf;
	int cap;
} cus_cursor;

static int cus_create(int argc, const char *const *argv, sqlite3_tokenizer **pp) {
	*pp = sqlite3_malloc(sizeof(sqlite3_tokenizer));
	return *pp ? SQLITE_OK : SQLITE_NOMEM;
}

static int cus_destroy(sqlite3_tokenizer *p) { sqlite3_free(p); return SQLITE_OK; }

static int cus_open(sqlite3_tokenizer *t, const char *in, int n, sqlite3_tokenizer_cursor **pp) {
	cus_cursor *c = sqlite3_malloc(sizeof(cus_cursor));
	if (!c) return SQLITE_NOMEM;
	memset(c, 0, sizeof *c);
	c->in = in ? in : "";
	c->n = in == NULL ? 0 : n < 0 ? (int)strlen(in) : n;
	*pp = &c->base;
	return SQLITE_OK;
}

static int cus_close(sqlite3_tokenizer_cursor *p) {
	cus_cursor *c = (cus_cursor *)p;
	sqlite3_free(c->buf);
	sqlite3_free(c);
	return SQLITE_OK;
}

static int cus_next(sqlite3_tokenizer_cursor *p, const char **tok, int *nb, int *start, int *end, int *position) {
	cus_cursor *c = (cus_cursor *)p;
	const unsigned char *s = (const unsigned char *)c->in;
	unsigned cp;
	int len, cls = 0;
	while (c->pos < c->n) {         /* 跳过分隔符 */
		len = utf8_next(s + c->pos, c->n - c->pos, &cp);
		if ((cls = char_class(cp)) != 0) break;
		c->pos += len;
	}
	if (c->pos >= c->n) return SQLITE_DONE;
	int b = c->pos, e = b;
	if (cls == 1) {                 /* ASCII 词 */
		while (e < c->n && s[e] < 0x80 && char_class(s[e]) == 1) e++;
	} else {                        /* 中文: 词表最长匹配, 否则单字 */
		int ends[64], k = 0;
		while (e < c->n && k < max_word && k < 64) {
			len = utf8_next(s + e, c->n - e, &cp);
			if (char_class(cp) != 2) break;
			e += len;
			ends[k++] = e;
		}
		while (k > 1 && !has_word(c->in + b, ends[k - 1] - b)) k--;
		e = ends[k - 1];
	}
	if (e - b > c->cap) {
		char *nbuf = sqlite3_realloc(c->buf, e - b);
		if (!nbuf) return SQLITE_NOMEM;
		c->buf = nbuf; c->cap = e - b;
	}
	for (int i = b; i < e; i++) c->buf[i - b] = (s[i] >= 'A' && s[i] <= 'Z') ? s[i] + 32 : s[i];
	*tok = c->buf; *nb = e - b; *start = b; *end = e; *position = c->token_no++;
	c->pos = e;
	return SQLITE_OK;
}

static const sqlite3_tokenizer_module custoken = { 0, cus_create, cus_destroy, cus_open, cus_close, cus_next };

/* ---------- 连接 ---------- */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static sqlite3 *db = NULL;
static char db_path[4096];
static dev_t db_dev;
static ino_t db_ino;

/* 同一路径同一文件则复用连接; 文件被替换 (重新安装) 时重开。文件不存在返回 NULL。 */
static sqlite3 *open_db(const char *path) {
	struct stat st;
	sqlite3_stmt *stmt;
	if (!path || stat(path, &st) != 0) return NULL;
	if (db && strcmp(path, db_path) == 0 && st.st_dev == db_dev && st.st_ino == db_ino) return db;
	if (db) sqlite3_close_v2(db);
	db = NULL;
	if (sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE, NULL) != SQLITE_OK) {
		sqlite3_close_v2(db);
		return db = NULL;
	}
	sqlite3_busy_timeout(db, 5000);
	sqlite3_db_config(db, SQLITE_DBCONFIG_ENABLE_FTS3_TOKENIZER, 1, 0);
	const sqlite3_tokenizer_module *m = &custoken;
	if (sqlite3_prepare_v2(db, "SELECT fts3_tokenizer('custoken', ?)", -1, &stmt, NULL) == SQLITE_OK) {
		sqlite3_bind_blob(stmt, 1, &m, sizeof m, SQLITE_STATIC);
		sqlite3_step(stmt);
		sqlite3_finalize(stmt);
	}
	load_dicts(path);
	snprintf(db_path, sizeof db_path, "%s", path);
	db_dev = st.st_dev;
	db_ino = st.st_ino;
	return db;
}

/* Java 字符串转标准 UTF-8 (GetStringUTFChars 给的是 modified UTF-8) */
static char *utf8(JNIEnv *env, jstring js) {
	if (!js) return NULL;
	jsize n = (*env)->GetStringLength(env, js);
	const jchar *u = (*env)->GetStringChars(env, js, NULL);
	char *out = malloc(n * 3 + 1), *o = out;
	for (jsize i = 0; i < n; i++) {
		unsigned cp = u[i];
		if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
			cp = 0x10000 + ((cp - 0xD800) << 10) + (u[++i] - 0xDC00);
		if (cp < 0x80) *o++ = cp;
		else if (cp < 0x800) { *o++ = 0xC0 | cp >> 6; *o++ = 0x80 | (cp & 0x3F); }
		else if (cp < 0x10000) { *o++ = 0xE0 | cp >> 12; *o++ = 0x80 | ((cp >> 6) & 0x3F); *o++ = 0x80 | (cp & 0x3F); }
		else { *o++ = 0xF0 | cp >> 18; *o++ = 0x80 | ((cp >> 12) & 0x3F); *o++ = 0x80 | ((cp >> 6) & 0x3F); *o++ = 0x80 | (cp & 0x3F); }
	}
	*o = 0;
	(*env)->ReleaseStringChars(env, js, u);
	return out;
}

/* 执行一条语句: args 依次绑定 (NULL 绑 NULL); 有结果行时 *row 置 1 */
static int run(const char *path, const char *sql, char **args, int nargs, int *row) {
	sqlite3_stmt *stmt;
	sqlite3 *d = open_db(path);
	if (!d || !sql) return -1;
	int rc = sqlite3_prepare_v2(d, sql, -1, &stmt, NULL);
	if (rc != SQLITE_OK) return rc;
	for (int i = 0; i < nargs; i++)
		if (args[i]) sqlite3_bind_text(stmt, i + 1, args[i], -1, SQLITE_TRANSIENT);
	rc = sqlite3_step(stmt);
	if (row) *row = rc == SQLITE_ROW;
	sqlite3_finalize(stmt);
	return rc == SQLITE_ROW || rc == SQLITE_DONE ? 0 : rc;
}

static int run_j(JNIEnv *env, jstring jpath, const char *sql, jobjectArray jargs, jstring one, int *row) {
	char *path = utf8(env, jpath), *args[8] = { 0 };
	int n = 0;
	if (jargs) {
		n = (*env)->GetArrayLength(env, jargs);
		if (n > 8) n = 8;
		for (int i = 0; i < n; i++) {
			jstring s = (*env)->GetObjectArrayElement(env, jargs, i);
			args[i] = utf8(env, s);
			(*env)->DeleteLocalRef(env, s);
		}
	} else if (one) {
		args[n++] = utf8(env, one);
	}
	pthread_mutex_lock(&mu);
	int rc = run(path, sql, args, n, row);
	pthread_mutex_unlock(&mu);
	for (int i = 0; i < n; i++) free(args[i]);
	free(path);
	return rc;
}

static char *table_sql(JNIEnv *env, const char *fmt, jstring jtbl, const char *arg) {
	char *tbl = utf8(env, jtbl);
	char *sql = tbl ? sqlite3_mprintf(fmt, tbl, arg) : NULL;
	free(tbl);
	return sql;
}

JNIEXPORT jint JNICALL Java_com_telririo_database_telriRioDatabase_createVirtualTable(
		JNIEnv *env, jobject self, jstring dbpath, jstring tokenizer, jstring tblName) {
	char *tok = utf8(env, tokenizer);
	if (!tok || strspn(tok, "abcdefghijklmnopqrstuvwxyz0123456789_") != strlen(tok)) { free(tok); return -1; }
	char *sql = table_sql(env, "CREATE VIRTUAL TABLE IF NOT EXISTS \"%w\" USING fts4(note_id, user_id, title, "
			"description, content, notindexed=note_id, notindexed=user_id, tokenize=%s)", tblName, tok);
	int rc = run_j(env, dbpath, sql, NULL, NULL, NULL);
	sqlite3_free(sql);
	free(tok);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_telririo_database_telriRioDatabase_insertContent(
		JNIEnv *env, jobject self, jstring dbpath, jstring jsql, jobjectArray param) {
	char *sql = utf8(env, jsql);
	int rc = run_j(env, dbpath, sql, param, NULL, NULL);
	free(sql);
	return rc;
}

/* param: title, description, content, note id */
JNIEXPORT jint JNICALL Java_com_telririo_database_telriRioDatabase_updateContent(
		JNIEnv *env, jobject self, jstring dbpath, jobjectArray param) {
	if (!param || (*env)->GetArrayLength(env, param) < 4) return -1;
	return run_j(env, dbpath, "UPDATE fsearch SET title=?, description=?, content=? WHERE note_id=?", param, NULL, NULL);
}

JNIEXPORT jint JNICALL Java_com_telririo_database_telriRioDatabase_deleteContent(
		JNIEnv *env, jobject self, jstring dbpath, jstring docid, jstring tblName) {
	char *sql = table_sql(env, "DELETE FROM \"%w\" WHERE note_id=?", tblName, NULL);
	int rc = run_j(env, dbpath, sql, NULL, docid, NULL);
	sqlite3_free(sql);
	return rc;
}

JNIEXPORT jboolean JNICALL Java_com_telririo_database_telriRioDatabase_isExists(
		JNIEnv *env, jobject self, jstring dbpath, jstring docid, jstring tblName) {
	int row = 0;
	char *sql = table_sql(env, "SELECT 1 FROM \"%w\" WHERE note_id=? LIMIT 1", tblName, NULL);
	run_j(env, dbpath, sql, NULL, docid, &row);
	sqlite3_free(sql);
	return row ? JNI_TRUE : JNI_FALSE;
}

/* 关键字按空白分开, 每段去掉双引号后作为一个短语, 各段同时出现才算命中 */
static char *match_expr(const char *key) {
	char *out = malloc(strlen(key) * 2 + 3), *o = out;
	int open = 0;
	for (const char *k = key; ; k++) {
		int space = *k == 0 || *k == ' ' || *k == '\t' || *k == '\r' || *k == '\n';
		if (space && open) { *o++ = '"'; open = 0; }
		if (*k == 0) break;
		if (space || *k == '"') continue;
		if (!open) { if (o != out) *o++ = ' '; *o++ = '"'; open = 1; }
		*o++ = *k;
	}
	*o = 0;
	return out;
}

JNIEXPORT jobjectArray JNICALL Java_com_telririo_database_telriRioDatabase_search(
		JNIEnv *env, jobject self, jstring dbpath, jstring keyword, jstring tblName,
		jstring limit, jstring offset, jstring userid) {
	char *path = utf8(env, dbpath), *key = utf8(env, keyword), *uid = utf8(env, userid);
	char *lim = utf8(env, limit), *off = utf8(env, offset);
	char *expr = key ? match_expr(key) : NULL;
	char *tbl = utf8(env, tblName);
	char *sql = tbl ? sqlite3_mprintf("SELECT note_id FROM \"%w\" WHERE \"%w\" MATCH ?1 AND user_id=?2 LIMIT ?3 OFFSET ?4", tbl, tbl) : NULL;
	char **ids = NULL;
	int n = 0, cap = 0;
	sqlite3_stmt *stmt;
	pthread_mutex_lock(&mu);
	sqlite3 *d = open_db(path);
	if (d && sql && expr && *expr && sqlite3_prepare_v2(d, sql, -1, &stmt, NULL) == SQLITE_OK) {
		sqlite3_bind_text(stmt, 1, expr, -1, SQLITE_TRANSIENT);
		sqlite3_bind_text(stmt, 2, uid ? uid : "", -1, SQLITE_TRANSIENT);
		sqlite3_bind_int64(stmt, 3, lim ? atoll(lim) : -1);
		sqlite3_bind_int64(stmt, 4, off ? atoll(off) : 0);
		while (sqlite3_step(stmt) == SQLITE_ROW) {
			const char *id = (const char *)sqlite3_column_text(stmt, 0);
			if (!id) continue;
			if (n == cap) ids = realloc(ids, (cap = cap ? cap * 2 : 16) * sizeof *ids);
			ids[n++] = strdup(id);
		}
		sqlite3_finalize(stmt);
	}
	pthread_mutex_unlock(&mu);
	jobjectArray result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, ids[i]);
		(*env)->SetObjectArrayElement(env, result, i, s);
		(*env)->DeleteLocalRef(env, s);
		free(ids[i]);
	}
	free(ids); free(path); free(key); free(uid); free(lim); free(off); free(expr); free(tbl);
	sqlite3_free(sql);
	return result;
}
