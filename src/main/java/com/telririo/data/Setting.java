package com.telririo.data;

import android.content.SharedPreferences;

import com.telririo.utils.Utils;

import java.util.Date;

/**
 * @description <系统状态>
 */
public class Setting {
	/**
	 * 默认标签描述
	 */
	public final static String DEFAULT_TAG_DESCRIPTION = "no description";
	/**
	 * 个人标签隐私设置
	 */
	public final static int DEFAULT_TAG_PRIVACY = 0; 
	public final static int DEFAULT_ATTACHMENT_SIZE = 0;
	/**
	 * 默认类别id
	 */
	public final static int DEFAULT_CATEGORY_ID = 1; 
	/**
	 * 默认名称
	 */
	public final static String DEFAULT_CATEGORY_NAME = "收藏夹";
	/**
	 * 资源描述
	 */
	public final static String DEFAULT_ATTACHMENT_NAME = "telririo_attachment";
	public final static String DEFAULT_ATTACHMENT_SERVER_PATH = "www.notehost.example";
	public final static int ATTACHMENT_ICON_WIDTH = 100;    //资源图标宽度
	public final static int ATTACHMENT_ICON_HEIGHT = 100;   //资源图标高度
	
	/**
	 * 数据操作类型
	 */
	public static final String ACTION_TYPE_INSERT = "1";    //插入
	public static final String ACTION_TYPE_UPDATE = "2";    //更新
	public static final String ACTION_TYPE_DELETE = "3";    //删除
	
	/**
	 * 数据类型
	 */
	public static final String DATA_TYPE_NOTE = "1";       //笔记
	public static final String DATA_TYPE_TAG = "2";        //标签
	public static final String DATA_TYPE_CATEGORY = "3";   //类别
	public static final String DATA_TYPE_ATTACHMENT = "4"; //资源
	
	public final static int DATA_TYPE_NOTE_INT = 1;       //标签笔记操作
	public final static int DATA_TYPE_TAG_INT = 2;        //标签操作
	public final static int DATA_TYPE_CATEGORY_INT = 3;   //类别操作
	public final static int DATA_TYPE_ATTACHMENT_INT = 4; //资源操作
	public final static int DATA_TYPE_NOTE_WITH_RESOURCE_INT = 5; //笔记和对应资源操作
	public final static int DATA_TYPE_RESOURCE_INT = 6; //笔记资源操作
	public final static int DATA_TYPE_HAS_MORE_INT = 7; //是否还有更多的数据
	public final static int DATA_TYPE_LAST_TIME_INT = 8; //上一次的同步时间
	
	private static final String LOCAL_SNYC_TIME = "";
	
	/**
	 * 新建的默认项目目录
	 */
	public static String DIR_NAME = "telririo";    //默认项目名称
	/**
	 * DIR_PATH and every path built from it are computed once, when the class is initialized.
	 * Assigning DIR_NAME later changes none of them. For example, DB_DIR_PATH becomes
	 * "/sdcard/telririo/database/".
	 */
	public static String DIR_PATH = "/sdcard/" +DIR_NAME +"/"; //默认项目目录地址
	/**
	 * 偏好设置键名
	 */
	public final static String ISPUSH = "ispush";
	public final static String USERNAME_KEY = "username";
	public final static String LOGINED = "logined";
	public final static String REGISTER_EMAIL_KEY = "register_email";
	public final static String PASSWORD_KEY = "password";
	public final static String USERID_KEY = "userid";
	
	/**
	 * 数据库配置
	 */
	public static String DB_NAME = "telririo";     //默认数据库名称
	public static String DB_DIR = "database";      //默认数据库所在目录
	/**
	 * Static fields are initialized in textual order, so DIR_PATH must stay declared above every
	 * path that uses it.
	 */
	public static String DB_DIR_PATH =  Setting.DIR_PATH + Setting.DB_DIR +"/"; //默认数据库目录地址
	
	/**
	 * 笔记图片目录
	 */
	public static String IMAGE_DIR = "image";      //笔记图片目录
	public static String IMAGE_DIR_PATH = Setting.DIR_PATH + Setting.IMAGE_DIR + "/"; //默认图片目录
	public static String IMAGE_BUFFER_NAME = "janedoe.jpg";         //笔记图片默认name 
	
	/**
	 * 笔记语音目录
	 */
	public static String SOUND_DIR = "image";      //笔记语音目录
	public static String SOUND_DIR_PATH = Setting.DIR_PATH + Setting.SOUND_DIR + "/"; //笔记语音路径
	public static String SOUND_BUFFER_NAME = "janedoe.mp3";         //笔记语音默认name 
	
	/**
	 * 笔记资源目录
	 */
	public static String RESOURCE_DIR = "resource";	//笔记资源目录
	/**
	 * Unlike the other directory paths, this one has no trailing slash
	 * ("/sdcard/telririo/resource"), so callers must add the separator.
	 */
	public static String RESOURCE_DIR_PATH = Setting.DIR_PATH + Setting.RESOURCE_DIR;//笔记资源目录地址
	
	/**
	 * 手写板图片存放地址
	 */
	public static String HANDWRITE_IMG_PATH = Setting.DIR_PATH + "handwrite.jpg";
	
	/**
	 * 手写板图片存放and临时地址
	 */
	public static String BRUSHTEMP_IMG_TEMP_PATH = Setting.DIR_PATH + "temp/";
	/**
	 * Resolves to "/sdcard/telririo/temp/brush_temp".
	 */
	public static String BRUSHTEMP_IMG_PATH = Setting.BRUSHTEMP_IMG_TEMP_PATH + "brush_temp";
	
