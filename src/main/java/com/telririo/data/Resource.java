/*
 * Holds one note attachment's metadata; the constructor starts with zero id and size, empty
 * strings and a null creation time.
 */
package com.telririo.data;

import java.util.Date;

/**
 * @description <对应web的Resource结构>
 */
public class Resource { 
	public long note_id;
	public Date create_time;
	public String server_path;
	public String client_path;
	public String name;
	public float size;
	public Resource(){
		note_id = 0;
	    create_time = null;
	    server_path = "";
	    client_path = "";
	    name = "";
	    size = 0.0f;
	}
}
