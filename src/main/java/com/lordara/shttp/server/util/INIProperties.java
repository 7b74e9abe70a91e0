/*
 * Reads and writes INI-style key=value text while keeping the file's original layout, including
 * comments and blank lines, so a rewrite reproduces it. Three fields work together: values holds
 * the data, names records key order, and comments records every output line in order, with a key
 * standing in for its own key=value line. load and setProperty add to all three. save and list
 * rebuild the text by replacing each key placeholder with its current value. The overridden lookup
 * methods read values instead of the inherited Properties table.
 */
package com.lordara.shttp.server.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class INIProperties extends Properties 
{
	/**
	 * Keys in the order first seen; load appends a key again if it appears twice.
	 */
	private Vector names = new Vector();
	/**
	 * Output layout: comment lines, other raw lines, and bare key placeholders.
	 */
	private Vector comments = new Vector();
	/**
	 * Current values, sorted by key because it is a TreeMap.
	 */
	private TreeMap values = new TreeMap();
	
	public INIProperties() 
	{
	}
	public INIProperties(Properties pro) 
	{
		if(pro != null) 
		{
			String[] keys = (String[])pro.keySet().toArray(new String[0]);
			for(int i=0; i<keys.length; i++)
			{
				String value = pro.getProperty(keys[i]);
				if(value != null) 
				{
					names.addElement(keys[i]);
					// The key doubles as its layout placeholder. Order follows the source key set.
					comments.addElement(keys[i]);
					values.put(keys[i], value);
				}
			}
		}
	}
	public void clear() 
	{
		names.clear();
		comments.clear();
		values.clear();
	}
	public String getProperty(String key) {
		return (String)values.get(key);
	}
	public String getProperty(String key, String defaultValue) {
		String strTmp = null;
		strTmp = (String)values.get(key);
		if(strTmp == null) 
		{
			return defaultValue;
		}
		else 
		{
			return strTmp;
		}
	}
	public synchronized boolean containsKey(Object key) 
	{
		return values.containsKey(key);
	}
	public synchronized boolean containsValue(Object value) 
	{
		return values.containsValue(value);
	}
	public void load(InputStream inStream) 
	{
		try 
		{
			BufferedReader bi = new BufferedReader(new InputStreamReader(inStream));
			String strTmp = null;
			int pos;
			while((strTmp = bi.readLine()) != null) 
			{
				strTmp = strTmp.trim();
				// The empty check guards charAt(0) on blank lines.
				if(!strTmp.equals("") && strTmp.charAt(0) == '#')
				{    
					comments.addElement(strTmp);
				}
				else if((pos = strTmp.indexOf("=")) >0) 
				{
					// "port = 8080" is stored as key "port" with value "8080". A repeated key
					// keeps the last value, but both placeholders stay in the layout.
					String name = strTmp.substring(0, pos).trim();
					String value = strTmp.substring(pos + 1).trim();
                    names.addElement(name);
					comments.addElement(name);
                    values.put(name, value);
                }
				else 
				{
					// Blank lines, lines starting with '=', and lines without '=' are kept as raw
					// layout text.
					comments.addElement(strTmp);
				}
			}
			// Closing the reader also closes inStream. Loading adds to existing content rather
			// than replacing it.
			bi.close();
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		
	}
	/**
	 * Keys in layout order; duplicates from load appear more than once.
	 */
	public Enumeration propertyNames() {
        return names.elements();
	}
	public void save(OutputStream outStream) 
	{
		try 
		{
			PrintWriter o = new PrintWriter(new OutputStreamWriter(outStream));
			String strTmp = null;
			for(int i=0; i<comments.size(); i++) 
			{
				strTmp = (String)comments.elementAt(i);
				// Only placeholders whose key is still in names are expanded. Keys added via put
				// have no placeholder and are not written.
				if(!strTmp.equals("") && strTmp.charAt(0) != '#' && names.indexOf(comments.elementAt(i)) >= 0) 
				{
					strTmp += "=" + (String)values.get(strTmp);
				}
				o.println(strTmp);
			}
			o.flush();
			// The caller's stream is closed after writing.
			o.close();
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	public void store(OutputStream outStream)
	{
		save(outStream);
	}
	public void list(PrintWriter out)
	{
		try 
		{
			String strTmp = null;
			for(int i=0; i<comments.size(); i++) 
			{
				strTmp = (String)comments.elementAt(i);
				// Unlike save, blank and comment lines are skipped, and the writer is flushed but
				// not closed.
				if(!strTmp.equals("") && strTmp.charAt(0) != '#') 
				{
					if(names.indexOf(comments.elementAt(i)) >= 0) 
					{
						strTmp +="=" + (String)values.get(strTmp);
					}
					out.println(strTmp);
				}
			}
			out.flush();
		}
		catch(Exception e) 
		{			
			e.printStackTrace();
		}
	}
	public int size() 
	{
		return values.size();
	}
	public Object setProperty(String key, String value)
	{
		return setProperty(key, value, null);
	}
	public Object setProperty(String key, String value, String comment)
	{
		try 
		{
			int i=0;
			for(i=0; i<names.size(); i++) 
			{
				if(key.equals((String)names.elementAt(i))) 
				{
					break;
				}
			}
			// A new key goes at the end, preceded by a blank line and "#comment" when a comment is
			// given.
			if(i == names.size() ) 
			{
				names.addElement(key);
				if(comment != null) {
					comments.addElement("");
					comments.addElement("#" + comment);
				}
				comments.addElement(key);
			}
			else if(comment !=null) {
				// For an existing key the comment is placed just above its placeholder, replacing
				// a comment line that is already there.
				i =  comments.indexOf(names.elementAt(i)); 
				if(i == 0) 
				{
					comments.insertElementAt("#" + comment, 0);
				}
				else 
				{
					String strTmp = (String)comments.elementAt(i-1);
					if((!strTmp.equals("")) && strTmp.charAt(0) == '#') 
					{
						comments.setElementAt("#" + comment, i-1);
					}
					else 
					{
						// Layout ["a","b"] with a comment for "b" becomes ["a","#note","b"], then
						// ["a","","#note","b"] because "a" is not blank.
						comments.insertElementAt("#" + comment, i);
						strTmp = (String)comments.elementAt(i-1);
						if(!strTmp.equals("")) 
						{
							comments.insertElementAt("", i);
						}
					}
				}
			}
			values.put(key, value);
			// Returns the newly stored value, not the previous one as Properties.setProperty does.
			return values.get(key);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	public Object get(Object key) 
	{
		return values.get(key);
	}
	/**
	 * Changes values only, so the key gets no names or layout entry.
	 */
	public Object put(Object key, Object value) 
	{
		return values.put(key,value);
	}
	public Object remove(Object key) 
	{
		// Walks backwards so removals do not shift unvisited indices. The layout placeholder stays
		// and is then printed as a bare key.
		for(int i=names.size()-1; i>=0; i--) 
		{
			if(key.equals(names.elementAt(i))) 
			{
				names.removeElementAt(i);
			}
		}
		return values.remove(key);
	}
	/**
	 * Iterates in sorted key order, not file order.
	 */
	public Set keySet() 
	{
		return values.keySet();
	}	
}
