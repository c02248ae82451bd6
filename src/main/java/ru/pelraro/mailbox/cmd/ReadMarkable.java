/*
 * Interface for items that carry an unread flag and can name the field that stores it.
 */
package ru.pelraro.mailbox.cmd;

public interface ReadMarkable
{
	String getReadMarkableFieldName();
	void setUnread(boolean unread);
	boolean isUnread();
}
