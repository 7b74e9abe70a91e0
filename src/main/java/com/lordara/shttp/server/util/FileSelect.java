/*
 * Selects files in a directory, optionally also its subdirectories, by comma-separated
 * name.extension wildcard rules and returns their names. Each FileSelect instance parses a filter
 * string once into parallel name and extension rule arrays, and the filter callbacks match every
 * candidate against them. The static dir methods build such a filter for the root and for each
 * directory found by getSubDir, then merge the results into one array of "./"-relative paths.
 * Errors while listing are reported by returning null rather than throwing.
 */
package com.lordara.shttp.server.util;

import com.lordara.shttp.server.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.Vector;

public class FileSelect implements FileFilter, FilenameFilter
{
	/**
	 * file name filtering rule.
	 */
	private String[] nameFilter;
	/**
	 * file extension filtering rule.
	 */
	private String[] extFilter;
	/**
	 * directory search flag.
	 */
	private boolean dirSearch = false;
	/**
	 * Destination for the missing-root message in dir; it is static and shared by all calls.
	 */
	private static PrintStream out = System.out;
	public FileSelect(String filterStr) throws Exception {
		this(filterStr, false);
	}
	public FileSelect(String filterStr, boolean dirSearch) throws Exception 
	{
		this.dirSearch = dirSearch;
		try 
		{
			// split returns null for a null or empty filter, so filterArr.length then throws,
			// which surfaces as the format exception below.
			String[] filterArr = split(filterStr, ',');
			nameFilter = new String[filterArr.length];
			extFilter = new String[filterArr.length];
			for(int i=0; i<filterArr.length; i++) 
			{
				int pos = 0;
				if((pos = filterArr[i].lastIndexOf(".")) >=0) 
				{
					// A rule that is just "." matches every name and every extension.
					if(filterArr[i].length() == 1)
					{
						nameFilter[i] = "*";
						extFilter[i] = "*";
					}
					else 
					{
						// Split at the last dot, so "server*.log" gives name rule "server*" and
						// extension rule "log", and "*.*" gives "*" and "*".
						nameFilter[i] = filterArr[i].substring(0, pos);
						extFilter[i] = filterArr[i].substring(pos + 1);
					}
				}
				else 
				{
					// With no dot the extension rule is empty, so the rule accepts only files that
					// have no extension.
					nameFilter[i] = filterArr[i];
					extFilter[i] = "";
				}
			}
		}
		catch(Exception e) 
		{
			throw new Exception("Error:파일 필터 형식을 잘못 지정하셨습니다.");
		}
	}
	public boolean accept(File dir, String name) 
	{
		return accept(new File(dir,name));
	}
	public boolean accept(File pathname) {
		String fileName = pathname.getName();
		// Unless dirSearch was requested, directories and anything else that is not a regular file
		// are rejected before any rule is checked.
		if(!dirSearch && !pathname.isFile()) 
		{
			return false;
		}
		int pos = 0;
		String name = "";
		String ext = "";
		// The candidate is split at its last dot too, so "app.tar.gz" is checked as name "app.tar"
		// and extension "gz".
		if((pos = fileName.lastIndexOf(".")) >=0)
		{
			name = fileName.substring(0, pos);
			ext = fileName.substring(pos + 1);
		}
		else 
		{
			name = fileName;
		}
		// The rules are alternatives: the first pair whose name and extension rules both match
		// accepts the file.
		for(int i=0; i<nameFilter.length; i++){
			if(checkRule(nameFilter[i], name) && checkRule(extFilter[i], ext)) 
			{
				return true;
			}
		}
		return false;
	}
	/*
	*    * : 전체 사용
	*    "" : 없는 확장자만 사용
	*    ".xml" :  확장자가 xml인 파일만 사용
	*    "abc*" : "abc"로 시작하는 파일만 사용
	*    "*abc" : "abc"로 끝나는 파일만 사용
	*    "*abc*" : "abc" 가 포함된 파일만 사용
	*    "abc" : "abc" 만 사용
	*
	**/
	
	
	
