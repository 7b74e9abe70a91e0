/*
 * Caches INI-style properties per file path and rereads a file when nothing is cached for it, when
 * the file is gone, or, with EnvSetup.AutoApply on, when its last-modified time has changed. Two
 * static maps share the path as key: one holds each file's modification time and one holds its
 * parsed Properties. readProperties fills both maps, loadProperties calls isChange before deciding
 * to read, and clear empties both.
 */
package com.lordara.shttp.server;

import com.lordara.shttp.server.util.INIProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * This class provides a configuration file manager for Secure Server.
 */
public class PropertiesManager implements Serializable
{
	/**
	 * 프로퍼티 파일이 수정되었는지 검사하기 위해 파일별 최종 수정 시간을 보관하는 객체
	 */
	private static HashMap propertiesTime = new HashMap();
	
	/**
	 * 파일 경로별로 로드한 환경설정값을 보관하기 위한 객체
	 */
	private static HashMap propertiesStore = new HashMap();

	public static void clear()
	{
		propertiesTime.clear();
		
		// Each cached Properties is emptied before the store itself is cleared.
		String[] fileList = (String[])propertiesStore.keySet().toArray(new String[0]);
		if( fileList != null )
		{
			for( int i=0; i<fileList.length; i++ )
			{
				Object obj = propertiesStore.get(fileList[i]);
				if( obj instanceof Properties )
				  ((Properties)obj).clear(); 
			}
		}
		propertiesStore.clear();
	}
	
	/**
	 * For example, a stored time of 1000 and a current file time of 2000 forces a reload only when
	 * AutoApply is set.
	 */
	public static boolean isChange(String filePath)
	{
		if( propertiesStore.get(filePath) == null )
			return true;
			
		Long time = (Long)propertiesTime.get(filePath);
		if( time == null )
			return true;
		
		File f = new File(filePath);
		if( !f.exists() || !f.isFile() )
			return true;
			
		// AutoApply 설정 시에만 파일의 최종 수정 시간을 비교한다
		if( EnvSetup.AutoApply && f.lastModified() != time.longValue() )
			return true;
			
		return false;
	}
	
	public static boolean isExist(String filePath)
	{
		File f = new File(filePath);
		// Returns false only when the path neither exists nor is a file.
		if( !f.exists() && !f.isFile() )
			return false;
			
		return true;
	}
	
	public static Properties loadProperties(String filePath)
	{
		if( isChange(filePath) )
			return readProperties(filePath);
			
		return (Properties)propertiesStore.get(filePath);
	}
	
	private static Properties readProperties(String filePath)
	{
		try
		{
			File f = new File(filePath);
			if( !f.exists() || !f.isFile() )
			{
				Logger.error("", "", "property", "환경설정 파일이 존재하지 않습니다. 파일명 : " + filePath);
				return null;
			}
		
			FileInputStream fi = new FileInputStream(f);
			Properties pro = new INIProperties();
			pro.load(fi);
			fi.close();
			
			// Both maps are updated only after a successful load, so a failed read returns null
			// and keeps earlier entries.
			propertiesTime.put(filePath, new Long(f.lastModified()));
			propertiesStore.put(filePath, pro);
						
			return pro;
		}
		catch( Exception ex )
		{
			Logger.error("", "", "property", "환경설정 파일을 로드하는 도중 오류가 발생했습니다. 파일명 : " + filePath + ", 상세정보 : " + Util.getTraceString(ex));
		}
		
		return null;
	}
}
