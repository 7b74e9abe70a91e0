package com.lordara.shttp.mos;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Vector;

/**
 * parse query part of url string. 
 */
public class UrlQueryParser {
  
	/**
	 * contain name-value pair of param
	 */
  class NameValuePair {
    String name = null, value = null;
    NameValuePair(String name, String value) {
      this.name = name;
      this.value = value;
    }
    String getName() { return name; }
    String getValue() { return value; }
  }

  // contain NameValuePairs;
  private final Vector values = new Vector();

  /**
	 * constructor.
   * this parse queryPart with charset
   *
   * @param  queryPart the query part (may be null)
   * @param  charset the charset
   */
	public UrlQueryParser(String queryPart, String charset) {
		// A null query leaves the parser empty, so every lookup returns its default.
		if (queryPart == null)
		  return;
		if (charset == null)
		  charset = "utf-8";

		try {

		  // split query part by '&' 
		  String[] tokens = queryPart.split("&");

		  if (tokens == null)
		    tokens = new String[0];

		  for (int i=0; i<tokens.length; i++) {
		    String token = tokens[i];
		    // Only the first '=' splits the token, so "a=b=c" gives name "a" and value "b=c".
		    int idx = token.indexOf('=');

				// if there is no '=' , then put a name
		    if (idx < 0) {
		      // A bare name is stored with a null value, which getValue treats as absent,
		      // returning the default.
		      values.add(new NameValuePair(URLDecoder.decode(token, charset), null));
		    }
		    else {
		      values.add(new NameValuePair(URLDecoder.decode(token.substring(0, idx), charset),
							URLDecoder.decode(token.substring(idx+1), charset)));
		    }
		  }
		}
		catch (UnsupportedEncodingException ex) {
		  // Reached only for an unknown charset name, which becomes an error rather than a checked
		  // exception.
		  throw new AssertionError();
		}
	}

  /**
	 * get value
   * 
   * @param key the key
   * @return the value
   */
	public String getValue(String key) {
		return getValue(key, null);
	}

  /**
	 * get value
   * 
   * @param key the key
   * @return the value
   */
	public String getValue(String key, String defaultValue) {
		for (int i = 0; i < values.size(); i++) {
			NameValuePair nvp = (NameValuePair) values.get(i);
	    // Stops at the first pair with this name, even when its value is null and a later pair has
	    // one.
	    if (nvp.getName().equals(key)) {
				String value = nvp.getValue();
				if (value == null)
				  return defaultValue;
				return value;
	    }
	  }
	  return defaultValue;
	}

	/**
	 * get values
   * 
   * @param key the key
   * @return the values
   */
	public String[] getValues(String key) {
		return getValues(key, null);
	}

	/**
	 * get values
   * 
   * @param key the key
   * @return the values
   */
	public String[] getValues(String key, String[] defaultValues) {

		Vector rVals = new Vector();

		for (int i = 0; i < values.size(); i++) {
			NameValuePair nvp = (NameValuePair) values.get(i);
	    if (nvp.getName().equals(key)) {
				String value = nvp.getValue();
				if (value != null)
				  rVals.add(value);
	    }
	  }

		// When no pair has a value, defaultValues is returned rather than an empty array.
		if (rVals.size() > 0)
		  return (String[])rVals.toArray(new String[rVals.size()]);

		return defaultValues;
	}
}
