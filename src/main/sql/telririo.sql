-- 随程序发布的数据库 res/raw/telririo 由本文件生成:
--   rm -f src/main/res/raw/telririo && sqlite3 src/main/res/raw/telririo < src/main/sql/telririo.sql
-- dbinfo/sharenote 由 telriRioDatabase.getDbInfo() 建, 触发器由 createTriggers(), fsearch 由 native 的 createVirtualTable。
PRAGMA user_version = 100;

CREATE TABLE [note] ([note_id] BIGINT(20) DEFAULT (0), [title] CHAR(32) DEFAULT (NULL), [description] CHAR(255) DEFAULT (NULL), [content] BLOB, [type] INT DEFAULT (0), [source] CHAR(128) DEFAULT (NULL), [source_program] CHAR(128) DEFAULT (NULL), [size] INT DEFAULT (NULL), [server_path] CHAR(255) DEFAULT (NULL), [url] CHAR(128) DEFAULT (NULL), [thumbnail] CHAR(128) DEFAULT (NULL), [has_voice] BOOLEAN DEFAULT (0), [has_picture] BOOLEAN DEFAULT (0), [has_encrypt] BOOLEAN DEFAULT (0), [has_attachment] BOOLEAN DEFAULT (0), [privacy] INT DEFAULT (0), [deleted] INT DEFAULT (0), [sync_time] DATETIME DEFAULT (NULL), [view_count] INT DEFAULT (0), [like_count] INT DEFAULT (0), [comment_count] INT DEFAULT (0), [collect_count] INT DEFAULT (0), [share_count] INT DEFAULT (0), [tag_count] INT DEFAULT (0), [attachment_count] INT DEFAULT (0), [create_gps_x] CHAR(16) DEFAULT (NULL), [create_gps_y] CHAR(16) DEFAULT (NULL), [create_time] DATETIME DEFAULT (NULL), [update_time] DATETIME DEFAULT (NULL), [create_type] INT(1) DEFAULT (0), [source_url] CHAR(128) DEFAULT (NULL), [user_id] INT DEFAULT (NULL), [category_id] INT DEFAULT (NULL), PRIMARY KEY ([note_id]));

CREATE TABLE [tag] ([tag_id] BIGINT(20) PRIMARY KEY, [name] CHAR(64), [description] CHAR(255), [note_id] BIGINT(20), [user_id] INT, [privacy] INT DEFAULT (0), [create_time] DATETIME, [update_time] DATETIME, [deleted] INT DEFAULT (0));

CREATE TABLE [category] ([cat_id] BIGINT(20) PRIMARY KEY, [name] CHAR(64), [description] CHAR(255), [privacy] INT DEFAULT (0), [user_id] INT, [parent_id] BIGINT(20) DEFAULT (0), [create_time] DATETIME, [update_time] DATETIME, [deleted] INT DEFAULT (0));

CREATE TABLE [attachment] ([attachment_id] BIGINT(20) PRIMARY KEY, [note_id] BIGINT(20), [server_path] CHAR(255), [client_path] CHAR(255), [name] CHAR(128), [size] REAL DEFAULT (0), [create_time] DATETIME, [update_time] DATETIME, [deleted] INT DEFAULT (0));

CREATE TABLE [resource] ([note_id] BIGINT(20), [server_path] CHAR(255) UNIQUE, [client_path] CHAR(255), [name] CHAR(128), [size] REAL DEFAULT (0), [create_time] DATETIME);

CREATE TABLE [user] ([user_id] INT PRIMARY KEY, [login] CHAR(64), [password] CHAR(64), [user_email] CHAR(64), [nick_name] CHAR(64), [intoduction] CHAR(255), [picture] CHAR(255), [type] INT DEFAULT (0), [sex] INT DEFAULT (0), [HZ_email] CHAR(64), [HZ_domain] CHAR(64),
 [sign_up_time] DATETIME, [last_sign_in_time] DATETIME, [VIP_sign_up_time] DATETIME, [deactive_time] DATETIME,
 [last_sync_time] DATETIME DEFAULT ('1970-11-11 11:11:11'), [last_note_sync_time] DATETIME DEFAULT ('1970-11-11 11:11:11'), [last_cate_sync_time] DATETIME DEFAULT ('1970-11-11 11:11:11'), [last_tag_sync_time] DATETIME DEFAULT ('1970-11-11 11:11:11'), [last_atta_sync_time] DATETIME DEFAULT ('1970-11-11 11:11:11'),
 [sapce_quota] INT DEFAULT (0), [sapce_used] INT DEFAULT (0), [sync_quota] INT DEFAULT (0), [sync_used] INT DEFAULT (0), [usage_period] INT DEFAULT (0),
 [sina_login] CHAR(64), [sina_password] CHAR(64), [renren_login] CHAR(64), [renren_password] CHAR(64), [kaixin_login] CHAR(64), [kaixin_password] CHAR(64), [qq_login] CHAR(64), [qq_password] CHAR(64), [msn_login] CHAR(64), [msn_password] CHAR(64),
 [has_voice_count] INT DEFAULT (0), [has_picture_count] INT DEFAULT (0), [has_encrypt_count] INT DEFAULT (0), [has_attachment_count] INT DEFAULT (0), [default_category_id] BIGINT(20) DEFAULT (1),
 [show_gps] INT DEFAULT (0), [gps_x] CHAR(16), [gps_y] CHAR(16), [accept_email] INT DEFAULT (0), [active_gps_x] CHAR(16), [active_gps_y] CHAR(16));

CREATE TABLE [sync] ([data_type] INT NOT NULL, [data_id] BIGINT(20) NOT NULL, [user_id] INT, UNIQUE ([data_type], [data_id]));

CREATE TABLE [comment] ([comment_id] BIGINT(20) PRIMARY KEY, [note_id] BIGINT(20), [user_id] INT, [content] CHAR(255), [create_time] DATETIME);

CREATE TABLE [message] ([message_id] BIGINT(20) PRIMARY KEY);

CREATE TABLE [collect] ([note_id_new] BIGINT(20) PRIMARY KEY, [user_id] INT, [note_id_from] BIGINT(20), [create_time] DATETIME, [gps_x] CHAR(16), [gps_y] CHAR(16));

INSERT INTO category (cat_id, name, description, privacy, user_id, parent_id, create_time, update_time, deleted)
 VALUES (1, ' 默认分类 ', '', 0, 0, 0, '1970-11-11 11:11:11', '1970-11-11 11:11:11', 0);
