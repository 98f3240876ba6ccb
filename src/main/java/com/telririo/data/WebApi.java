/*
 * Collects the client's shared web API constants in one place: the XML tag names that parsers and
 * serializers such as UserDTO, UserInfo and UserListInfo use to read and write elements, endpoint
 * URLs formed by joining a base address with a file name, integer status and deleted-state codes,
 * FTP connection settings, and paging and retry numbers. Every member is a public static final
 * constant, so string values are inlined at compile time and nothing is computed when the class
 * loads. Several names share one value, so two different constants can denote the same element.
 */
package com.telririo.data;

public class WebApi {

	/**
	 * FEMAIL and EMAIL both hold email, so either names the same element.
	 */
	public static final String FEMAIL = "email";
	public static final String FTEL = "tel";
	public static final String FCONTENT = "content";
	public static final String VERSION = "version";

	// for fetch note
	public static final String ALL_USER_SHARE_COUNT = "allUserShareCount";
	public static final String FOLLOW_COUNT = "followCount";
	public static final String FANS_COUNT = "fansCount";
	public static final String FRIEND_COUNT = "friendCount";
	public static final String PUBLIC_COUNT = "publicCount";
	public static final String VIEW_COUNT = "viewCount";
	public static final String LIKE_COUNT = "likeCount";
	public static final String COMMENT_COUNT = "commentCount";
	public static final String SHARE_COUNT = "shareCount";
	public static final String COMMENT_LIST_INFO = "commentListInfo";
	public static final String SHARE_TIME = "shareTime";
	public static final String HAS_MORE = "hasMore";

	public static final String IS_LIKE = "isLike";

	public static final String PRIVACY = "privacy";
	public static final String TAG_COUNT = "tagCount";
	public static final String TAG = "tag";
	public static final String CREATE_TIME = "createTime";
	public static final String CREATE_TYPE = "createType";

	public static final String IS_FRIEND = "isFriend";
	public static final String IS_FOLLOWED = "isFollowed";

	// sync
	public static final String NOTE_LIST = "noteList";
	/**
	 * Also the first child tag that UserDTO writes inside the user element.
	 */
	public static final String USER_ID = "userId";
	public static final String NOTE_ID = "noteId";
	public static final String LAST_TIME = "lastTime";
	/**
	 * PAGE_ID is an int, not a tag name like the strings around it.
	 */
	public static final int PAGE_ID = 1;

	public static final String SYNCDTO = "syncDTO";
	public static final String SERVER_PATH = "serverPath";
	public static final String CLIENT_PATH = "clientPath";
	public static final String DELETED = "deleted";//note deleted
	public static final String LAST_UPDATE_TIME = "lastUpdateTime";
	
	public static final String UPDATE_TIME = "updateTime";
	public static final int DELETED_STATUS_TRASH = 1;//note on trash bin
	public static final int DELETED_STATUS_NO = 0;// not deleted
	public static final int DELETED_STATUS_YES = 2;//deleted
	
	
	public static final String ATTACHMENT_LIST = "attachmentList";
	public static final String ATTACHMENT_ID = "attachmentId";

	//share
	public static final String NAME = "name";
	/**
	 * Same value as NAME and TAG_NAME.
	 */
	public static final String Name = "name";
	
	/**
	 * UserDTO writes the user's numeric type under this tag.
	 */
	public static final String TYPE = "type";
	
	public static final String ATTACHMENT = "attachment";

	// user
	public static final String LOGIN_INFO = "loginInfo";
	public static final String USER_INFO = "userInfo";
	/**
	 * Root tag of the document built by UserDTO.createXMLString; the USER and SEX elements nest
	 * directly inside it.
	 */
	public static final String USERDTO = "userDTO";
	public static final String EMAIL = "email";
	public static final String PWD = "pwd";
	public static final String USR = "usr";
	public static final String SEX = "sex";
	public static final String INTRODUCTION = "introduction";
	public static final String PICTURE = "picture";
	public static final String DESCRITPION = "description";
	public static final String HAS_PICTURE = "hasPicture";
	public static final String HAS_VOICE = "hasVoice";
	public static final String HAS_ENCRYPT = "hasEncrypt";
	public static final String HAS_ATTACHMENT = "hasAttachment";
	public static final String SIZE = "size";
	
	/**
	 * Ends with a question mark, so query parameters can follow it directly.
	 */
	public static final String GEO_URL = "http://www.anttna.com/cell2gps/cell2gps.php?";

	
	/**
	 * The status codes follow one pattern, 1 for success and 0 for failure, except that for
	 * registration 0 means the user already exists.
	 */
	public static final int QUERY_NOTE_SUCCESS = 1;
	public static final int QUERY_NOTE_FAIL = 0;
	
	public static final int LOGIN_SUCCESS = 1;
	public static final int LOGIN_FAIL = 0;
	
	public static final int REGISTER_SUCCESS = 1;
	public static final int REGISTER_USER_EXIST = 0;
	


