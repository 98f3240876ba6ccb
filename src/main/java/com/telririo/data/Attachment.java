/*
 * Models a file attached to a note, with ids, paths, times, name, size in kilobytes and a deleted
 * flag. init binds the application object, sniffs the file type from the first bytes at
 * client_path, then refreshes name and size from the file on disk. createXMLString and create
 * convert the record to and from an attachment element using the same child tag names; update_time
 * and fileType are not part of that XML.
 */
package com.telririo.data;

import android.graphics.Bitmap;
import android.util.Xml;

import com.telririo.android.telriRioApplication;
import com.telririo.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class Attachment implements Serializable {

	private final String TAG = "Attachment";
	/**
	 * Values for fileType; getTypeByStream yields only AUDIO, IMAGE or -1, and setFileType starts
	 * from OTHER.
	 */
	public static final int AUDIO = 0;
	public static final int PHOTO = 1;
	public static final int IMAGE = 2;
	public static final int DOC = 3;
	public static final int OTHER = 4;

	public long attachment_id = 0;
	public long note_id = 0;
	public String server_path = "";
	public String client_path = "";
	public Date create_time = null;
	public Date update_time = null;
	public String name = "";
	/**
	 * Whole kilobytes when set by exsit; parsed from XML as a float.
	 */
	public float size = 0;
	public int deleted = 0;
	private Bitmap icon = null;
	private String fileDir = "";
	/**
	 * Starts at -1 unless the three-argument constructor supplies it; setFileType overwrites it.
	 */
	public int fileType = -1;
	private telriRioApplication iApp = null;
	private String iconUrl = null;
	private String tag = null;

	public Attachment() {

	}

	public Attachment(telriRioApplication iApp) {
		this();
		this.iApp = iApp;
	}

	public Attachment(telriRioApplication iApp, String iconUrl) {
		this(iApp);
		this.iconUrl = iconUrl;
	}

	public Attachment(telriRioApplication iApp, String iconUrl, int filetype) {
		this(iApp, iconUrl);
		this.fileType = filetype;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setIcon(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * setFileType reads client_path, and loadIcon, through exsit, then overwrites name and size
	 * from the file on disk.
	 */
	public void init(telriRioApplication iApp) {
		this.iApp = iApp;
		setFileType();
		loadIcon();
		saveIcon();
	}

	/**
	 * When the file exists, size becomes its length in whole kilobytes by integer division, e.g.
	 * 2,500 bytes gives 2 and 900 bytes gives 0, and name becomes the last path segment; otherwise
	 * nothing changes.
	 */
	public boolean exsit(String path) {
		File f = new File(path);
		if (f.exists()) {
			this.size = (int) (f.length() / (1024));
			this.name = f.getName();
			return true;
		}
		return false;
	}

	public boolean exsit() {
		return this.exsit(client_path);
	}

	/**
	 * True when client_path names an existing file, with exsit's side effect of refreshing name
	 * and size.
	 */
	public boolean loadIcon() {
		boolean result = false;
		if (exsit(client_path)) {
			System.gc();
			result = true;
		}
		return result;
	}

	public Bitmap getIcon() {
		return this.icon;
	}

	// filepath是附件保存到客户端的途径
	public void setFilePath(String filepath) {
		this.client_path = filepath;
	}

	public void setFileName(String fileName) {
		this.name = fileName;
	}

	/**
	 * OTHER is set first, so a missing file or FileNotFoundException keeps OTHER, while an
	 * existing file takes getTypeByStream's result, which is -1 when no signature matches.
	 */
	public void setFileType() {

		try {
			this.fileType = OTHER;
			File file = new File(this.client_path);
			if (file.exists() || this.client_path == null) {
				FileInputStream fis = new FileInputStream(file);
				this.fileType = this.getTypeByStream(fis);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public String getFilePath() {
		return this.client_path;
	}

	private void fixClientPath() {
	}

	/**
	 * Each byte is masked to 0..255 and written as two lower-case hex digits, padding single
	 * digits with 0, e.g. {0x0A, (byte)0xFF} gives "0aff"; null or empty input returns null.
	 */
	public String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * Reads up to four bytes and closes the stream; bytes a short file cannot fill stay 0, so a
	 * 2-byte file is matched as its two bytes followed by "0000".
	 */
	public int getTypeByStream(FileInputStream is) {
		byte[] b = new byte[4];

		try {
			is.read(b, 0, b.length);

			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// contains lets a signature match at any offset within the eight hex digits; image
		// signatures are tested before audio ones, and no match leaves -1.
		String type = bytesToHexString(b).toUpperCase();
		int att = -1;

		if (type.contains("FFD8FF") || type.contains("89504E47") // JPEG, PNG
				|| type.contains("47494638") // GIF
				|| type.contains("49492A00") // TIFF
				|| type.contains("424D")) { // BMP
			att = IMAGE;
		} else if (type.contains("41564920") || type.contains("57415645")// WAV
				|| type.contains("000001")
				|| type.contains("4D546864") || type.contains("3026B2758") // .wma
				|| type.contains("2321414D")) {// .amr
			att = AUDIO;
		}
		return att;
	}

	public void saveIcon() {
	}
	
	/**
	 * Emits a bare attachment element with no XML declaration, e.g.
	 * <attachment><attachmentId>5</attachmentId>...<size>12.0</size></attachment>; serializer
	 * exceptions are printed, not thrown.
	 */
	public static String createXMLString(Attachment at) {
		String res = null;
		XmlSerializer xmlSerializer=null;
		StringWriter writer=null;
		try {
			xmlSerializer = Xml.newSerializer();
			 writer = new StringWriter();
		
			xmlSerializer.setOutput(writer); 
			xmlSerializer.startTag("", "attachment");
			//start
				xmlSerializer.startTag("", "attachmentId");
				xmlSerializer.text(String.valueOf(at.attachment_id));
				xmlSerializer.endTag("", "attachmentId");
				
				xmlSerializer.startTag("", "noteId");
				xmlSerializer.text(String.valueOf(at.note_id));
				xmlSerializer.endTag("", "noteId");
				
				xmlSerializer.startTag("", "createTime");
				xmlSerializer.text(Utils.formatter(at.create_time));
				xmlSerializer.endTag("", "createTime");
										
				xmlSerializer.startTag("", "serverPath");
				xmlSerializer.text(Utils.safeString(at.server_path));
				xmlSerializer.endTag("", "serverPath");
						
				xmlSerializer.startTag("", "clientPath");
				xmlSerializer.text(Utils.safeString(at.client_path));
				xmlSerializer.endTag("", "clientPath");
				
				xmlSerializer.startTag("", "name");
				xmlSerializer.text(Utils.safeString(at.name));
				xmlSerializer.endTag("", "name");
				
				xmlSerializer.startTag("", "deleted");
				xmlSerializer.text(String.valueOf(at.deleted));
				xmlSerializer.endTag("", "deleted");
				
				xmlSerializer.startTag("", "size");
				xmlSerializer.text(String.valueOf(at.size));
				xmlSerializer.endTag("", "size");
				//end
			xmlSerializer.endTag("", "attachment");
			xmlSerializer.flush();
		
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// Encodes with the platform default charset and decodes as UTF-8; Android's default is
			// UTF-8, so the text comes back unchanged.
			res= new String(writer.toString().getBytes(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Each field comes from the first descendant with its tag; missing tags keep a new
	 * Attachment's defaults, and non-numeric id, size or deleted text throws NumberFormatException
	 * to the caller.
	 */
	public static Attachment create(Element entry){
		Attachment attachment = new Attachment();
		Element attachmentId = (Element)entry.getElementsByTagName("attachmentId").item(0);
		if(attachmentId!=null){
			attachment.attachment_id = Long.parseLong(attachmentId.getTextContent());
		}
		Element noteId = (Element)entry.getElementsByTagName("noteId").item(0);
		if(noteId!=null){
			attachment.note_id = Long.parseLong(noteId.getTextContent());
		}
		Element createTime = (Element)entry.getElementsByTagName("createTime").item(0);
		if(createTime!=null){
			attachment.create_time = Utils.parseDate(createTime.getTextContent());
		}
		Element serverPath = (Element)entry.getElementsByTagName("serverPath").item(0);
		if(serverPath!=null){
			attachment.server_path = serverPath.getTextContent();
		}
		Element clientPath = (Element)entry.getElementsByTagName("clientPath").item(0);
		if(clientPath!=null){
			attachment.client_path = clientPath.getTextContent();
		}
		Element name = (Element)entry.getElementsByTagName("name").item(0);
		if(name!=null){
			attachment.name = name.getTextContent();
		}
		Element size = (Element)entry.getElementsByTagName("size").item(0);
		if(size!=null){
			attachment.size = Float.parseFloat(size.getTextContent());
		}
		Element deleted = (Element)entry.getElementsByTagName("deleted").item(0);
		if(deleted!=null){
			attachment.deleted = Integer.parseInt(deleted.getTextContent());
		}
		
		return attachment;
	}
	
	
}
