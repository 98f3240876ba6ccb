/*
 * Converts sync payloads between XML and in-memory lists of categories, notes with their
 * resources, tags and attachments, in both directions. The static createXMLString overloads write
 * an outgoing document through an Android XmlSerializer, with one helper per record type, each
 * emitting a fixed set of child elements. The stream constructors run a SAX parse in which the
 * inner handler fills shared fields: the record being built, the data_type selector, the last
 * started element name and a text buffer. Each record joins its public list when its own closing
 * tag arrives, and each finished noteWithResource is written to the database at that moment rather
 * than after parsing ends.
 */
package com.telririo.data;

import android.util.Base64;
import android.util.Xml;

import com.telririo.database.telriRioDatabase;
import com.telririo.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class SyncDTO { 
	/**
	 * Filled from the lastTime element of a parsed document through Utils.parseDate;
	 * lastTime_string keeps the raw text as received.
	 */
	public Date lastTime = null; 
	public String lastTime_string = "";
	
	/**
	 * The parser appends to these in document order as each category, noteWithResource, tag and
	 * attachment element closes; createXMLString reads the same lists when serializing an
	 * instance.
	 */
	public ArrayList<Category> cateList = new ArrayList<Category>();
	public ArrayList<NoteWithResource> noteList = new ArrayList<NoteWithResource>();
	public ArrayList<Tag> tagList = new ArrayList<Tag>();
	public ArrayList<Attachment> attachmentList  = new ArrayList<Attachment>();
	
	/**
	 * Records the handler is filling; startElement replaces the matching one each time its
	 * container tag opens, so leaf values always land in the most recently opened record of that
	 * kind.
	 */
	private Category category = null;
	private Note note = null;
	private Tag tag = null;
	private Attachment attachment = null;
	
	/**
	 * Name of the most recently started element at any depth. Because it changes only on start
	 * tags, a closing container tag is dispatched under the name of its last child.
	 */
	private String tagName;
	/**
	 * The value is sticky: leaf elements leave it unchanged, so every leaf inside a category is
	 * routed to addCateContent until another container tag opens.
	 */
	private int data_type = 0; // 1 NOTE; 2 TAG; 3 CATEGORY; 4 ATTACHMENT; 5 NoteWithResource; 6 Resource; 7 hasMore; 8 lastTime
	/**
	 * True from any start tag until the next end tag, so characters collects only text belonging
	 * to the element that opened most recently.
	 */
	private boolean startContent = false;
	/**
	 * Set from a hasMore element in the parsed response; stays false when that element is absent.
	 */
	public boolean hasMore = false;
	/**
	 * The note record being assembled; every resource that closes before the next noteWithResource
	 * opens is added to its resource list.
	 */
	public NoteWithResource noteWithRource = null;
	public Resource  resource = null;
	private StringBuffer content = null;
	
	/**
	 * Database given to the two-argument constructor; onNoteWithResource deletes or replaces each
	 * parsed note through it and then calls deleteSync.
	 */
	private telriRioDatabase iDb = null;
	
	/**
	 * Gathers an element's text across however many characters callbacks the parser delivers for
	 * it; startElement empties it.
	 */
	private StringBuilder buffer = new StringBuilder();
	
	public SyncDTO(){
		
	}
	
	/**
	 * Parses a sync document from the stream and blocks until it ends. Namespace awareness is on
	 * because the handler matches on localName, which a SAX parser may leave empty otherwise.
	 * Configuration, SAX and I/O errors are printed and swallowed, leaving in the lists whatever
	 * records closed before the failure.
	 */
	public SyncDTO(InputStream is){
		SAXParserFactory saxfac = SAXParserFactory
				.newInstance();
		saxfac.setNamespaceAware(true);
		try {
			SAXParser saxparser = saxfac
					.newSAXParser();
			saxparser.parse(is, new SyncDTOHand());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Same parse, but the database is set first, which has to precede parsing because notes are
	 * written to it as each noteWithResource closes. A NumberFormatException from a malformed
	 * number, or an IllegalArgumentException from bad Base64 content, is unchecked and not among
	 * the caught types, so it leaves the constructor; notes handled before that point are already
	 * stored.
	 */
	public SyncDTO(InputStream is, telriRioDatabase idb){
		this.iDb = idb;
		SAXParserFactory saxfac = SAXParserFactory
				.newInstance();
		saxfac.setNamespaceAware(true);
		try {
			SAXParser saxparser = saxfac
					.newSAXParser();
			saxparser.parse(is, new SyncDTOHand());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds an instance for sending; tagList keeps its empty default.
	 */
	public SyncDTO(ArrayList<Category> cateList, ArrayList<NoteWithResource> noteList, ArrayList<Attachment> attachmentList) {
		this.lastTime = lastTime;
		this.cateList = cateList;
		this.noteList = noteList;
		this.attachmentList = attachmentList;
	}
	
	/**
	 * Serializes the instance into a UTF-8 standalone XML string rooted at syncDTO: a lastTime
	 * element, then cateList, noteList and attachmentList wrappers, each holding one child per
	 * entry in list order. An empty list still yields its empty wrapper element. Serializer errors
	 * are printed, and whatever reached the writer is returned.
	 */
	public static String createXMLString(SyncDTO syncDTO){
		StringWriter writer = null;
		try {
			XmlSerializer serializer = Xml.newSerializer();  
	        writer = new StringWriter();  
	        
	        serializer.setOutput(writer);  
	        serializer.startDocument("UTF-8", true);
	        
	        serializer.startTag("", "syncDTO");  
	        
	        	// The timestamp is the moment of serialization with a literal CST suffix, not the
	        	// lastTime field of the instance.
	        	serializer.startTag("", "lastTime");  
	        	serializer.text(Utils.formatter(new Date()) + " CST");  
		        serializer.endTag("", "lastTime");  
		        
		        serializer.startTag("", "cateList");  
		        for(Category cate : syncDTO.cateList){
		        	createXMLString(serializer, cate);  
		        }
	        	serializer.endTag("", "cateList");  
	        	
	        	serializer.startTag("", "noteList");  
	        	for(NoteWithResource note : syncDTO.noteList){
	        		createXMLString(serializer, note);  
	        	}
	        	serializer.endTag("", "noteList");
	        	
	        	serializer.startTag("", "attachmentList");  
	        	for(Attachment attachment : syncDTO.attachmentList){
	        		createXMLString(serializer, attachment);  
	        	}
	        	serializer.endTag("", "attachmentList");
	        serializer.endTag("", "syncDTO"); 
	        
	        // Flushing pushes buffered output into the StringWriter before its contents are read
	        // below.
	        serializer.flush(); 
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
        
		return writer.toString();
	}
	
	/**
	 * Writes one noteWithResource element holding a note element with the note's fields, then a
	 * resourceList element with one resource child per entry. Text fields pass through
	 * Utils.safeString while numbers use String.valueOf. The position of deleted matters to this
	 * class's parser: noteId, categoryId and privacy come before it, so for a note with deleted 2
	 * those are the only other fields a receiver keeps.
	 */
	private static void createXMLString(XmlSerializer serializer, NoteWithResource note){
		Note myNote = note.note;
		try {
	        serializer.startTag("", "noteWithResource");  //3 noteWithResource
	        	serializer.startTag("", "note");  //2 note
	        		serializer.startTag("", "noteId");  //1 noteId
				        serializer.text(String.valueOf(myNote.note_id));
				    serializer.endTag("", "noteId");
				    
	        		serializer.startTag("", "categoryId");  //1 categoryId
				        serializer.text(String.valueOf(myNote.category_id));
				    serializer.endTag("", "categoryId");
				    
	        		serializer.startTag("", "privacy");  //1 privacy
				        serializer.text(String.valueOf(myNote.privacy));
				    serializer.endTag("", "privacy");
				    
	        		serializer.startTag("", "deleted");  //1 deleted
				        serializer.text(String.valueOf(myNote.deleted));
				    serializer.endTag("", "deleted");
				    
	        		serializer.startTag("", "type");  //1 type
				        serializer.text(String.valueOf(myNote.type));
				    serializer.endTag("", "type");
				    
	        		serializer.startTag("", "size");  //1 size
				        serializer.text(String.valueOf(myNote.size));
				    serializer.endTag("", "size");
				    
	        		serializer.startTag("", "viewCount");  //1 view_count
				        serializer.text(String.valueOf(myNote.view_count));
				    serializer.endTag("", "viewCount");
				    
	        		serializer.startTag("", "likeCount");  //1 like_count
				        serializer.text(String.valueOf(myNote.like_count));
				    serializer.endTag("", "likeCount");
				    
	        		serializer.startTag("", "commentCount");  //1 comment_count
				        serializer.text(String.valueOf(myNote.comment_count));
				    serializer.endTag("", "commentCount");
				    
	        		serializer.startTag("", "collectCount");  //1 collect_count
				        serializer.text(String.valueOf(myNote.collect_count));
				    serializer.endTag("", "collectCount");
				    
	        		serializer.startTag("", "shareCount");  //1 share_count
				        serializer.text(String.valueOf(myNote.share_count));
				    serializer.endTag("", "shareCount");
				    
	        		serializer.startTag("", "tagCount");  //1 tag_count
				        serializer.text(String.valueOf(myNote.tag_count));
				    serializer.endTag("", "tagCount");
				    
	        		serializer.startTag("", "userId");  //1 user_id
				        serializer.text(String.valueOf(myNote.user_id));
				    serializer.endTag("", "userId");
				    
	        		serializer.startTag("", "attachmentCount");  //1 attachment_count
				        serializer.text(String.valueOf(myNote.attachment_count));
				    serializer.endTag("", "attachmentCount");
				    
				    serializer.startTag("", "title");  //1 title
				        serializer.text(Utils.safeString(myNote.title));
					serializer.endTag("", "title");
					
					serializer.startTag("", "description");  //1 description
				        serializer.text(Utils.safeString(myNote.description));
					serializer.endTag("", "description");
					serializer.flush();
					
					serializer.startTag("", "source");  //1 source
				        serializer.text(Utils.safeString(myNote.source));
					serializer.endTag("", "source");
					
					serializer.startTag("", "sourceProgram");  //1 sourceProgram
				        serializer.text(Utils.safeString(myNote.source_program));
					serializer.endTag("", "sourceProgram");
					
					serializer.startTag("", "serverPath");  //1 serverPath
				        serializer.text(Utils.safeString(myNote.server_path));
					serializer.endTag("", "serverPath");
					
					serializer.startTag("", "url");  //1 url
				        serializer.text(Utils.safeString(myNote.url));
					serializer.endTag("", "url");
					
					serializer.startTag("", "thumbnail");  //1 thumbnail
				        serializer.text(Utils.safeString(myNote.thumbnail));
					serializer.endTag("", "thumbnail");
					
					serializer.startTag("", "createGpsX");  //1 gps_x
				        serializer.text(Utils.safeString(myNote.gps_x));
					serializer.endTag("", "createGpsX");
					
					serializer.startTag("", "createGpsY");  //1 gps_y
				        serializer.text(Utils.safeString(myNote.gps_y));
					serializer.endTag("", "createGpsY");
					
					serializer.startTag("", "sourceUrl");  //1 source_url
				        serializer.text(Utils.safeString(myNote.source_url));
					serializer.endTag("", "sourceUrl");
					
					serializer.startTag("", "content");  //1 content
				        // The body travels as Base64 of the string's bytes in the platform default
				        // charset, UTF-8 on Android; onNoteWithResource reverses this by decoding
				        // and reading the bytes as UTF-8. Base64.DEFAULT breaks long output into
				        // lines, which Base64.decode accepts.
				        serializer.text(Base64.encodeToString(note.note.content.getBytes(), Base64.DEFAULT));
					serializer.endTag("", "content");
					serializer.flush();
					
					serializer.startTag("", "hasVoice");  //1 has_voice
				        serializer.text(Utils.valueOf(myNote.has_voice));
					serializer.endTag("", "hasVoice");
					
					serializer.startTag("", "hasPicture");  //1 has_picture
				        serializer.text(Utils.valueOf(myNote.has_picture));
					serializer.endTag("", "hasPicture");
					
					serializer.startTag("", "hasEncrypt");  //1 has_encrypt
				        serializer.text(Utils.valueOf(myNote.has_encrypt));
					serializer.endTag("", "hasEncrypt");
					
					serializer.startTag("", "hasAttachment");  //1 has_attachment
				        serializer.text(Utils.valueOf(myNote.has_attachment));
					serializer.endTag("", "hasAttachment");
				    
					serializer.startTag("", "createTime");  //1 create_time
				        // Dates are written as Utils.formatter output plus a literal CST suffix;
				        // the parser reads them back with Utils.parseDate.
				        serializer.text(Utils.formatter(myNote.create_time) + " CST");            
					serializer.endTag("", "createTime");
					
					serializer.startTag("", "syncTime");  //1 sync_time
			        	serializer.text(Utils.formatter(myNote.sync_time) + " CST");
					serializer.endTag("", "syncTime");
					
					serializer.startTag("", "updateTime");  //1 updateTime
			        	serializer.text(Utils.formatter(myNote.update_time) + " CST");
					serializer.endTag("", "updateTime");
					
					serializer.startTag("", "createType");  //1 create_type
			        	serializer.text(String.valueOf(myNote.create_type));
					serializer.endTag("", "createType");
				serializer.endTag("", "note");
				serializer.flush();
				
					serializer.startTag("", "resourceList");   //2 resourceList
					// Each resource element closes before the next begins, so the parser attaches
					// each one to the enclosing note on its closing tag.
					for(Resource resource : note.resourceList){
						createXMLString(serializer, resource);
					}
					serializer.endTag("", "resourceList");
				serializer.endTag("", "noteWithResource");
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes one resource element with noteId, serverPath, clientPath, name and createTime; the
	 * string fields are passed to text as they are.
	 */
	private static void createXMLString(XmlSerializer serializer, Resource resource){
		try {
					
					serializer.startTag("", "resource"); // 2 resource
						serializer.startTag("", "noteId"); // 1 noteId
				        serializer.text(String.valueOf(resource.note_id));
					serializer.endTag("", "noteId");
					
						serializer.startTag("", "serverPath"); // 1 serverPath
				        serializer.text(resource.server_path);
					serializer.endTag("", "serverPath");
					
						serializer.startTag("", "clientPath"); // 1 clientPath
				        serializer.text(resource.client_path);
					serializer.endTag("", "clientPath");
					
						serializer.startTag("", "name"); // 1 name
				        serializer.text(resource.name);
					serializer.endTag("", "name");
					
					serializer.startTag("", "createTime");  //1 create_time
				    serializer.text(Utils.formatter(resource.create_time) + " CST");            
					serializer.endTag("", "createTime"); 
					
					
					serializer.endTag("", "resource"); 
					serializer.flush();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes one tag element with id, name, description, owning note and user, privacy, create and
	 * update times and the deleted flag, under the element names addTagContent reads.
	 */
	private static void createXMLString(XmlSerializer serializer, Tag tag){
		try {
					
					serializer.startTag("", "tag"); // 2 tag
						serializer.startTag("", "tagId"); // 1 tagId
				        serializer.text(String.valueOf(tag.tag_id));
					serializer.endTag("", "tagId");
					
						serializer.startTag("", "name"); // 1 name
				        serializer.text(Utils.safeString(tag.name));
					serializer.endTag("", "name");
					
						serializer.startTag("", "description"); // 1 description
				        serializer.text(Utils.safeString(tag.description));
					serializer.endTag("", "description");
					
					serializer.startTag("", "noteId"); // 1 note_id
				        serializer.text(String.valueOf(tag.note_id));
					serializer.endTag("", "noteId");
					
						serializer.startTag("", "userId"); // 1 user_id
				        serializer.text(String.valueOf(tag.user_id));
					serializer.endTag("", "userId");
					
					serializer.startTag("", "privacy"); // 1 privacy
			        serializer.text(String.valueOf(tag.privacy));
					serializer.endTag("", "privacy");
					
					serializer.startTag("", "createTime"); //1 create_time
				    serializer.text(Utils.formatter(tag.create_time) + " CST");            
					serializer.endTag("", "createTime"); 
					
					serializer.startTag("", "updateTime"); //1 update_time
				    serializer.text(Utils.formatter(tag.update_time) + " CST");            
					serializer.endTag("", "updateTime"); 
					
					serializer.startTag("", "deleted"); // 1 deleted
			        serializer.text(String.valueOf(tag.deleted));
					serializer.endTag("", "deleted");
					
					serializer.endTag("", "tag"); 
					serializer.flush();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes one category element; parentId carries the parent category id as a plain number, and
	 * the element names match those addCateContent reads.
	 */
	private static void createXMLString(XmlSerializer serializer, Category cate){
		try {
					
					serializer.startTag("", "category"); // 2 category
						serializer.startTag("", "catId"); // 1 catId
				        serializer.text(String.valueOf(cate.cat_id));
					serializer.endTag("", "catId");
					
						serializer.startTag("", "name"); // 1 name
				        serializer.text(Utils.safeString(cate.name));
					serializer.endTag("", "name");
					
						serializer.startTag("", "description"); // 1 description
				        serializer.text(Utils.safeString(cate.description));
					serializer.endTag("", "description");
					
					serializer.startTag("", "privacy"); // 1 privacy
			        serializer.text(String.valueOf(cate.privacy));
					serializer.endTag("", "privacy");
					
					serializer.startTag("", "createTime"); //1 createTime
				    serializer.text(Utils.formatter(cate.create_time) + " CST");            
					serializer.endTag("", "createTime"); 
					
					serializer.startTag("", "updateTime"); //1 updateTime
				    serializer.text(Utils.formatter(cate.update_time) + " CST");            
					serializer.endTag("", "updateTime"); 
					
					serializer.startTag("", "userId"); //1 userId
				    serializer.text(String.valueOf(cate.user_id));            
					serializer.endTag("", "userId"); 
					
					serializer.startTag("", "parentId"); //1 parentId
				    serializer.text(String.valueOf(cate.parent_id));            
					serializer.endTag("", "parentId"); 
					
					serializer.startTag("", "deleted"); // 1 deleted
			        serializer.text(String.valueOf(cate.deleted));
					serializer.endTag("", "deleted");
					
					serializer.endTag("", "category"); 
					serializer.flush();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes one attachment element; clientPath is always sent as an empty string, so the receiver
	 * never gets the sender's local path.
	 */
	private static void createXMLString(XmlSerializer serializer, Attachment atta){
		try {
					
					serializer.startTag("", "attachment"); // 2 attachment
						serializer.startTag("", "attachmentId"); // 1 attachmentId
				        serializer.text(String.valueOf(atta.attachment_id));
					serializer.endTag("", "attachmentId");
					
						serializer.startTag("", "noteId"); // 1 noteId
				        serializer.text(String.valueOf(atta.note_id));
					serializer.endTag("", "noteId");
					
					serializer.startTag("", "createTime"); //1 create_time
				    serializer.text(Utils.formatter(atta.create_time) + " CST");            
					serializer.endTag("", "createTime"); 
					
						serializer.startTag("", "serverPath"); // 1 serverPath
				        serializer.text(Utils.safeString(atta.server_path));
					serializer.endTag("", "serverPath");
					
						serializer.startTag("", "clientPath"); // 1 clientPath
				        serializer.text("");
					serializer.endTag("", "clientPath");
					
						serializer.startTag("", "name"); // 1 name
				        serializer.text(Utils.safeString(atta.name));
					serializer.endTag("", "name");
					
					
					serializer.startTag("", "deleted"); // 1 deleted
			        serializer.text(String.valueOf(atta.deleted));
					serializer.endTag("", "deleted");
					
					serializer.startTag("", "size"); // 1 size
			        serializer.text(String.valueOf(atta.size));
					serializer.endTag("", "size");
					
					serializer.endTag("", "attachment"); 
					serializer.flush();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * SAX handler driving the parse: startElement picks the record kind and resets the buffer,
	 * characters accumulates text, and endElement routes the buffered text to the setter for the
	 * current kind, then stores a finished record when its own closing tag arrives.
	 */
	private class SyncDTOHand extends DefaultHandler {
		public void startDocumnet() throws SAXException {
			System.gc();
		}
		
		@Override
		public void startElement(String uri, String localName,
		         String qName, Attributes attributes) throws SAXException{
			// Only container elements change data_type or create a fresh record; leaf elements
			// fall through so the current kind stays in force. The note element switches routing
			// to addNoteContent without creating an object, as its fields go into the note held by
			// noteWithRource.
			if(localName.equals("category")){
				category = new Category();
				data_type = 3;
			}else if(localName.equals("noteWithResource")){
				noteWithRource = new NoteWithResource();
				data_type = 5;
			}else if(localName.equals("tag")){
				tag = new Tag();
				data_type = 2;
			}else if(localName.equals("attachment")){
				attachment = new Attachment();
				data_type = 4;
			}else if(localName.equals("note")){
				data_type = 1;
			}else if(localName.equals("resource")){
				resource= new Resource();
				data_type = 6;
			}else if(localName.equals("lastTime")){
				data_type = 8;
			}else if(localName.equals("hasMore")){
				data_type = 7;
			}
			
			// Every element, container or leaf, becomes the current name and starts with an empty
			// buffer.
			tagName = localName;
			startContent = true;
			buffer.delete(0, buffer.length());
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException{
			
			// Dispatch uses the last started name and the buffered text. Example: for a category
			// ending in a deleted element holding 0, the closing deleted tag sets deleted to 0,
			// and the closing category tag, with tagName still deleted and the buffer still
			// holding 0, sets it to 0 again before the category is stored. Code 5 has no case, so
			// text directly inside noteWithResource is dropped.
			switch(data_type){
			case 1:
				addNoteContent(tagName, buffer.toString());
				break;
			case 2:
				addTagContent(tagName, buffer.toString());
				break;
			case 4:
				addAttachContent(tagName, buffer.toString());
				break;
			case 3:
				addCateContent(tagName, buffer.toString());
				break;
			case 7:
				hasMore = Boolean.parseBoolean(buffer.toString());
				break;
			case 8:
				lastTime_string = buffer.toString();
				lastTime = Utils.parseDate(lastTime_string);
				break;
			case 6:
				addResource(tagName, buffer.toString());
				break;
			}
			
			// Record closings are checked after the dispatch above, so a record's final field is
			// set before it is stored. A resource goes to the note being assembled, not to a
			// top-level list.
			if(localName.equals("resource"))
				noteWithRource.resourceList.add(resource);
			
			if(localName.equals("attachment"))
				attachmentList.add(attachment);
			
			if(localName.equals("tag"))
				tagList.add(tag);
			
			if(localName.equals("category"))
				cateList.add(category);
			
			// Control passes to onNoteWithResource while parsing is still running, so database
			// writes happen one note at a time.
			if(localName.equals("noteWithResource")){
				onNoteWithResource(noteWithRource);
			}
			// Clearing this stops characters from gathering text that follows a closing tag, such
			// as indentation before the next tag.
			startContent = false;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException{
			if (startContent) {
				buffer.append(ch, start, length);
			}
		}
		
		/**
		 * Fills the current resource. The three string fields concatenate with += onto what the
		 * field already holds, so a second arrival of name appends its text after the first. A
		 * closing resource tag re-dispatches its last child, which the writer makes createTime, so
		 * the date is simply parsed again.
		 */
		private void addResource(String tagName, String value){
			if(tagName.equals("noteId")){
				resource.note_id = Long.parseLong(value);
			}else if(tagName.equals("createTime")){
				resource.create_time = Utils.parseDate(value);
			}else if(tagName.equals("size")){
				resource.size = Float.parseFloat(value);
			}else if(tagName.equals("serverPath")){
				resource.server_path += value;
			}else if(tagName.equals("clientPath")){
				resource.client_path += value;
			}else if(tagName.equals("name")){
				resource.name += value;
			}
		}
		
		/**
		 * Routes one note field by element name into the note held by noteWithRource; numeric
		 * fields throw NumberFormatException on empty or non-numeric text. Example: a note written
		 * by createXMLString lists noteId, categoryId, privacy and then deleted, so with deleted
		 * at 2 only those four fields are set and title, content and the rest keep their defaults.
		 */
		private void addNoteContent(String tagName, String value){
			// once a note is marked deleted (2), its remaining fields are ignored
			if(noteWithRource.note.deleted != 2){
				if(tagName.equals("noteId")){
					noteWithRource.note.note_id = Long.parseLong(value);
				}else if(tagName.equals("title")){
					noteWithRource.note.title = value;
				}else if(tagName.equals("description")){
					noteWithRource.note.description = value;
				}else if(tagName.equals("content")){
					// Stored still Base64 encoded; onNoteWithResource decodes it, and only for
					// notes not marked deleted.
					noteWithRource.note.content = value;
				}else if(tagName.equals("type")){
					noteWithRource.note.type = Integer.parseInt(value);
				}else if(tagName.equals("source")){
					noteWithRource.note.source = value;
				}else if(tagName.equals("sourceProgram")){
					noteWithRource.note.source_program = value;
				}else if(tagName.equals("size")){
					noteWithRource.note.size = Integer.parseInt(value);
				}else if(tagName.equals("serverPath")){
					noteWithRource.note.server_path = value;
				}else if(tagName.equals("url")){
					noteWithRource.note.url = value;
				}else if(tagName.equals("thumbnail")){
					noteWithRource.note.thumbnail = value;
				}else if(tagName.equals("hasVoice")){
					noteWithRource.note.has_voice = Boolean.parseBoolean(value);
				}else if(tagName.equals("hasPicture")){
					noteWithRource.note.has_picture = Boolean.parseBoolean(value);
				}else if(tagName.equals("hasEncrypt")){
					noteWithRource.note.has_encrypt = Boolean.parseBoolean(value);
				}else if(tagName.equals("hasAttachment")){
					noteWithRource.note.has_attachment = Boolean.parseBoolean(value);
				}else if(tagName.equals("privacy")){
					noteWithRource.note.privacy = Integer.parseInt(value);
				}else if(tagName.equals("deleted")){
					// Once this sets 2, the guard above skips every later field of this note,
					// including the re-dispatch from its closing note tag.
					noteWithRource.note.deleted = Integer.parseInt(value);
				}else if(tagName.equals("viewCount")){
					noteWithRource.note.view_count = Integer.parseInt(value);
				}else if(tagName.equals("likeCount")){
					noteWithRource.note.like_count = Integer.parseInt(value);
				}else if(tagName.equals("commentCount")){
					noteWithRource.note.comment_count = Integer.parseInt(value);
				}else if(tagName.equals("collectCount")){
					noteWithRource.note.collect_count = Integer.parseInt(value);
				}else if(tagName.equals("shareCount")){
					noteWithRource.note.share_count = Integer.parseInt(value);
				}else if(tagName.equals("tagCount")){
					noteWithRource.note.tag_count = Integer.parseInt(value);
				}else if(tagName.equals("attachmentCount")){
					noteWithRource.note.attachment_count = Integer.parseInt(value);
				}else if(tagName.equals("createGpsX")){
					noteWithRource.note.gps_x = value;
				}else if(tagName.equals("createGpsY")){
					noteWithRource.note.gps_y = value;
				}else if(tagName.equals("createTime")){
					noteWithRource.note.create_time = Utils.parseDate(value);
				}else if(tagName.equals("updateTime")){
					noteWithRource.note.update_time = Utils.parseDate(value);
				}else if(tagName.equals("createType")){
					noteWithRource.note.create_type = Integer.parseInt(value);
				}else if(tagName.equals("sourceUrl")){
					noteWithRource.note.source_url = value;
				}else if(tagName.equals("userId")){
					noteWithRource.note.user_id = Integer.parseInt(value);
				}else if(tagName.equals("categoryId")){
					noteWithRource.note.category_id = Long.parseLong(value);
				}
			}
		}
		
		/**
		 * Fills the current tag; a name with no branch is ignored, and the closing tag re-applies
		 * the last field, which the writer makes deleted.
		 */
		private void addTagContent(String tagName, String value){
			if(tagName.equals("tagId")){
				tag.tag_id = Long.parseLong(value);
			}else if(tagName.equals("name")){
				tag.name = value;
			}else if(tagName.equals("description")){
				tag.description = value;
			}else if(tagName.equals("noteId")){
				tag.note_id = Long.parseLong(value);
			}else if(tagName.equals("userId")){
				tag.user_id = Integer.parseInt(value);
			}else if(tagName.equals("privacy")){
				tag.privacy = Integer.parseInt(value);
			}else if(tagName.equals("createTime")){
				tag.create_time = Utils.parseDate(value);
			}else if(tagName.equals("updateTime")){
				tag.update_time = Utils.parseDate(value);
			}else if(tagName.equals("deleted")){
				tag.deleted = Integer.parseInt(value);
			}
		}
		
		/**
		 * Fills the current category; catId and parentId are parsed as long while userId and
		 * privacy are int, so a value past the int range in those two throws.
		 */
		private void addCateContent(String tagName, String value){
			if(tagName.equals("catId")){
				category.cat_id = Long.parseLong(value);
			}else if(tagName.equals("name")){
				category.name = value;
			}else if(tagName.equals("description")){
				category.description = value;
			}else if(tagName.equals("privacy")){
				category.privacy = Integer.parseInt(value);
			}else if(tagName.equals("createTime")){
				category.create_time = Utils.parseDate(value);
			}else if(tagName.equals("updateTime")){
				category.update_time = Utils.parseDate(value);
			}else if(tagName.equals("userId")){
				category.user_id = Integer.parseInt(value);
			}else if(tagName.equals("parentId")){
				category.parent_id = Long.parseLong(value);
			}else if(tagName.equals("deleted")){
				category.deleted = Integer.parseInt(value);
			}
		}
		
		/**
		 * Fills the current attachment; clientPath and updateTime are accepted although
		 * createXMLString sends clientPath empty and writes no updateTime.
		 */
		private void addAttachContent(String tagName, String value){
			if(tagName.equals("attachmentId")){
				attachment.attachment_id = Long.parseLong(value);
			}else if(tagName.equals("noteId")){
				attachment.note_id = Long.parseLong(value);
			}else if(tagName.equals("createTime")){
				attachment.create_time = Utils.parseDate(value);
			}else if(tagName.equals("serverPath")){
				attachment.server_path = value;
			}else if(tagName.equals("clientPath")){
				attachment.client_path = value;
			}else if(tagName.equals("updateTime")){
				attachment.update_time = Utils.parseDate(value);
			}else if(tagName.equals("name")){
				attachment.name = value;
			}else if(tagName.equals("size")){
				attachment.size = Float.parseFloat(value);
			}else if(tagName.equals("deleted")){
				attachment.deleted = Integer.parseInt(value);
			}
		}
	
	}
	
	/**
	 * Runs once per closed noteWithResource. It appends to noteList a copy carrying only the note
	 * id, the deleted flag and the resource list, then passes the full note to the database:
	 * delete when deleted is 2, otherwise decode the content and call replace. In both cases
	 * deleteSync is then called with "1" and the note id.
	 */
	private void onNoteWithResource(NoteWithResource noteH){
		/*************删除部分数据，以减低内存占用********************/
		NoteWithResource noteR = new NoteWithResource();
		noteR.note.note_id = noteH.note.note_id;
		noteR.note.deleted = noteH.note.deleted;
		
		// The list object is shared, not copied, so the noteList entry and the parsed note refer
		// to the same resources.
		noteR.resourceList = noteH.resourceList;
		noteList.add(noteR);	
		/*************删除部分数据，以减低内存占用********************/
		
		Note note = noteH.note;
		// A deleted note skips decoding because its content field was never set from the document.
		if(note.deleted == 2)
			iDb.delete(note);
		else{
			try {
				// Reverses the writer's Base64 step and reads the bytes as UTF-8; the decoded text
				// replaces the encoded value in the same Note before it is stored.
				note.content = new String(Base64.decode(note.content, Base64.DEFAULT), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			iDb.replace(note);
		}
		
		iDb.deleteSync("1", String.valueOf(note.note_id));
		// Requests a collection after each note; the runtime may ignore the request.
		System.gc();
	}
	
}