	public static final String INDEX = "index";

	public static final String NOTE_WITH_RESOURCE = "noteWithResource";
	public static final String RICH_NOTE = "richNote";
	public static final String RESOURCE_LIST = "resourceList";
	public static final String RESOURCE = "resource";

	public static final String CODE = "code";
	public static final String MSG = "msg";

	// for note
	public static final String USER = "user";
	public static final String CATEGORY = "category";
	public static final String COMMENT = "comment";
	public static final String NOTE = "note";
	
	public static final String ATTACHMENT_COUNT = "attachmentCount";

	// for category
	public static final String NOTES = "notes";
	public static final String TAG_LIST = "tagList";
	public static final String CATE_LIST = "cateList";
	public static final String TAG_ID = "tagId";
	public static final String PARENT_ID = "parentId";
	
	public static final String CATEGORY_ID = "categoryId";

	public static final String CATE_ID = "catId";
	public static final String NICKNAME = "nickName";

	// for comment
	public static final String COMMENT_ID = "commentId";
	public static final String FORMAT_TIME = "formatTime";
	public static final String COMMENT_LIST = "commnetList";
	public static final String COMMENTS = "comments";
	/**
	 * Same value as COMMENT_LIST_INFO.
	 */
	public static final String COMMENT_INFO = "commentListInfo";

	// for share
	public static final String SHARE_LIST = "shareList";

	// for result
	public static final String RESULT = "result";
	
	public static final String REGISITER_INFO = "registerInfo";
	/**
	 * REGISITER_INFO and REGISTER_INFO hold the same value, so either spelling matches the same
	 * element.
	 */
	public static final String REGISTER_INFO = "registerInfo";

	// for url
	public static final String DOMIAN = "http://www.notehub.example/api/";
	
	/**
	 * Unlike DOMIAN, this host string has no trailing slash.
	 */
	public static final String USER_ICON_HOST = "http://www.notehub.example/photos";

	public static final String LOGIN = "login.xml";
	/**
	 * DOMIAN ends with a slash, so each endpoint URL is that base followed directly by a file
	 * name: LOGIN_URL is DOMIAN plus login.xml. LOGOUT_URL, REGISTER_RUL and FEEDBACK_URL are
	 * built the same way.
	 */
	public static final String LOGIN_URL = DOMIAN + LOGIN;
	
	public static final String LOGOUT = "logout.xml";
	public static final String LOGOUT_URL = DOMIAN + LOGOUT;

	public static final String REGISTER = "register.xml";
	public static final String REGISTER_RUL = DOMIAN + REGISTER;

	public static final String NOTE_INFO = "noteInfo";

	public static final int UPLOAD_FAIL = 0;
	public static final int UPLOAD_SUCCESS = 1;

	public static final String SYNCDTO_KEY = "xml";
	
	/**
	 * Ends with a question mark, so a query string follows it directly.
	 */
	public static final String QUERY_USER = "show.xml?";
	public static final String URL = "url";
	
	public static final String TAG_NAME = "name";
	
	public static final String INVITE_CODE = "inviteCode";
	
	public static final String CREATE_GPS_X = "createGpsX";
	public static final String CREATE_GPS_Y = "createGpsY";
	public static final String THUMBNAIL = "thumbnail";
	public static final String SOURCE_URL = "sourceUrl";
	public static final String SOURCE = "source";
	public static final String CONTENT = "content";
	
	//for attachment
	public static final String RESOURCE_NOTE = "http://www.notehub.example/note/";
	
	//for android version
	public static final String APKVERSIONNAME = "versionInfo.xml";
	public static final String APKDOWNLOADURL = "http://www.notehub.example/download/android/";
	
	public static final String FEEDBACK = "feedback.xml";
	public static final String FEEDBACK_URL = DOMIAN + FEEDBACK;
	
	public static final String THIRD_LOGIN = "thirdLogin";
	public static final String SKEY = "skey";
	
	public static final String SOURCE_PROFRAM = "sourceProgram";
	
	public static final String SITE = "site";
	public static final String UID = "uid";
	public static final String SITE_LOGIN = "siteLogin";
	public static final String TITL = "title";
	
	public static final int RETRY_TIME = 1;
	
	/**
	 * Holds a fully qualified class name as a plain string, not an XML tag name.
	 */
	public static final String NOTE_WRONG = "com.telririo.model.Note";
	
	/**
	 * UserDTO writes the deactivation time under this tag and, like the other timestamps, adds the
	 * CST suffix.
	 */
	public static final String DEACTIVE_TIME = "deactiveTime";
	
	/**
	 * FTP connection settings: the host, the standard control port 21, and an account name and
	 * password compiled into the client as constants.
	 */
	public static final String FTP_SERVER = "ftp.notehub.example";
	public static final int FTP_PORT = 21;
	public static final String FTP_USERNAME = "notehubftp";
	public static final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
	
	public static final int PAGE_SIZE = 6;
	public static final int COUNT = 10;
	public static final int START = 1;

}
