/*
 * Wraps the notes server's XML API for the app. Most request methods build a URL from the static
 * baseURL plus a path and query string, send it as a GET or a form POST through the HttpClient
 * held in http, and return the raw Response. When that call throws HttpException, they print it
 * and return null instead. Callers pass the session key into most calls; getSkey gets one on
 * demand by running prelogin and then login, in that order, and caches it in this instance and in
 * Setting. Avatar upload goes through the separate commons-httpclient client and returns an HTTP
 * status code. Because baseURL is static, changing it through any instance or the three-argument
 * constructor retargets every Agent.
 */
package com.telririo.network;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.telririo.data.CommentListInfo;
import com.telririo.data.LoginInfo;
import com.telririo.data.Setting;
import com.telririo.utils.MD5Util;
import com.telririo.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;

public class Agent implements Serializable{
	
	public static final String TAG = "Agent";
	/**
	 * Static, and overwritten from Setting.USE_SSL by every constructor (the three-argument one
	 * reaches it through the two-argument one), so the most recently built Agent decides its value
	 * for all instances.
	 */
	private static boolean USE_SSL;
	private static final long serialVersionUID = -1486360080128882436L;
	/**
	 * Static and mutable: setBaseURL and the three-argument constructor replace it for every
	 * Agent. Endpoint paths such as "register.xml" are appended directly, so the value has to end
	 * with a slash.
	 */
	public static String baseURL = "http://www.notesapp.example/api/";
	/**
	 * Performs almost every GET and POST in this class. The two-argument constructor builds it
	 * with credentials; the no-argument one builds it without.
	 */
	private HttpClient http = null;
	private SharedPreferences iPre = null;
	/**
	 * Apache commons-httpclient instance used only by postUserAvatar, which needs a multipart body
	 * rather than name-value pairs.
	 */
	private org.apache.commons.httpclient.HttpClient client = null;
	/**
	 * Holds -1 until setSession stores an id; getUid returns it unchanged, and getSkey does not
	 * update it.
	 */
	private int uid = -1;
	/**
	 * An empty string means there is no session yet. getSkey and safeSkey both treat null or empty
	 * as the signal to log in.
	 */
	private String skey = "";

	
	/**
	 * No credentials reach the HttpClient here, so isLoggedIn depends on setCredentials being
	 * called later.
	 */
	public Agent() {
		super();
		USE_SSL = Setting.USE_SSL;
		this.http = new HttpClient();
		client = new org.apache.commons.httpclient.HttpClient();
	}
	
	public void setPref(SharedPreferences iPre) {
		this.iPre = iPre;
	}
	
	/**
	 * constructor with a parameter UserName and a parameter password
	 * @param userId UserName
	 * @param password password
	 */
	public Agent(String userId, String password) {
		super();
		// Although written through this, the field is static, so this has the same effect as the
		// static assignment in the no-argument constructor.
		this.USE_SSL = Setting.USE_SSL;
		this.http = new HttpClient(userId, password);
		client = new org.apache.commons.httpclient.HttpClient();
	}
	
	public Agent(String userId, String password, String url) {
		// Delegates first so the HttpClient gets the credentials, then overwrites the static
		// baseURL, which redirects every Agent, not only this one.
		this(userId, password);
		baseURL = url;
	}
		
	/**
	 * get the login account userId
	 * @return userId
	 */
	public String getUserID() {
		return this.getHttpClient().getUserId();
	}
	
	public String getPassword() {
		return this.getHttpClient().getPassword();
	}
	
	public int getUid(){
		return uid;
	}
	
	/**
	 * Stores both values locally without contacting the server. A non-empty skey set here makes
	 * getSkey return it as is, with no login.
	 */
	public void setSession(int uid, String skey){
		this.uid = uid;
		this.skey = skey;
	}
	
