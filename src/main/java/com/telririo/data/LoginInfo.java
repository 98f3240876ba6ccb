/*
 * Builds a LoginInfo from a login or register reply element by taking the first result, uid, skey,
 * user and share-count element found at any depth. A missing element leaves its field at the
 * default set on the field itself, and result and user are parsed by Result.create and
 * User.create.
 */
package com.telririo.data;

import org.w3c.dom.Element;

/**
 * @description <登录/注册信息>
 */
public class LoginInfo {
	public int version = 0;
    public Result result = null;  
    public int uid = 0;  
    public String skey = "";
    public User user = null; 
    public String shareCount = "0";
    
    public static LoginInfo create(Element registerinfo){
    	LoginInfo register = new LoginInfo();
    	Element rs = (Element)registerinfo.getElementsByTagName("result").item(0);
    	if(rs != null){
    		register.result = Result.create(rs);
    	}
    	Element id = (Element)registerinfo.getElementsByTagName("uid").item(0);
    	if(id != null){
    		// Integer.parseInt throws NumberFormatException if the uid text is empty, padded with
    		// spaces, or not a whole number.
    		register.uid = Integer.parseInt(id.getTextContent());
    	}
    	Element session = (Element)registerinfo.getElementsByTagName("skey").item(0);
    	if(session != null){
    		register.skey = session.getTextContent();
    	}
    	Element user = (Element)registerinfo.getElementsByTagName("user").item(0);
    	if(user != null){
    		register.user = User.create(user);
    	}
    	Element share = (Element)registerinfo.getElementsByTagName(WebApi.SHARE_COUNT).item(0);
    	if(share != null){
    		register.shareCount = share.getTextContent();
    	}
    	return register;
    }
}
