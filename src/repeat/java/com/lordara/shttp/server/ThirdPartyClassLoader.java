package com.lordara.shttp.server;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * jar 파일에서 클래스 파일을 로드하기 위한 ThirdPartyClassLoader 클래스이다.
 */
public class ThirdPartyClassLoader extends ClassLoader implements Serializable {

    /**
     * 로드할 jar 파일에 대한 실제 경로이다.
     */
    private String          jarDir;

    /**
     * 로드할 jar 파일에 대한 JarFile 객체이다.
     */
    private JarFile         jarFile     = null;

    /**
     * 정상적으로 로드되지 않은 클래스들을 보관하기 위한 HashMap 객체이다.
     */
    protected HashMap       failMap     = new HashMap();
    /**
     * 클래스 로드 실패 시 해당 클래스명과 그 이유 객체를 보관하기 위한 HashMap 객체이다.
     */
    protected HashMap       failReasonMap = new HashMap();

    /**
     * 이미 로드된 클래스인지를 리소스 위치로 확인하기 위한 Class 객체
     */
    private Class           classFinder;

    /**
     * 클래스 로드 중복 유무 지정 변수
     */
    private boolean         classOverload = false;

    // 부모 클래스 로더를 얻기 위한 이 클래스의 Class 객체
    static Class         thirdPartyClassLoaderClass;

    /**
     * ThirdPartyClassLoader 클래스의 생성자이다.
     * 
     * @param jarDir  실제 경로를 포함한 jar 파일명을 지정한다.
     * @param classOverload  클래스 중복 로드 여부를지정한다. 
     */
    public ThirdPartyClassLoader( String jarDir, boolean classOverload ) {
        // The parent is the loader of this class, cached in a static field. classForName turns
        // ClassNotFoundException into NoClassDefFoundError.
        super((thirdPartyClassLoaderClass==null?(thirdPartyClassLoaderClass=classForName("com.lordara.shttp.server.ThirdPartyClassLoader")):thirdPartyClassLoaderClass).getClassLoader());
        this.jarDir = jarDir;
        // classFinder.getResource("/path") shows whether a class file of that path is already
        // visible to this class's loader.
        classFinder = this.getClass();
        this.classOverload = classOverload;
    }