	/**
	 * Returns the cached session key; when there is none, logs in with the
	 * stored credentials (prelogin token + MD5) to obtain one.
	 * @return the session key, or null when the login is rejected
	 */
	public String getSkey() {
		if ( skey == null || skey.equals("") ) {
			try 
			{
				// A fresh random index links the prelogin token to the login that follows; the
				// same string is sent to both calls.
				String index = UUID.randomUUID().toString();
				Response res = this.prelogin(index);
				if (res != null) {
					System.out.println("res->" + res.asString());					
					// Removes newline characters from the body so they don't become part of the
					// hashed token; for example, a reply of "abc" followed by a newline becomes
					// "abc".
					String tokenStr = res.asString().replace("\n", "");
					String md5PwdStr = Setting.PASSWORD;
					// The password field is the MD5 of the token, a hyphen and Setting.PASSWORD:
					// with token T and stored value P, the hashed text is "T-P". The user name and
					// password come from Setting, not from the http client's own credentials.
					res = this.login(Setting.USERNAME, MD5Util.encrypt(tokenStr + "-" + md5PwdStr), index);
					if(res != null) {
						LoginInfo reg = LoginInfo.create((Element)res.asDocument().getElementsByTagName("loginInfo").item(0));
						// Any result code other than 1 returns null and leaves skey empty, so the
						// next call to getSkey tries the whole login again.
						if ( 1 != reg.result.code )
							return null;
						// The key is cached both globally in Setting and in this instance, and
						// Setting.USER_ID is refreshed from the same reply.
						Setting.SKEY = reg.skey;
						skey = reg.skey;
						Setting.USER_ID = reg.user.user_id;
					}
				} else {
					// When prelogin yields null, the method falls through and returns the
					// still-empty skey rather than null, so callers can see either value on
					// failure.
					System.out.println("res is null!!!");
				}
			} catch (HttpException e) {
				e.printStackTrace();
			}
		}
		return skey;
	}
	
	/**
	 * set the login account's username and password
	 * @param userId username
	 * @param password password
	 */
	public void setCredentials(String userId, String password) {
		this.getHttpClient().setCredentials(userId, password);
	}
	
	/**
	 * verify the UserName and password
	 * @param userId
	 * @param password
	 * @return
	 */
	public static boolean isValidCredentials(String userId, String password) {
		// Both values must pass Utils.isEmpty as non-empty; a blank user id alone makes the result
		// false.
		return (!Utils.isEmpty(userId) && !Utils.isEmpty(password));
	}
	
	public HttpClient getHttpClient() {
		return http;
	}

	/**
	 * when the login account is valid, the fuction return true, else return false
	 * @return boolean value
	 */
	public boolean isLoggedIn() {
		// Checks only that the http client currently holds a user id and password. It neither
		// contacts the server nor looks at skey, so it can be true while there is no session.
		return isValidCredentials(this.getHttpClient().getUserId(), this
				.getHttpClient().getPassword());
	}

	/**
	 * set the base url of the Agent
	 * @param baseUrl the base url
	 */
	public void setBaseURL(String baseUrl) {
		// Writes the static field, so the new address applies to requests from every Agent made
		// after this call.
		Agent.baseURL = baseUrl;
	}
	
	/**
	 * return the base url of the Agent
	 * @return the base url
	 */
	public String getBaseURL() {
		return baseURL;
	}
	
	/**
	 * Function: interface for the register  
	 * @param email email
	 * @param pwd password
	 * @param usr UserName
	 * @param site site
	 * @param siteLogin site login username
	 * @return success:Response null:failed
	 */
	public Response register(String email, String pwd, String usr, String site, String siteLogin) {
		// Sends all five fields as a POST form. pwd is posted exactly as received, whereas
		// registerNewUser hashes it first.
		Response res = null;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("pwd", pwd));
		params.add(new BasicNameValuePair("usr", usr));
		params.add(new BasicNameValuePair("site", site));
		params.add(new BasicNameValuePair("siteLogin", siteLogin));
		