	private boolean checkRule(String rule, String chkStr) 
	{
		// spos and epos locate the first and last '*' and choose which form below applies. A rule
		// with a '*' in the middle, such as "a*b", matches none of the branches and returns false.
		int spos = rule.indexOf("*");
		int epos = rule.lastIndexOf("*");
		
		if(rule.equals("*")) 
		{
			return true;
		}
		else if(rule.equals("")) 
		{
			if(chkStr.equals("")) 
			{
				return true;
			}
		}
		else if(spos == epos && spos == rule.length()-1) 
		{
			// Prefix form: "abc*" gives finder "abc", so "abcdef" matches and "ab" fails the
			// length check.
			String finder = rule.substring(0, spos);
			if(chkStr.length() >= finder.length() && chkStr.substring(0, finder.length()).equals(finder)){
				return true;
			}
		}
		else if(spos == epos && spos == 0) 
		{
			// Suffix form: "*log" gives finder "log" and compares it with the last three
			// characters of chkStr.
			String finder = rule.substring(1);
			if(chkStr.length() >= finder.length() && chkStr.substring(chkStr.length() - finder.length()).equals(finder)) 
			{
				return true;
			}
		}
		else if(spos == 0 && epos == rule.length() -1) 
		{
			// Contains form: "*abc*" gives finder "abc", which may appear anywhere in chkStr.
			String finder = rule.substring(1, rule.length() - 1);
			if(chkStr.indexOf(finder) >= 0) 
			{
				return true;
			}
		}
		else if(spos == epos && spos == -1) 
		{
			// With no '*' the rule must equal the whole string.
			String finder = rule;
			if(chkStr.equals(finder)) 
			{
				return true;
			}
		}
		return false;
	}
	/*
	 * Splits on the separator; a double-quoted section ends a token of its own.
	 */
	private String[] split(String source, char s) 
	{
		Vector v = new Vector();
		int cnt = 0;
		int last = 0;
		boolean quotationOpen = false;
		boolean quotationClose = false;
		if(source == null || source.equals("")) 
		{
			return null;
		}
		char[] cArray = source.toCharArray();
		for(int i=0; i<cArray.length; i++) 
		{
			// cnt counts characters since the last token start, and last is where the next token
			// begins.
			cnt++;
			if(cArray[i] == '"')
			{
				if(!quotationOpen) 
				{
					// An opening quote is skipped: the token starts after it and it is not
					// counted.
					last++;
					cnt--;
					quotationOpen = true;
					quotationClose = false;
				}
				else 
				{
					quotationOpen = false;
					quotationClose = true;
				}
			}
			// A closing quote ends the token on its own. For "\"x,y\",z" the tokens are "x,y",
			// then an empty token for the comma right after the quote, then "z".
			if((cArray[i] == s && quotationOpen == false) || quotationClose == true) 
			{
				// cnt-1 drops the separator or closing quote that ended the token.
				String tmp = new String(cArray, last, cnt-1);
				v.addElement(tmp);
				cnt = 0;
				last = i+1;
				quotationClose = false;
			}
		}
		// Adds the text after the last separator. For "a," last equals the length, so no empty
		// trailing token is produced.
		if(last < cArray.length) 
		{
			v.addElement(source.substring(last));
		}
		String[] result = new String[v.size()];
		for(int i=0; i<result.length; i++) 
		{
			result[i] = (String)v.elementAt(i);
		}
		return result;
	}
	private static String replace(String source, char f, char c) 
	{
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<source.length(); i++) 
		{
			if(source.charAt(i) == f)
			{
				buf.append(c);
			}
			else
			{
				buf.append(source.charAt(i));
			}
		}
		return buf.toString();
	}

	/**
	 * Incremented on every getSubDir call, recursive calls included, and never reset in this
	 * class.
	 */
	public static int dept = 0;
	public static String[] getSubDir(String rootDir) 
	{
		Vector buf = new Vector();
		// The count rises even when rootDir turns out to be a file and null is returned.
		dept++;
		File f = new File(rootDir);
		if(f.isFile()) 
		{
			return null;
		}
		try 
		{
			// listFiles gives null for an unreadable or non-directory path; the resulting
			// NullPointerException is caught below and turns into null.
			File[] list = f.listFiles();
			for(int i=0; i<list.length; i++) 
			{
				// Skips a child whose canonical path is the parent itself or one of its ancestors,
				// such as a link pointing back up, which keeps the recursion from looping.
				if(list[i].isDirectory() && !f.getCanonicalFile().toPath().startsWith(list[i].getCanonicalFile().toPath())) 
				{
					// Each directory is added before its own subtree, giving a depth-first
					// pre-order list of canonical paths.
					buf.addElement(list[i].getCanonicalPath());
					String[] sub = getSubDir(list[i].getCanonicalPath());
					if(sub != null) 
					{
						for(int j=0; j<sub.length; j++) 
						{
							buf.addElement(sub[j]);
						}
					}
				}
			}
			if(buf.size() <= 0) 
			{
				return null;
			}
			else 
			{
				String[] result = new String[buf.size()];
				for(int i=0; i<result.length; i++) 
				{
					result[i] = (String)buf.elementAt(i);
				}
				return result;
			}
		}
		catch(Exception e) 
		{
			return null;
		}
	}

	/**
	 * 디랙토리내 파일 리스트 조회.
	 * @param path  : 디랙토리 또는 디랙토리와 파일명.
	 */
	public static String[] dir(String path, boolean subDir) 
	{
		try 
		{
			File f = new File(path);
			String rootDir = null;
			String fileNames = null;
			if(f.isDirectory() && f.exists()) 
			{
				// An existing directory is listed with "*.*", which accepts every file.
				return dir(path, "*.*", subDir);
			}
			// "logs/server*.log" gives root "logs" and filter "server*.log". Without a '/' the
			// substring call throws, and the method returns null.
			int pos = path.lastIndexOf('/');
			rootDir = path.substring(0, pos);
			fileNames = path.substring(pos+1);
			return dir(rootDir, fileNames, subDir);
		}
		catch(Exception ex) 
		{
			return null;
		}
	}

	/**
	 * 디랙토리내 파일 리스트 조회.
	 * @param rootDir   : 검색할 디랙토리명. 
	 * @param fileNames : 검색할 파일명, 확장자.
	 *                    파일명 예)"*", "YYYYMMDD.*", "server*.log"
	 *                    확장자 예) ".", "*.txt", "*.*", ".png", ".jar"  
	 * @param subDir    :하위 디랙토리 검색 여부. true("./1/2/index.html", "./index.html" 같이 return), false("index.html" 같이 return) 
	 * @return String[] : 조회된 파일 리스트. 상대 경로로 return 된다. 
	 */
	public static String[] dir(String rootDir, String fileNames, boolean subDir) 
	{
		// Directories are not matched in this form.
		return dir(rootDir, fileNames, subDir, false);
	}
	public static String[] dir(String rootDir, String fileNames, boolean subDir, boolean dirSearch)
	{
		try 
		{
			File root = new File(rootDir);
			if(root.exists() == false) 
			{
				out.println("[Error] " + rootDir + " 은(는) 존재하지 않는 디렉토리 입니다.");
				Logger.error("", "", "FileSelect", "[Error] " + rootDir + " 은(는) 존재하지 않는 디렉토리 입니다.");
				return null;
			}
			// File.list returns null when root is not a directory.
			String[] list = root.list(new FileSelect(fileNames, dirSearch));
			if(subDir == false) 
			{
				// Without recursion the names are returned bare, with no "./" prefix.
				return list;
			}
			String[] subName = null;
			String[] subList = getSubDir(rootDir);
			if(subList != null) 
			{
				String dirTmp = "";
				int rpos = 0;
				String[][] subFiles = new String[subList.length][];
				File s;
				// Sizes the merged array as the root matches plus every subdirectory's matches,
				// skipping subdirectories that could not be listed.
				int size = list.length;
				for(int i=0; i<subList.length; i++) 
				{
					s = new File(subList[i]);
					subFiles[i] = s.list(new FileSelect(fileNames, dirSearch));
					if(subFiles[i] != null) 
					{
						size+=subFiles[i].length;
					}
				}
				String[] allList = new String[size];
				int spos = 0;
				for(int i=0; i<list.length; i++) 
				{
					// Root entries become "./name".
					allList[spos++] = "./" + list[i];
				}
				subName = new String[subList.length];
				for(int i=0; i<subList.length; i++) 
				{
					if(subFiles[i] != null) 
					{
						dirTmp = replace(subList[i], '\\', '/');
						// Slashes are normalized on both sides so the canonical root can be
						// located inside the canonical subdirectory path.
						rootDir = replace(new File(rootDir).getCanonicalPath(), '\\', '/');
						rpos = dirTmp.indexOf(rootDir);
						// Root "/srv/www" and subdirectory "/srv/www/img" give "./img", so a match
						// there becomes "./img/a.png".
						subName[i] = "." + dirTmp.substring(rootDir.length() + rpos);
						
						for(int j=0; j<subFiles[i].length; j++)
						{
							allList[spos++] = subName[i] + "/" + subFiles[i][j];
						}
					}
				}
				list = allList;
			}
			// When getSubDir finds no subdirectories, the bare root names are returned,
			// unprefixed.
			return list;
		}
		catch(Exception e) 
		{
			// A bad filter string also ends here, because the FileSelect constructor throws.
			e.printStackTrace();
			return null;
		}
	}
}
