/*
 * Reads a reply header from a DOM element: the first descendant version as a float and the first
 * result through Result.create; a missing tag leaves 0 or null.
 */
package com.telririo.data;

import org.w3c.dom.Element;

public class ActionInfo {
	public float version = 0;
	public Result result = null;
	
	public static ActionInfo create(Element entry){
		ActionInfo actionInfo = new ActionInfo();
		Element version = (Element)entry.getElementsByTagName("version").item(0);
		if(version!=null){
			actionInfo.version = Float.parseFloat(version.getTextContent());
		}
		Element resl = (Element)entry.getElementsByTagName("result").item(0);
		if(resl!=null){
			actionInfo.result = Result.create(resl); 
		}	
		return actionInfo;
	}
}
