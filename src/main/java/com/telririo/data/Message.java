package com.telririo.data;

/**
 * @description <消息> Row of the message table (telriRioDatabase).
 */
public class Message {
	public long message_id = 0;

	@Override
	public String toString() {
		return "Message [message_id=" + message_id + "]";
	}
}
