/*
 * Attempts to define every .class entry of one jar in this loader. load reads each entry into
 * memory and defines it, parking the ones that fail to link so they can be retried in repeated
 * passes, since a class may need another one defined later. Unless classOverload is set, classes
 * already found as resources from this class are skipped.
 */
package com.lordara.shttp.server;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 *
 * SHTTP 서버에서 Third Party Jar 의 클래스를 로드하기 위한 클래스 로더
 */
public class ThirdPartyClassLoader extends ClassLoader implements Serializable {
	private	String		jarDir;
	private JarFile 	jarFile	= null;
	
	/**
	 * Both are keyed by class name: failMap holds the bytes of a class awaiting retry, and
	 * failReasonMap holds the error it raised.
	 */
	protected HashMap failMap		= new HashMap();
	protected HashMap failReasonMap	= new HashMap();
	
	private Class		classFinder;
	private boolean		classOverload = false;
	
	public ThirdPartyClassLoader(String jarDir, boolean classOverload) throws ClassNotFoundException {
		super(ThirdPartyClassLoader.class.getClassLoader());
		this.jarDir	= jarDir;
		this.classFinder	= this.getClass();
		this.classOverload	= classOverload;
	}
	
	public boolean load() {
		failMap.clear();
		if(jarDir == null) return false;

		try {
			jarFile = new JarFile(jarDir);
			if(jarFile == null) {
				return false;
			}
			Enumeration	enu						= jarFile.entries();
			JarEntry		jarEntry			= null;
			InputStream		io						= null;
			String			name					= null;
			byte[]			buf						= null;
			int					pos						= 0;
			int					block					= 0;
			int					rsize					= 0;
			String			args[]				= null;
			long				size					= 0;
			
			while(enu.hasMoreElements()) {
				jarEntry	= (JarEntry) enu.nextElement();
				if(jarEntry.isDirectory()) {
					continue;
				}
				
				name			= jarEntry.getName();
				// Only names ending in .class, in any letter case, pass. Names shorter than that
				// suffix are skipped before substring could throw.
				if(name.length() < 6 || 
						!name.substring(name.length() - 6).toLowerCase().equals(".class")) {
					continue;
				}
				
				size			= jarEntry.getSize();
				buf				= new byte[(int)size];
				io				= jarFile.getInputStream(jarEntry);
				pos				= 0;
				block			= buf.length;
				rsize			= 0;
				
				// read may return fewer bytes than asked, so this loops and shrinks block until
				// buf is full or the stream ends.
				while(pos < buf.length) {
					rsize	= io.read(buf, pos, block);
					if(rsize < 0) {
						break;
					}
					pos		+= rsize;
					block	-= rsize;
				}
				
				io.close();
				
				try {
					// With classOverload false, this skips a class whose file is already visible
					// as a resource. With it true, nothing is skipped.
					if(!this.classOverload && (this.classOverload || classFinder.getResource("/" + name) != null)) {
						Logger.warn("", "", "3rdClass", name + " 클래스는 이미 로드 되어 있으므로 로드하지 않습니다. 위치 정보 : " + classFinder.getResource("/" + name).toString());
						continue;
					}
					
					// Converts the entry path to a binary name, e.g. com/x/A.class becomes
					// com.x.A.
					name 			= name.substring(0, name.length() -6);
					name			= Util.replace(name,'/' , '.');

					MarutaClassLoader mc	= new MarutaClassLoader(this);
					
					if(mc.isLoaderble(name, buf)) {
						defineClass(name, buf, 0, buf.length);
					}
				} catch (NoClassDefFoundError ne) {
					failMap.put(name, buf);
					failReasonMap.put(name, ne);
				} catch (LinkageError le) {
					failMap.put(name, buf);
					failReasonMap.put(name, le);
				}
			}

			int			cnt						= -1;
			int			reTry					= 0;
			
			// 의존 클래스 순서 때문에 실패한 클래스를 다시 로드 시도한다
			while((args = ((String[]) failMap.keySet().toArray(new String[0]))).length > 0) {
				// Gives up only when a pass resolved nothing and reTry is at least 3. With 5
				// classes that never define, the fourth check fails. reTry is never reset, so
				// later passes without progress end at once.
				if(cnt == args.length && reTry >= 3) {
					Logger.error("", "", "3rdClass", "아래 클래스를 로드 하는데 실패했습니다.");
					Logger.error("", "", "3rdClass", "--------------------------------------------------------------");
					for(int i = 0; i < args.length; i++) {
						Logger.error("", "", "3rdClass", (i+1) + " : " + args[i] + " - " + failReasonMap.get(args[i]));
					}
					Logger.error("", "", "3rdClass", "--------------------------------------------------------------");
					return false;
				}
				cnt	= args.length;
				for(int i = 0; i < args.length; i++) {
					if(!this.classOverload && (this.classOverload || classFinder.getResource("/" + Util.replace(args[i], '.', '/') + ".class") != null)) {
						Logger.warn("", "", "3rdClass", args[i] + " 클래스는 이미 로드 되어 있으므로 로드하지 않습니다. 위치 정보 : " + classFinder.getResource("/" + Util.replace(args[i], '.', '/') + ".class").toString());
						failMap.remove(args[i]);
						failReasonMap.remove(args[i]);
						continue;					}
					
					buf	= (byte[])failMap.get(args[i]);
					try {
						// A class already defined here counts as resolved, since defining it again
						// would throw LinkageError.
						if(findLoadedClass(args[i]) == null) {
							MarutaClassLoader mc	= new MarutaClassLoader(this);
							
							if(mc.isLoaderble(args[i], buf)) {
								defineClass(args[i], buf, 0, buf.length);
								failMap.remove(args[i]);
								failReasonMap.remove(args[i]);
							}
						} else {
							failMap.remove(args[i]);
							failReasonMap.remove(args[i]);
						}
					} catch (NoClassDefFoundError ne) {
					} catch (LinkageError le) {
					}
				}
				reTry++;
			}
				
			return true;
		} catch (Exception e) {
			Logger.error("", "", "3rdClass", Util.getTraceString(e));
		}
		
		return false;
	}

	
	/**
	 * Uses the standard parent-first lookup, so classes the parent can load come from there.
	 */
	public Class loadClass(String name) throws ClassNotFoundException {
		return super.loadClass(name);
	}
}
