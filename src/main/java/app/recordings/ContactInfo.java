/*
 * Declares getters for a recording's phone number, name, id, file path and comment.
 */
package app.recordings;

public abstract  interface ContactInfo {
	abstract String getPhoneNumber();
	abstract String getName();
	abstract long getId();
	abstract String getFilePath();
	abstract String getComment();
}
