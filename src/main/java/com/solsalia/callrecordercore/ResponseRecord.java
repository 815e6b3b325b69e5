/*
 * Parses a colon-separated response into a header of at least six pipe-delimited fields plus a
 * body, and can render those header fields back as pipe-joined text.
 */
package com.solsalia.callrecordercore;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.regex.Pattern;

class ResponseRecord {

	// Response format: "status|error|message|callerId|name|timestamp:body"
	
	public int statusCode;
	public int errorCode;
	public String message;
	public String callerId;
	public String name;
	public long timestamp;
	public String body;
	
	public static ResponseRecord parse(String response) {
		// The splitter yields every colon-separated piece, so only the text before the second
		// colon becomes the body; e.g. "1|0|ok|5|Al|9:a:b" gives body "a".
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
		splitter.setString(response);
		
		String headerString, bodyString;
		
		Iterator<String> it = splitter.iterator();
		if (!it.hasNext())
			throw new IllegalArgumentException("Blank response.");
		
		headerString = it.next();
		bodyString = it.hasNext() ? it.next() : "";
		
		// TextUtils.split takes a regex, so "|" must be quoted; fields past the sixth are ignored
		// and a non-numeric number field throws NumberFormatException.
		String[] headerComponents = TextUtils.split(headerString, Pattern.quote("|"));
		if (headerComponents.length < 6)
			throw new IllegalArgumentException("Wrong number of fields.");
		
		ResponseRecord ret = new ResponseRecord();
		ret.body = bodyString;
		ret.statusCode = Integer.parseInt(headerComponents[0]);
		ret.errorCode = Integer.parseInt(headerComponents[1]);
		ret.message = headerComponents[2];
		ret.callerId = headerComponents[3];
		ret.name = headerComponents[4];
		ret.timestamp = Long.parseLong(headerComponents[5]);
		return ret;
	}
	
	@Override
	public String toString() {
		// The body is left out, so the output has the header fields only.
		return TextUtils.join("|", new Object[] { statusCode, errorCode, message, callerId, name, timestamp });
	}
	
}
