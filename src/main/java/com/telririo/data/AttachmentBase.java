/*
 * Plain holder of an attachment's stored columns, with size as a whole int and no update time.
 */
package com.telririo.data;

import java.util.Date;

public class AttachmentBase {
	public long attachment_id;
	public long note_id;
	public String server_path = null;
	public String client_path = null;
	public Date create_time = null;
	public String name = null;
	public int size;
	public int deleted;
}
