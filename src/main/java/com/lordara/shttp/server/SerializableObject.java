/*
 * Captures an object as Java serialization bytes when constructed and rebuilds a new copy from
 * them on each getObject call, so later changes to the original are not reflected.
 */
package com.lordara.shttp.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableObject implements Serializable {

  protected byte[]			objBuf			= null;
	
	public SerializableObject(Object obj) {
		objBuf		= serialize(obj);	
	}
	
	public Object getObject() {
		return deserialize(objBuf);
	}

	public static byte[] serialize(Object o) {
		ByteArrayOutputStream	bo				= null;
		ObjectOutputStream		oo				= null;
		byte[]							serBuff		= null;

		try {
			bo	= new ByteArrayOutputStream();
			oo	= new ObjectOutputStream(bo);

			oo.writeObject(o);
			oo.flush();
			// Closing the object stream before toByteArray pushes its buffered block data into bo;
			// read earlier, the bytes would be incomplete.
			oo.close();
			bo.close();

			serBuff	= bo.toByteArray();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
		return serBuff;
	}
	
	public static Object deserialize(byte[] s)  {
		ByteArrayInputStream	bi				= null;
		SecureObjectInputStream	oi		= null;
		Object							obj				= null;
	
		// A failed serialize leaves objBuf null, so getObject then returns null here.
		if(s == null || s.length == 0) {
			return null;
		}
				
		try {
			bi = new ByteArrayInputStream(s);
			oi = new SecureObjectInputStream(bi);

			obj = oi.readObject();
	
			oi.close();
			bi.close();
		} catch(Exception ioe) {
				ioe.printStackTrace();
				return null;
		}

		return obj;
	}
}
