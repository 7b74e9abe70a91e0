/*
 * Deserializes objects while looking up each class in the class loaders held in EnvSetup.etcPP
 * before this class's own loader. A class that no loader can find resolves to java.lang.Object
 * instead of failing, and that Class is cached in a static field after the first miss.
 */
package com.lordara.shttp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class SecureObjectInputStream extends ObjectInputStream  implements Serializable {

	public SecureObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

    public Class resolveClass(ObjectStreamClass desc)
	{
        
		String name = desc.getName();
		// Loaders are tried in array order and the first one that finds the name wins; passing
		// false defers class initialization.
		for (int i =0; i < EnvSetup.etcPP.length; i++){
			try{
				return Class.forName(name, false, EnvSetup.etcPP[i]);
			}catch(ClassNotFoundException ex){
				continue;
			}
		}
        
		try {
		    return Class.forName(name, false, getClass().getClassLoader());
		} catch (ClassNotFoundException ex) {
		    // 클래스를 찾지 못하면 java.lang.Object 로 대체
		    Class c = objectClass;
		    if (c == null) {
			try {
			    c = Class.forName("java.lang.Object");
			} catch (ClassNotFoundException e) {
			    throw new NoClassDefFoundError(e.getMessage());
			}
			objectClass = c;
		    }
		    return c;
		}

	}

 private static Class objectClass;

}