    /**
     * jar 파일을 열어서 해당 Jar 파일내의 모든 클래스를 하나씩 클래스 로드를 시도한다.
     * 클래스 로드가 실패한 클래스는 실패 목록에 보관하고 클래스 로드가 모두 끝난 후에 다시 로드를 시도한다.
     * @return Jar 파일에 클래스들을 모두 로드했을 경우 true, 로드를 실패했을 경우 false를 반환한다. 
     */
    public boolean load() {

        // failReasonMap is not cleared here, so reasons from an earlier load() can remain.
        failMap.clear();

        if ( jarDir == null ) return false;

        try {
            jarFile = new JarFile( jarDir );
            if ( jarFile == null ) return false;

            Enumeration enu = jarFile.entries();
            JarEntry jarEntry;

            while ( enu.hasMoreElements() ) {
                jarEntry = (JarEntry)enu.nextElement();

                if ( jarEntry.isDirectory() ) continue;

                String name = jarEntry.getName();

                // The suffix match ignores case. 6 is the length of ".class".
                if ( name.length() >= 6
                     && name.substring( name.length() - 6 ).toLowerCase().equals( ".class" ) ) {

                    // getSize is -1 when the size is unknown. new byte[-1] then throws, and load
                    // returns false.
                    long size = jarEntry.getSize();
                    byte b[] = new byte[ (int)size ];

                    InputStream io = jarFile.getInputStream(jarEntry);
                    int pos = 0;
                    int block= b.length;
                    int rsize = 0;

                    // A read may return fewer bytes than asked for, so block shrinks to the
                    // remaining space. An early end of stream leaves the rest of the array zero.
                    while ( pos < b.length ) {
                        rsize = io.read( b, pos, block );
                        if ( rsize < 0 ) break;
                        pos += rsize;
                        block -= rsize;
                    }

                    io.close();

                    try {
                        if ( classOverload || ! classOverload && classFinder.getResource("/" + name) == null ) {

                            // Example: com/x/A.class becomes com.x.A.
                            name = Util.replace( name.substring( 0, name.length() - 6 ), '/', '.' );

                            // The class is defined only when mc.isLoaderble accepts it. A rejected
                            // class is skipped and does not enter failMap.
                            MarutaClassLoader mc = new MarutaClassLoader(this);
                            if ( mc.isLoaderble( name, b ) )
                                defineClass( name, b, 0, b.length );

                        } else {
                            Logger.warn( "", "", "3rdClass", name + " 클래스는 이미 로드 되어 있으므로 로드하지 않습니다. 위치 정보 : " + classFinder.getResource("/" + name).toString() );
                        }
                    } catch ( NoClassDefFoundError ne ) {
                        failMap.put( name, b );
                        failReasonMap.put(name, ne);
                    } catch ( LinkageError le ) {
                        failMap.put( name, b );
                        failReasonMap.put(name, le);
                    }
                }
            } // while

            // Each pass retries every failed class, so classes whose dependencies are now defined
            // succeed. The loop gives up once a pass loads nothing and at least 3 passes have run.
            // Example: 5 fail, pass 1 loads 3, passes 2 and 3 load none; at the start of pass 4 it
            // logs both and returns false.
            String[] args = (String[]) failMap.keySet().toArray(new String[]{ });
            int cnt = -1;
            int reTry = 0;

            do {

                if ( cnt == args.length && reTry >= 3 ) {
                    Logger.error( "", "", "3rdClass", "아래 클래스를 로드 하는데 실패했습니다." );
                    Logger.error( "", "", "3rdClass", "--------------------------------------------------------------" );
                    for ( int i = 0; i < args.length; i++ ) {
                        Logger.error( "", "", "3rdClass", (i+1) + " : " + args[i] + " - " + failReasonMap.get(args[i]) );
                    }
                    Logger.error( "", "", "3rdClass", "--------------------------------------------------------------" );
                    return false;
                }

                cnt = args.length;

                for ( int i = 0; i < args.length; i++ ) {
                    if ( !classOverload && classFinder.getResource("/" + Util.replace(args[i], '.', '/') + ".class") != null ) {
                        Logger.warn( "", "", "3rdClass", args[i] + " 클래스는 이미 로드 되어 있으므로 로드하지 않습니다. 위치 정보 : " + classFinder.getResource("/" + Util.replace(args[i], '.', '/') + ".class").toString() );
                        failMap.remove(args[i]);
                        failReasonMap.remove(args[i]);
                    } else {
                        byte[] b = (byte[])failMap.get( args[i] );
                        try {
                            // A class already defined by this loader counts as loaded.
                            if ( findLoadedClass(args[i]) == null ) {
                                MarutaClassLoader mc = new MarutaClassLoader(this);
                                if ( mc.isLoaderble( args[i], b ) ) {
                                    defineClass( args[i], b, 0, b.length );
                                    failMap.remove(args[i]);
                                    failReasonMap.remove(args[i]);
                                }
                            } else {
                                failMap.remove(args[i]);
                                failReasonMap.remove(args[i]);
                            }
                        } catch ( NoClassDefFoundError ne ) {
                        } catch ( LinkageError le ) {
                        }
                    }
                }

                reTry++;

                args = (String[]) failMap.keySet().toArray(new String[]{ });

            } while( args.length > 0 );

            return true;
        } catch( Exception e ) {
            Logger.error( "", "", "3rdClass", Util.getTraceString(e) );
        }

        return false;
    }

    /**
     * loadClass 메소드이다. 부모 클래스의 loadClass를 그대로 호출한다.
     * 
     * @param name 로드할 클래스명
     * @return 로드된 클래스
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        // Checks classes defined by load() through findLoadedClass, then the parent.
        return super.loadClass(name);
    }
    
    // 클래스를 찾지 못하면 NoClassDefFoundError로 바꾸어 던진다.
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