	/**
	 * Gpx
	 */
	public static double latitude;  //纬度
	public static double longitude; //经度
	public static boolean isOpenGps = true;
	/**
	 * These are kept as strings and stay "0" until they are assigned.
	 */
	public static String gpx_x = "0";		//经度
	public static String gpx_y = "0";		//纬度
	/**
	 * 默认图片
	 */
	public static String DEFAULT_IMAGE_PATH = " ";
	/**
	 * 首次使用
	 */
	public static String SHARED_PREF_INSTALLED = "SHARED_PREF_INSTALLED";
	
	/**
	 * 用户信息
	 */
	public static int USER_ID = 5;
	
	/**
	 * Web
	 */
	public static String USERNAME = null;
	public static String PASSWORD = null;
	
	/**
	 *最后同步时间 
	 */
	public static Date LAST_CATE_SNYC_TIME = Utils.parseDate("1970-11-11 11:11:11");    //类别
	public static Date LAST_ATTA_SNYC_TIME = Utils.parseDate("1970-11-11 11:11:11"); 	//资源
	public static Date LAST_NOTE_SNYC_TIME = Utils.parseDate("1970-11-11 11:11:11");	//笔记
	public static Date LAST_TAG_SNYC_TIME =  Utils.parseDate("1970-11-11 11:11:11");	//标签
	
	public static Date LAST_SNYC_TIME =  Utils.parseDate("1970-11-11 11:11:11");	//所有	
	
	/**
	 * 笔记图片缩略图目录
	 */
	public static String THUMBNAIL_DIR = "thumbnail";      //笔记图片缩略图目录
	public static String THUMBNAIL_DIR_PATH = Setting.DIR_PATH + Setting.THUMBNAIL_DIR + "/"; //笔记图片缩略图目录地址
	
	/**
	 * 打包后的资源文件目录
	 */
	public static String ATTACHMENT_DIR = "attachment";      //打包后资源文件目录
	public static String ATTACHMENT_DIR_PATH = Setting.DIR_PATH + Setting.ATTACHMENT_DIR + "/"; //打包后资源文件存放目录
	public final static String DEFAULT_ATTACHMENT_CLIENT_PATH = Setting.ATTACHMENT_DIR_PATH + "default_attachment";
	
	/**
	 * 拍照目录
	 */
	public static final String CREATE_IMG_FILE = "/sdcard/telririo/temp/script.jpg";
	public static final String TEMP_IMG_PATH_FOLDER = "/sdcard/telririo/temp/";
	public static final String TEMP_IMG_PATH = "/sdcard/telririo/temp/BrushTemp";//产生图片的临时文件夹
	public static final String PROJECT_PATH = "/sdcard/telririo/";
	
	public static String CHAR_SET = "UTF-8";
	public static boolean DEBUG = true;
	
	//activity之间通讯用
	public static String EXTRA_SOURCE = "extra_source";
	public static String EXTRA_NOTE = "note";
	public static String EXTRA_CATEGORY = "category";
	public static String EXTRA_TAG_NAME = "tagName";
	
	public static int FROM_DB = 11;
	public static int FROM_NET = 21;
	public static int FROM_NEAR = 31;
	
	public static int disH = 0;
	public static int disW = 0;
	
	public static boolean USE_SSL = false;
	
	public static String SKEY = null;
	
	//连接网络形式选择
	public static boolean AUTO_DOWNLOAD_ATTACHMENT = true;    //自动下载附件
	public static boolean AUTO_UPLOAD_ATTACHMENT = false;    //自动上传附件
	
	//分享时用户登录状态
	public static int SINA = 0;	//sina登录分享
	public static int RENREN = 1;	//renren登录
	
	//登录状态
	public static boolean ONLINE = false;

	//数据库分页参数,页大小
	public static int DB_PAGE_SIZE = 12;
	
	
	//用户登录信息
	public static int USER_FIRST = 1;//是否第一次登陆
	public static String USER_NICKNAME = "";
	public static String USER_SIGNATURE = "";
	public static String USER_PIC = "";
	public static int USER_TYPE = 0;
	public static String USER_EXPIRE = "";
	public static int USER_LOCATION = 23;
	public static String USER_EMAIL = "";
	public static int USER_FRIENDS = 0;
	public static String USER_SHARE = "0";
	public static int USER_APPLY = 0;
	
	//目前是否在同步，防止重复同步
	public static boolean ON_SYNC = false;
	
	//是否是第一次登陆
	public static boolean IS_FIRST_LOGIN = false;
	
	/**
	 * @Description : <data save>
	 * @param pref
	 */
	public static void save(SharedPreferences pref){
		// This writes under the literal key "userId", not USERID_KEY ("userid"). Keys are
		// case-sensitive, so read() must use the same literal. Every save also marks
		// SHARED_PREF_INSTALLED as true. The boolean that commit() returns is ignored.
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(Setting.SHARED_PREF_INSTALLED,true);
		editor.putInt("userId",USER_ID);
		editor.commit();
	}
	
	/**
	 * @Description : <data read>
	 * @param pref
	 */
	public static void read(SharedPreferences pref){
		// If no ID was ever saved, USER_ID becomes 0, not its initial value of 5.
		USER_ID = pref.getInt("userId", 0);
	}
}
