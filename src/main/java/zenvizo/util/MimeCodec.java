package zenvizo.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

public class MimeCodec {

    /**
     * decodes the RFC 2047 encoded words of a header value
     * @return the text as given when it can't be decoded, null for null
     */
    public static String decode(String text) {
	if (text == null) return null;
	try {
	    return MimeUtility.decodeText(text);
	} catch(UnsupportedEncodingException e) {
	    return text;
	}
    }
}