		try {
			res = http.post(baseURL + "register.xml", params);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * prelogin api取得token
	 * @param index
	 * @return
	 * @throws HttpException
	 */
	public Response prelogin(String index) throws HttpException {
		Response res = null;
		// index is concatenated without URL encoding; getSkey passes a UUID string, which holds
		// only hex digits and hyphens and so needs no escaping.
		String getToken = baseURL + "prelogin.xml?index=" + index;
		System.out.println("getToken->"+getToken);
		try{
			// An HttpException is printed and swallowed here, so despite the throws clause,
			// callers see a null Response instead of an exception.
			res = this.getHttpClient().get(getToken);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Function:实现登录功能
	 * @param usr 帐号名或邮箱
	 * @param pwd 登录密码为服务器返回的token与原始密码的组合用连字符连接,然后经过MD5加密
	 * @param index 随机字符串
	 * @return  success:Response null:failed
	 * @throws HttpException
	 */
	public Response login(String usr,String pwd,String index) throws HttpException{
		Response res=null;
		ArrayList<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("usr",usr));
		params.add(new BasicNameValuePair("pwd",pwd));
		params.add(new BasicNameValuePair("index", index));
		try{
			// pwd must already be the token-based MD5 value built in getSkey; this method posts it
			// unchanged together with the same index used for prelogin.
			res=http.post(baseURL + "login.xml",params);
		}catch(HttpException e){
			e.printStackTrace();	
		}
		return res;
	}
	
	/**
	 * Function:用户反馈功能
	 * @param content 反馈内容
	 * @param email 电子邮箱
	 * @param tel 电话号码
	 * @return success:Response null:failed
	 * @throws HttpException
	 */
	public Response feedback(String content,String email,String tel)throws HttpException{
		Response res=null;
		ArrayList<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("content",content));
		params.add(new BasicNameValuePair("email",email));
		params.add(new BasicNameValuePair("tel",tel));
		try{
			res=http.post(baseURL + "feedback.xml",params);
		}catch(HttpException e){
			e.printStackTrace();
		}
		return res;
	}
	
	
	/**
	 * Function:实现新用户注册功能
	 * @param email 用户电子邮件
	 * @param username 用户名
	 * @param password 原始密码,发送前经过MD5加密
	 * @return success:Response null:failed
	 * @throws HttpException
	 */
	public Response registerNewUser(String email, String username, String password) throws HttpException {
		String url = baseURL + "quickregister.xml";
		Response res=null;
		ArrayList<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("usr",username));
		params.add(new BasicNameValuePair("email",email));
		// The raw password is MD5-hashed before sending; no token is involved, unlike the login
		// flow.
		params.add(new BasicNameValuePair("pwd", MD5Util.encrypt(password)));
		try{
			res=http.post(url, params);
		}catch(HttpException e){
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function:通过用户名检查用户是否已注册
	 * @param username
	 * @return success:Response null:failed
	 * @throws HttpException
	 */
	public Response checkUserByName(String username) throws HttpException {
		// Uri.encode escapes the user name, so spaces and reserved characters arrive intact in the
		// query string.
		String url = baseURL + "checkuser.xml?usr="+ Uri.encode(username);
		Response res=null;
		try {
			res=http.get(url);
		} catch(HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function:用户使用第三方登录
	 * @param thirdLogin
	 * @param site 第三方站点名
	 * @return success:Response null:failed
	 * @throws HttpException
	 */
	public Response loginByThridPart(String thirdLogin, String site) throws HttpException {
		// site becomes a path segment and thirdLogin is appended without encoding, so both must
		// already be URL-safe.
		String url = baseURL + "login/" + site + ".xml?thirdLogin="+ thirdLogin;
		Response res=null;
		try {
			res=http.get(url);
		} catch(HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response logout(String skey) throws HttpException {
		// Uses the key passed in and leaves this instance's cached skey and Setting.SKEY
		// untouched.
		String url = baseURL + "logout.xml?skey=" + skey;
		Response res = null;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function
	 * @param userId the UserID
	 * @return the Response class save the info of the user info
	 * @throws HttpException 
	 */
	public Response queryUser(int userId, String skey) throws HttpException {
		// The user id goes into the path and the session key into the query.
		String url = baseURL + "user/" + String.valueOf(userId) + "/show.xml?skey=" + skey;
		System.out.println(url);
		Response res = null;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Funcion
	 * @param skey skey
	 * @return the user info
	 * @throws HttpException 
	 */
	public Response queryUserSync(String skey) throws HttpException {
		// zip=false is fixed, so the sync reply is requested uncompressed.
		String url = baseURL + "sync/user/request.xml?skey=" + skey + "&zip=false";
		Response res = null;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function : use to get the friend list
	 * @param userId the UserID of the account
	 * @param skey 
	 * @return the special user frieds info
	 * @throws HttpException
	 */
	public Response queryFriendList(int userId, String skey) throws HttpException{
		// Shortcut for the first page with six entries per page.
		return queryFriendList(userId, 1, 6, skey);
	}
	
	public Response queryFriendList(int userId, int pageId, int pageSize, String skey) throws HttpException {
		Response res=null;
		// pid is the page number and ps the page size; all values are appended as plain decimal or
		// raw strings.
		String url = baseURL + "friend/list.xml?userId=" + String.valueOf(userId)+"&pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize) + "&skey=" + skey;
		try {
			Log.e(TAG, "queryFriendList--->url" + url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryShareFriendList(int userId, int pageId, int pageSize, String skey) throws HttpException {
		Response res=null;
		// The query carries only paging and the session key.
		String url = baseURL + "userlist/shared.xml?"+"pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize)	+ "&skey=" + skey;
		
		try {
			Log.e(TAG, "queryFriendList--->url" + url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryNote(String noteId, String skey) throws HttpException {
		Response res=null;
		String url = baseURL + "note/" +noteId+ "/show.xml?skey=" + skey;
		try {
			Log.e(TAG, "queryNote--->url" + url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryShareNoteList(int user_id, String skey) throws HttpException{
		// Shortcut for page 1 with six notes per page.
		return queryShareNoteList(user_id, 1, 6, skey);
	}
	

	public Response queryShareNoteList(int userId, int pageId, int pageSize, String skey) throws HttpException{
		Response res=null;
		String url = baseURL + "note/share/list.xml?"+"pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize) + "&skey=" + skey;
		try {
			Log.e(TAG, "queryShareNoteList--->url" + url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryUserOpenNoteList(int userId, int pageId, int pageSize) throws HttpException{
		Response res=null;
		// No session key is sent, so this listing can be fetched without logging in.
		String url = baseURL + "notelist/public/"+String.valueOf(userId)+".xml?pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize);
		try {
			Log.e(TAG, "queryUserOpenNoteList--->url" + url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryUserShareAndOpenNoteList(int userId, int pageId, int pageSize, String skey) throws HttpException{
		Response res=null;
		String url = baseURL + "note/visible/list.xml?uid="+String.valueOf(userId)+"&pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize) + "&skey=" + skey;
		try {
			Log.e(TAG, "queryUserShareAndOpenNoteList--->url" + url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryHotNoteList(int userId, String skey, String hotType) throws HttpException{
		// Shortcut for page 1 with 40 entries, larger than the six used by the other list
		// shortcuts.
		return queryHotNoteList(userId, 1, 40, skey, hotType);
	}
	
	public Response queryHotNoteList(int userId, int pageId, int pageSize, String skey, String hotType) throws HttpException{
		Response res=null;
		String url = baseURL + "note/hot/list.xml?userId="+String.valueOf(userId)+"&pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize) + "&skey=" + skey + "&hotType=" + hotType;
		try {
			System.out.println("url->" + url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryBlackHorseNoteList(String day, int ps) throws HttpException{
		Response res=null;
		// day is passed through as the time parameter without encoding, so it must already be
		// URL-safe.
		String url = baseURL + "blackhorse/notelist.xml?time=" + day + "&ps=" + String.valueOf(ps);
		try {
			System.out.println("url->" + url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryNewNoteList(int pageId, int pageSize) throws HttpException{
		Response res=null;
		// No session key is sent for the newest-notes listing.
		String url = baseURL + "note/new/list.xml?"+"pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize);
		try {
			System.out.println("url->" + url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryNearNoteList(int userId, String skey, String x, String y) throws HttpException{
		// Shortcut for page 1 with six notes near the given coordinates.
		return queryNearNoteList(userId, 1, 6, skey,x,y);
	}
	
	public Response queryNearNoteList(int userId, int pageId, int pageSize, String skey, String x, String y) throws HttpException{
		Response res=null;
		String url = baseURL + "note/near/list.xml?userId="+String.valueOf(userId)+"&pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize) + "&skey=" + skey
		+ "&x=" + x + "&y=" + y;
		
		// x and y are already in the query string and are also handed to http.get as name-value
		// pairs.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("x", x));	
		params.add(new BasicNameValuePair("y", y));
		
		try {
			res = http.get(url, params);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryNoteList(int userId, int count, int start, String skey) throws HttpException {
		Response res = null;
		// Paging here uses count and start instead of the pid/ps pair used by the other list
		// calls.
		String url = baseURL + "note/list.xml?userId=" + String.valueOf(userId)+"&count="+String.valueOf(count)+"&start="+String.valueOf(start) + "&skey=" + skey;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryShareUserList(String noteId, String userId, String skey) throws HttpException {
		Response res=null;
		// userId is sent under the uids parameter, unencoded.
		String url = baseURL + "note/" + noteId + "/shared_uids.xml?uids=" + userId + "&skey=" + skey;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}

	public Response queryAttachmentList(String noteId, String skey) throws HttpException {
		Response res = null;
		String url = baseURL + "attachment/" + noteId + "/list.xml?skey=" + skey;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryApplyCount(String skey) throws HttpException {
		Response res = null;
		// Needs only the session key; the reply carries the pending friend-request count.
		String url = baseURL + "friend/applys/count.xml?skey=" + skey;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}

	public Response queryApplyList(int pageId, int pageSize, String skey) throws HttpException{
		Response res=null;
		String url = baseURL + "/friend/apply_list.xml?"+"pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize) + "&skey=" + skey;
		try {
			Log.e(TAG, "queryFriendList--->url" + url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response queryInviteCode(String skey) throws HttpException {
		Response res = null;
		String url = baseURL + "invite/code.xml?skey=" + skey;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public CommentListInfo getCommentList(String noteId, int pageId, int pageSize, String skey) throws HttpException{
		// Turns the raw reply into a CommentListInfo. Only the first commentListInfo element is
		// parsed.
		Response res = queryCommentList(noteId, pageId, pageSize, skey);
		CommentListInfo commentListInfo;
		if (res != null) {
			Element elment = (Element) res.asDocument().getElementsByTagName("commentListInfo").item(0);
			commentListInfo = CommentListInfo.create(elment);
		} else {
			// A failed request yields an empty CommentListInfo from its no-argument constructor
			// instead of null.
			commentListInfo = new CommentListInfo();
		}
		return commentListInfo;
	}
	
	public void DownLoadUserIcon(int user_id, String file_name, String dest_path){
		StringBuilder url = new StringBuilder();
		// Builds baseURL, then Utils.generatePath of the user id with "/" as separator, then "/"
		// and the file name.
		url.append(baseURL).append(Utils.generatePath(user_id, "/")).append("/").append(file_name);
		Response res;
		try {
			// If the request throws, the catch below prints it and dest_path is never opened, so
			// no file is created.
			res = http.get(url.toString());
			try {
				File file = new File(dest_path);
				// try-with-resources closes both streams even when reading or writing fails
				// partway.
				try (InputStream inputStream = res.asStream();
						OutputStream out = new FileOutputStream(file)) {
		        byte buf[] = new byte[1024];  
		        int len;  
		        // Writes only the len bytes actually read, and stops when read returns -1 at end
		        // of stream. If every read fills the 1024-byte buffer, a 2500-byte icon is written
		        // as 1024, 1024 and 452 bytes.
		        while((len = inputStream.read(buf)) > 0) {
		        	out.write(buf, 0, len);  
		        }
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (HttpException e) {
			e.printStackTrace();
		}
	}

	public Response queryCommentList(String noteId, int page, int size, String skey) throws HttpException{
		Response res=null;
		// noteId forms a path segment; the page number and size follow in the query with the
		// session key.
		String url = baseURL + "comment/" + noteId + "/list.xml?&pid=" + String.valueOf(page) + "&ps=" + String.valueOf(size) + "&skey=" + skey;
		try {
			Log.e(TAG, "queryCommentList--->url" + url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response sendInviteCode(String email) throws HttpException {
		Response res=null;
		try {
			// The email is escaped with Uri.encode, so characters such as "+" and "@" survive the
			// query string.
			String url = baseURL + "invite/apply.xml?email=" + Uri.encode(email);
			Log.e(TAG, url);
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function: search the users
	 * @param key the search key
	 * @return the response class
	 * @throws HttpException 
	 */
	public Response searchUser(String key, String skey) throws HttpException{
		// Shortcut for page 1 with six users per page.
		return searchUser(key, 1, 6, skey);
	}
	
	public Response searchUser(String key, int pageId, int pageSize, String skey) throws HttpException {
		Response res=null;
		String url = baseURL + "search/user.xml?word=" + Uri.encode(key)+"&pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize) + "&skey=" + skey;
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response searchFriend(String key, String skey) throws HttpException{
		Response res=null;
		// The name is escaped with Uri.encode; no paging parameters are sent.
		String url = baseURL + "friend/search.xml?name=" + Uri.encode(key) + "&skey=" + skey;
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function: search the tag
	 * @param key
	 * @return the response class
	 * @throws HttpException 
	 */
	public Response searchTag(String key, String skey) throws HttpException{
		// Shortcut for page 1 with six tags per page.
		return searchTag(key, 1, 6, skey);
	}
	
	public Response searchTag(String key, int pageId, int pageSize, String skey) throws HttpException{
		Response res=null;
		String url = baseURL + "search/tag.xml?word=" + Uri.encode(key)+"&pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize) + "&skey=" + skey;
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function: search the Notes
	 * @param key
	 * @return the response class
	 * @throws HttpException 
	 */
	public Response searchNote(String key, String skey) throws HttpException{
		// Shortcut for page 1 with six notes per page.
		return searchNote(key, 1, 6, skey);
	}
	
	public Response searchNote(String key, int pageId, int pageSize, String skey) throws HttpException{
		Response res=null;
		String url = baseURL + "search/note.xml?word=" + Uri.encode(key)+"&pid="+String.valueOf(pageId)+"&ps="+String.valueOf(pageSize) + "&skey=" + skey;
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Function: to like one note
	 * @param note_id the note id
	 * @return the response class
	 * @throws HttpException 
	 */
	public Response like(String note_id, String skey) throws HttpException {
		Response res=null;
		// A plain GET carries the like action, with the note id in the path.
		String url = baseURL + "note/"+ note_id + "/like.xml?skey=" + skey;
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function: add friend
	 * @param userId user id that you want to add
	 * @return the response class
	 * @throws HttpException 
	 */
	public Response addFriend(String userId, String skey) throws HttpException {
		Response res=null;
		// userId is appended unencoded as uid.
		String url = baseURL + "friend/add.xml?uid=" + userId + "&skey=" + skey;
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function: accept friend
	 * @param uids the user ids 
	 * @return the response class
	 * @throws HttpException 
	 */
	public Response acceptFriend(String uids, String skey) throws HttpException {
		Response res=null;
		// uids is appended exactly as given.
		String url = baseURL + "friend/accept.xml?uids=" + uids + "&skey=" + skey;
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function: reject friend
	 * @param uids the user ids 
	 * @return the response class
	 * @throws HttpException 
	 */
	public Response rejectFriend(String uids, String skey) throws HttpException {
		Response res=null;
		// Same shape as acceptFriend but targets the reject endpoint.
		String url = baseURL + "friend/reject.xml?uids=" + uids + "&skey=" + skey;
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function: delete friend
	 * @param userId the user id 
	 * @return the response class
	 * @throws HttpException 
	 */
	public Response deleteFriend(String userId, String skey) throws HttpException {
		Response res=null;
		String url = baseURL + "friend/delete.xml?uid=" + userId + "&skey=" + skey;
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function: forget password
	 * @param email your email
	 * @return the response class
	 * @throws HttpException 
	 */
	public Response forgetPassword(String email) throws HttpException {
		Response res=null;
		// Needs no session key; the email is escaped with Uri.encode.
		String url = baseURL + "password/forget.xml?email=" + Uri.encode(email);
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * find Friends from third part
	 * @return the response class
	 * @throws HttpException 
	 */
	public Response findFriends(String site, String names, String skey) throws HttpException {
		Response res=null;
		String url = baseURL + "site/friend/list.xml?email=" ;
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function: share
	 * @param noteId note id
	 * @param userId the userId that you want to share with
	 * @return the response class
	 * @throws HttpException
	 */
	public Response share(String noteId, String userId, String skey) throws HttpException{
		Response res = null;
		// uids comes before skey here; unshare sends the same two parameters in the opposite
		// order.
		String url = baseURL + "note/" + noteId + "/share.xml?uids=" + userId + "&skey=" + skey;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Function: unshare
	 * @param noteId note id
	 * @param userId the userId that you want to stop sharing with
	 * @return the response class
	 * @throws HttpException
	 */
	public Response unshare(String noteId, String userId, String skey) throws HttpException{
		Response res = null;
		String url = baseURL + "note/" + noteId + "/unshare.xml?skey=" + skey + "&uids=" + userId;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response requestSync(String data_type, String last_sync_time, String skey) throws HttpException{
		Response res = null;
		// include_content=true is always requested. last_sync_time and data_type are inserted
		// unencoded, so both must already be URL-safe.
		String url = baseURL + "sync/" + data_type + "/request.xml?last_sync_time=" + last_sync_time + "&skey=" + skey + "&include_content=true";
		System.out.println("url====>" + url);
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Uses the given URL as is, without prepending baseURL, so it can fetch from any address.
	 */
	public Response requestResource(String url) throws HttpException {
		Response res = null;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response requestSyncConfrim(String client_id, String user_id, String skey) throws HttpException{
		Response res = null;
		// The user id is a path segment and the client id goes into the client query parameter.
		String url = baseURL + "sync/"+ user_id + "/confirm.xml?client=" + client_id +"&skey=" + skey;
		try {
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response postSync (String skey, String xml) throws HttpException{
		Response res = null;
		String url = baseURL + "sync/upload.xml?";
		// Here skey travels as a form field rather than in the query. zip is fixed to false, and
		// the whole xml document is sent as one field.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("skey", skey));
		params.add(new BasicNameValuePair("zip", "false"));
		params.add(new BasicNameValuePair("xml", xml));
		try {
			res = http.post(url, params);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public Response postSyncUser (String skey, String xml) throws HttpException{
		Response res = null;
		String url = baseURL + "sync/user/upload.xml?";
		// Same form layout as postSync, posted to the user-sync upload endpoint.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("skey", skey));
		params.add(new BasicNameValuePair("zip", "false"));
		params.add(new BasicNameValuePair("xml", xml));
		try {
			res = http.post(url, params);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public int postUserAvatar (String skey, String avatar_path) throws HttpException{
		// The result is the HTTP status from executeMethod, or -1 when an IOException occurs, for
		// example when the file is missing or the connection fails.
		int status = 0;
		String url = baseURL + "sync/avatar/upload.xml";
		try {
			String pathAvatar= avatar_path.replace("file://", "");
			File f = new File(pathAvatar);
			PostMethod filePost = new PostMethod(url);
			// The multipart body holds skey as a text part and the image as a file part named
			// avatar. FilePart throws FileNotFoundException if the path does not exist.
			Part[] parts = {new StringPart("skey", skey), new FilePart("avatar", f)};
			// Passing filePost.getParams() lets the entity take the method's settings, such as the
			// content charset, when it writes the parts.
			filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
			status=client.executeMethod(filePost);
			System.out.println("status->"+status+"\n"+"f->"+f);
		} catch (IOException e) {
			status = -1;
			e.printStackTrace();
		}
		return status;
	}
	
	public Response requestGeoPoint(String cell_id, String lac) throws HttpException {
		Response ret = null;
		// This call targets a fixed external host rather than baseURL, and appends lac and the
		// cell id without encoding.
		String url = "http://www.anttna.com/cell2gps/cell2gps.php?lac=" + lac + "&cellid=" + cell_id;
		try {
			ret = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public Response collect(String note_id, String skey) throws HttpException{
		Response res=null;
		// Same GET pattern as like, aimed at the collect endpoint for the note.
		String url = baseURL + "note/" + note_id + "/collect.xml?skey=" + skey;
		try{
			res = http.get(url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * An existing non-empty skey is accepted as is. Otherwise it logs in directly with
	 * Setting.USERNAME and Setting.PASSWORD, without the prelogin token step that getSkey uses.
	 */
	private boolean safeSkey(String skey){
		boolean result = false;
		if(skey!=null&&!"".equals(skey)){
			result = true;
		}else{
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("usr", Setting.USERNAME));
			params.add(new BasicNameValuePair("pwd", Setting.PASSWORD));
			try {
				Response res = http.post(baseURL + "login.xml", params);
				LoginInfo reg = LoginInfo.create((Element) res.asDocument().getElementsByTagName("loginInfo").item(0));
				// Stores the new key in the same two places getSkey fills: Setting.SKEY and this
				// instance's skey.
				Setting.SKEY = reg.skey;
				this.skey = reg.skey;
			} catch (HttpException e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}
}
