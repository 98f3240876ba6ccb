/*
 * Parses a code and message pair from a DOM element.
 */
package com.telririo.data;

import org.w3c.dom.Element;

/**
 * @description <消息>
 */
public class Result {
	public int code;
	public String msg;
	
	/**
	 * Sets the values kept when the element is absent: code -1 and an empty message.
	 */
	public Result() {
		code = -1;
		msg = "";
	}
	
	public static Result create(Element result){
		Result res = new Result();
		Element cod = (Element)result.getElementsByTagName("code").item(0);
		if(cod != null){
			// Non-numeric code text makes parseInt throw NumberFormatException.
			res.code = Integer.parseInt(cod.getTextContent());
		}
		Element mes = (Element)result.getElementsByTagName("msg").item(0);
		if(mes != null){
			res.msg = mes.getTextContent();
		}
		return res;
	}
}
