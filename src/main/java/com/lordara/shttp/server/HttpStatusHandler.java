/*
 * Maps each registered 4xx and 5xx status code to a short type text and a longer description, in
 * two static tables filled once when the class loads, and builds an HTML error page from them.
 * getErrorPage looks the code up in the type table and reads a description only for codes found
 * there. Unregistered codes get a fallback type and no description. The page then shows the status
 * number, type, message, optional description and an optional trace block, with each line ending
 * in CRLF.
 */
package com.lordara.shttp.server;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This class contains the names and descriptions of HTTP status codes.
 * The error page is provided as a functionality of this class.
 */
public class HttpStatusHandler implements Serializable {
    /**
     * Keys are Integer codes. Lookups build a new Integer, which matches by value, so a code added
     * here at runtime by other code is also seen by getErrorPage.
     */
    public static HashMap status = new HashMap();
    /**
     * Holds the same 24 codes as status. getErrorPage reads it only when status already has the
     * code, so an entry here for a code missing from status is never shown.
     */
    public static HashMap descripts = new HashMap();

    static {
        // Registration of status code
        status.put(new Integer(400), "Bad Request");
        status.put(new Integer(401), "Unauthorized");
        status.put(new Integer(402), "Payment Required");
        status.put(new Integer(403), "Page Forbidden");
        status.put(new Integer(404), "Page Not Found");
        status.put(new Integer(405), "Method Not Allowed");
        status.put(new Integer(406), "Not Acceptable");
        status.put(new Integer(407), "Proxy Authentication Required");
        status.put(new Integer(408), "Request Timeout");
        status.put(new Integer(409), "Conflict");
        status.put(new Integer(410), "Gone");
        status.put(new Integer(411), "Length Required");
        status.put(new Integer(412), "Precondition Failed");
        status.put(new Integer(413), "Request Entity Too Large");
        status.put(new Integer(414), "Request-URI Too Long");
        status.put(new Integer(415), "Unsupported Media Type");
        status.put(new Integer(416), "Requested Range Not Satisfiable");
        status.put(new Integer(417), "Expectation Failed");
        status.put(new Integer(500), "Internal Server Error");
        status.put(new Integer(501), "Not Implemented");
        status.put(new Integer(502), "Bad Gateway");
        status.put(new Integer(503), "Service Unavailable");
        status.put(new Integer(504), "Gateway Timeout");
        status.put(new Integer(505), "HTTP Version Not Supported");

        // Registration of description of status code
        descripts.put(new Integer(400), "The request could not be processed by the server due to invalid syntax.");
        descripts.put(new Integer(401), "The requested resource requires user authentication.");
        descripts.put(new Integer(402), "Not currently implemented in the HTTP protocol.");
        descripts.put(new Integer(403), "The server understood the request, but is refusing to fulfill it.");
        descripts.put(new Integer(404), "The server has not found anything matching the requested URI.");
        descripts.put(new Integer(405), "The method used is not allowed.");
        descripts.put(new Integer(406), "No responses acceptable to the client were found.");
        descripts.put(new Integer(407), "Proxy authentication required.");
        descripts.put(new Integer(408), "The server timed out waiting for the request.");
        descripts.put(new Integer(409), "The request could not be completed due to a conflict with the current state of the " +
                "resource. The user should resubmit with more information.");
        descripts.put(new Integer(410), "The requested resource is no longer available at the server, and no forwarding " +
                "address is known.");
        descripts.put(new Integer(411), "The server refuses to accept the request without a defined content length.");
        descripts.put(new Integer(412), "The precondition given in one or more of the request header fields evaluted to " +
                "false when it was tested on the server.");
        descripts.put(new Integer(413), "The server is refusing to process a request because the request entity is larger " +
                "than the server is willing or able to process.");
        descripts.put(new Integer(414), "The server is refusing to service the request because the request URI is longer " +
                "than the server is willing to interpret.");
        descripts.put(new Integer(415), "The server is refusing to service the request because the entity of the request " +
                "is in a format not supported by the requested resource for the requested method.");
        // For 416 and 417 the description repeats the type text, so their pages show the same
        // words on both the Type and Description lines.
        descripts.put(new Integer(416), "Requested Range Not Satisfiable");
        descripts.put(new Integer(417), "Expectation Failed");
        descripts.put(new Integer(500), "The server encountered an unexpected condition that prevented it from fulfilling " +
                "the request.");
        descripts.put(new Integer(501), "The server does not support the functionality required to fulfill the request.");
        descripts.put(new Integer(502), "The server, while acting as a gateway or proxy, received an invalid response from " +
                "the upstream server it accessed in attempting to fulfill the request.");
        descripts.put(new Integer(503), "The service is temporarily overloaded.");
        descripts.put(new Integer(504), "The request was timed out waiting for a gateway.");
        descripts.put(new Integer(505), "The server does not support, or refuses to support, the HTTP protocol version that " +
                "was used in the request message.");
    }

    /**
     * Global function to read error page
     */
    public static String getErrorPage(int statusNum, String message) {
        // Passes null content, so the page has no trace block.
        return getErrorPage(statusNum, message, null);
    }

    /**
     * Global function to read error page
     */
    public static String getErrorPage(int statusNum, String message, String content) {
        // Returns null for any code that is not registered, such as 200, 418 or 507.
        String type = (String) status.get(new Integer(statusNum));
        String description = null;
        if (type == null) {
            // Integer division picks the class of an unregistered code. For 507, 507/100 = 5 gives
            // "Server Error". For 418, 418/100 = 4 gives "Unknown Status Code", as do 200 and -500
            // (-500/100 = -5).
            if ((statusNum / 100) == 5)
                type = "Server Error";
            else
                type = "Unknown Status Code";
        } else {
            // Only registered codes get a description; the fallback types leave it null, so their
            // Description line is left out.
            description = (String) descripts.get(new Integer(statusNum));
        }
        if (message == null) {
            // StringBuffer.append of a null String writes the text "null", so a null message
            // becomes empty to keep that word off the page.
            message = "";
        }

        StringBuffer buf = new StringBuffer();

        // Organize error message
        buf.append("<html>\r\n");
        buf.append("<body>\r\n");
        // The number is written as given, even for unregistered codes.
        buf.append("<h2>HTTP Status ").append(statusNum).append("</h2>\r\n<hr>\r\n");
        buf.append("<h4>Type : ").append(type).append("</h4>\r\n");
        // The message is inserted verbatim between the tags.
        buf.append("<h4>Message : ").append(message).append("</h4>\r\n");
        // An empty description is treated like a missing one.
        if (description != null && !description.equals(""))
            buf.append("<h4>Description : ").append(description).append("</h4>\r\n");
        buf.append("<hr>\r\n");
        // The trace block appears only for non-null, non-empty content, which is how the
        // two-argument overload avoids it.
        if (content != null && !content.equals("")) {
            buf.append("<b style='font-size:12;color:blue'>[Exception Trace]</b><br>\r\n");
            buf.append("<table width='99%' bgcolor='#ffffdd' border=1 cellpadding=7 cellspacing=0 border=0 style='border-collapse:collapse'>\r\n");
            buf.append("<tr><td>");
            // An xmp element renders its body as literal text, so the characters of a stack trace
            // show as typed and are not parsed as tags.
            buf.append("<xmp style='font-size:9pt;color:red'>").append(content).append("</xmp>");
            buf.append("</td></tr>");
            buf.append("</table>");
        }
        buf.append("</body>\r\n");
        buf.append("</html>\r\n");

        return buf.toString();
    }
}
