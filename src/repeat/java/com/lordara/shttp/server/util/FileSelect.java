package com.lordara.shttp.server.util;

import com.lordara.shttp.server.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.Vector;

/**
 * 조건에 부합하는 파일 이름을 읽기 위한 클래스
 * <br><br>해당 클래스는 다음과 같은 방법으로 파일명을 해석한다.
 * <ul>
 * <li>abc.txt : abc.txt와 동일한 파일 검색
 * <li>*.txt : 확장자가 txt인 모든 파일 검색
 * <li>abc.* : 파일명이 abc인 모든 파일 검색
 * <li>* : 확장자가 없는 모든 파일 검색
 * <li>a* : a로 시작하고 확장자가 없는 모든 파일 검색
 * <li>*a : a로 끝나고 확장자가 없는 모든 파일 검색
 * <li>*.a* : 확장자가 a로 시작하는 모든 파일 검색
 * <li>*.*a : 확장자가 a로 끝나는 모든 파일 검색
 * </ul>
 *
 */
public class FileSelect implements FileFilter, FilenameFilter
{

	private String[] nameFilter;
	private String[] extFilter;
	private boolean dirSearch = false;
	private static PrintStream out = System.out;

	/**
	 * 생성자
	 * @param filterStr 파일 명을 검색 하기 위한 필터 문자열.<br>
	 * FileSelect 클래스 설명 부분의 필터링 정책 참조
	 * @exception Exception 파일 필터가 잘못 지정될 경우 발생
	 */
	public FileSelect( String filterStr ) throws Exception
	{
		this( filterStr, false );
	}

	/**
	 * 생성자
	 * @param filterStr 파일 명을 검색 하기 위한 필터 문자열.<br>
	 * FileSelect 클래스 설명 부분의 필터링 정책 참조
	 * @param dirSearch 폴더를 검색할지 여부, true : 파일/폴더, false : 파일만
	 * @exception Exception 파일 필터가 잘못 지정될 경우 발생
	 */
	public FileSelect( String filterStr, boolean dirSearch ) throws Exception
	{
		this.dirSearch = dirSearch;

		try
		{
			// split returns null for a null or empty filter. The NullPointerException that follows
			// is caught below and rethrown as the format error, so an empty filter always fails
			// here.
			String[] filterArr = split( filterStr, ',' );
			nameFilter = new String[filterArr.length];
			extFilter = new String[filterArr.length];

			for( int i = 0; i < filterArr.length; i++ )
			{
				int pos = 0;

				// The filter splits at the last dot: "a.b.txt" gives name "a.b" and extension
				// "txt". "*.*" gives "*" and "*", which accepts every file, with or without an
				// extension.
				if( ( ( pos = filterArr[i].lastIndexOf( "." ) ) >= 0 ) )
				{
					// A lone "." is made "*" and "*". Otherwise it would give two empty rules, and
					// those only match a name with no name part and no extension.
					if( filterArr[i].length() == 1 )
					{
						nameFilter[i] = "*";
						extFilter[i] = "*";
					}
					else
					{
						nameFilter[i] = filterArr[i].substring( 0, pos );
						extFilter[i] = filterArr[i].substring( pos + 1 );
					}
				}
				else
				{
					// With no dot the extension rule is empty, so "abc" only matches a file that
					// has no extension.
					nameFilter[i] = filterArr[i];
					extFilter[i] = "";
				}
			}
		} catch( Exception e )
		{
			// Every parsing failure, including a null or empty filter, ends up as this one
			// message, and the cause is not kept.
			throw new Exception( "Error:파일 필터 형식을 잘못 지정하셨습니다." );
		}
	}

	/**
	 * 파일명이 규칙에 맞는지 여부를 판단하는 메서드
	 * @param dir 디렉토리 명
	 * @param name 파일/디렉토리명
	 * @return 규칙에 맞으면 true
	 */
	public boolean accept( File dir, String name )
	{
		// File.list passes a directory and a name. Resolving them together lets the file check
		// below look at the real entry.
		return accept( new File( dir, name ) );
	}

	/**
	 * 파일명이 규칙에 맞는지 여부를 판단하는 메서드
	 * @param pathname 디렉토리/파일명 객체
	 * @return 규칙에 맞으면 true
	 */
	public boolean accept( File pathname )
	{
		String fileName = pathname.getName();

		// Unless directories were asked for, anything that is not a regular file is rejected
		// before its name is checked. This covers a directory or a path that no longer exists.
		if( !dirSearch && !pathname.isFile() == true )
		{
			return false;
		}

		int pos = 0;
		String name, ext;

		// The name splits the same way as the filter, at the last dot. ".profile" has an empty
		// name and the extension "profile".
		if( ( pos = fileName.lastIndexOf( "." ) ) >= 0 )
		{
			name = fileName.substring( 0, pos );
			ext = fileName.substring( pos + 1 );
		}
		else
		{
			name = fileName;
			ext = "";
		}

		// The filters are alternatives. The first pair whose name and extension rules both match
		// accepts the file.
		for( int i = 0; i < nameFilter.length; i++ )
		{
			if( checkRule( nameFilter[i], name ) )
			{
				//확장자까지 비교
				if( checkRule( extFilter[i], ext ) )
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 규칙에 맞는지 여부를 판단한다.
	 * @param rule 검색 필터
	 * @param chkStr 비교 문자열
	 * @return 규칙에 맞으면 true, 아니면 false
	 */
	private boolean checkRule( String rule, String chkStr )
	{
		// Comparisons are case-sensitive. "*" matches anything, "" matches only "", and "x*", "*x"
		// and "*x*" test prefix, suffix and substring. A rule with no star must match exactly. One
		// star in the middle, as in "a*b", never matches; between a leading and a trailing star,
		// other stars are compared literally.
		int spos = rule.indexOf( "*" );
		int epos = rule.lastIndexOf( "*" );

		//모두 true;
		if( rule.equals( "*" ) )
		{
			return true;
		}

		if( rule.equals( "" ) )
		{
			if( chkStr.equals( "" ) )
			{
				return true;
			}
		}
		else
		if( spos == epos && spos == rule.length() - 1 )
		{
			//*로 비교
			String finder = rule.substring( 0, spos );
			// The length check stops substring from throwing when the name is shorter than the
			// prefix. Rule "ab*" against "a" is simply false.
			if( chkStr.length() >= finder.length() )
			{
				if( chkStr.substring( 0, finder.length() ).equals( finder ) )
				{
					return true;
				}
			}
		}
		else
		if( spos == epos && spos == 0 )
		{
			//*로 시작해서 비교
			String finder = rule.substring( 1 );
			if( chkStr.length() >= finder.length() )
			{
				if( chkStr.substring( chkStr.length() - finder.length() ).equals( finder ) )
				{
					return true;
				}
			}
		}
		else
		if( spos == 0 && epos == rule.length() - 1 )
		{
			//*로 시작하고 *로 끝남, indexof로 비교해서 >= 0이면 true;
			String finder = rule.substring( 1, rule.length() - 1 );
			if( chkStr.indexOf( finder ) >= 0 )
			{
				return true;
			}
		}
		else
		if( spos == epos && spos == -1 )
		{
			//일치여부만 확인한다.
			String finder = rule;
			if( chkStr.equals( finder ) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 문자열을 분리 파편화 시키는 함수
	 * @param source 대상 문자열
	 * @param s 파편화 할 특수 문자
	 * @return 파편화된 문자열들
	 */
	private String[] split( String source, char s )
	{
		// Splits on s outside double quotes. A quoted entry loses its quotes and keeps its commas,
		// so "\"a,b\"" is one entry, a,b. ",a" gives "" and "a", and a trailing comma adds
		// nothing.
		Vector v = new Vector();
		int cnt = 0;
		int last = 0;

		//속성값이 "" 안에 있는 항목으로 (,)가 있을 경우를 위해 판단하는 변수
		boolean quotationOpen = false;

		//속성값이 "" 안에 있는 항목으로 (,)가 있을 경우를 위해 판단하는 변수
		boolean quotationClose = false;

		if( ( source != null ) && ( !source.equals( "" ) ) )
		{
			//문자열을 문자 배열로 변환한다.
			char cArray[] = source.toCharArray();

			for( int i = 0; i < cArray.length; i++ )
			{
				cnt++;

				//속성값이 "" 안에 있는 항목으로 (,)가 있을 경우를 위해 판단하는 변수
				if( cArray[i] == '"' )
				{
					if( !quotationOpen )
					{
						// At an opening quote the start moves past it and the quote is not
						// counted, so the entry begins with the first quoted character.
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

				//속성값이 "" 안에 있는 항목으로 (,)가 있을 경우를 위해 판단하는 변수
				if( ( ( cArray[i] == s ) && ( !quotationOpen ) ) || quotationClose
				)
				{
					// cnt - 1 leaves out the comma or closing quote that ended the entry.
					String tmp = new String( cArray, last, cnt - 1 );
					v.addElement( tmp );
					cnt = 0;
					last = i + 1;

					//속성값이 "" 안에 있는 항목으로 (,)가 있을 경우를 위해 판단하는 변수
					quotationClose = false;
				}
			}

			// The text after the last separator becomes the final entry. Nothing is added when the
			// source ends with a separator.
			if( last < cArray.length )
			{
				v.addElement( source.substring( last ) );
			}

			String result[] = new String[v.size()];
			for( int i = 0; i < result.length; i++ )
			{
				result[i] = ( String )v.elementAt( i );
			}
			return result;
		}
		else
		{
			return null;
		}
	}

	/**
	 * 특정 문자를 다른 문자로 대체하는 메서드
	 * @param source 처리 대상 문자열
	 * @param f 대체될 문자
	 * @param c 대체할 문자
	 * @return 대체된 결과
	 */
	private static String replace( String source, char f, char c )
	{
		// Used below to turn '\\' into '/', so that canonical paths with backslashes can be
		// compared with '/' forms.
		StringBuffer buf = new StringBuffer();

		for( int i = 0; i < source.length(); i++ )
		{
			if( source.charAt( i ) == f )
			{
				buf.append( c );
			}
			else
			{
				buf.append( source.charAt( i ) );
			}
		}

		return buf.toString();
	}

	/**
	 * getSubDir 호출 횟수
	 */
	public static int dept = 0;

	/**
	 * 해당 폴더의 하위 폴더에 대한 정보를 리턴(하위폴더 포함)
	 * @param rootDir 검색 대상 폴더 명
	 * @return 하위 폴더 정보
	 */
	public static String[] getSubDir(String rootDir)
	{
		Vector buf = new Vector();
		// Counts every call, recursive ones included. Nothing in this class resets it.
		dept++;

		//dir 정보를 조사한다.
		File f = new File( rootDir );
		// A plain file has no subdirectories. Null, not an empty array, is also returned for an
		// empty directory, a path that cannot be listed, or any exception.
		if( f.isFile() )
		{
			return null;
		}

		try
		{
			File list[] = f.listFiles();

			for( int i = 0; i < list.length; i++ )
			{
				// Skips a child whose canonical path is this directory or one of its ancestors,
				// such as a link back up the tree, so the recursion cannot loop on it.
				if( list[i].isDirectory() && !f.getCanonicalFile().toPath().startsWith( list[i].getCanonicalFile().toPath() ) )
				{
					// Paths come back canonical and depth-first: each directory is followed by all
					// of its own subdirectories.
					buf.addElement( list[i].getCanonicalPath() );
					String sub[] = getSubDir( list[i].getCanonicalPath() );

					if( sub != null )
					{
						for( int j = 0; j < sub.length; j++ )
						{
							buf.addElement( sub[j] );
						}
					}
				}
			}

			if( buf.size() > 0 )
			{
				String result[] = new String[buf.size()];

				for( int i = 0; i < result.length; i++ )
				{
					result[i] = ( String )buf.elementAt( i );
				}

				return result;
			}
			else
			{
				return null;
			}
		} catch( Exception e )
		{

		}

		return null;
	}

	/**
	 * 파일명이나 디렉토리 명이 포함된 문자열을 받아서 파일 목록을 출력한다.
	 * @param path 검색 대상 폴더 명
	 * @param subDir 서브 폴더 검색 여부
	 * @return 검색된 파일 정보
	 */
	public static String[] dir( String path, boolean subDir )
	{
		try
		{
			File f = new File( path );
			// An existing directory is searched with "*.*", which lists every file in it.
			if( f.isDirectory() )
			{
				if( f.exists() )
				{
					//현재 path가 디렉토리인 경우 그 안의 모든 파일 대상
					return dir( path, "*.*", subDir );
				}
			}

			//파일명을 조사
			int pos = path.lastIndexOf( '/' );
			String rootDir = path.substring( 0, pos );
			String fileNames = path.substring( pos + 1 );

			return dir( rootDir, fileNames, subDir );
		} catch( Exception ex )
		{
			return null;
		}
	}

	/**
	 * 해당 문서가 위치한 디렉토리와 파일명을 받아서 파일 목록을 출력한다.
	 * @param rootDir 검색 대상 폴더 명
	 * @param fileNames 검색할 파일 명
	 * @param subDir 서브 폴더 검색 여부
	 * @return 검색된 파일 정보
	 */
	public static String[] dir( String rootDir, String fileNames, boolean subDir )
	{
		return dir( rootDir, fileNames, subDir, false );
	}

	/**
	* 해당 문서가 위치한 디렉토리와 파일명을 받아서 파일 목록을 출력한다.
	* @param rootDir 검색 대상 폴더 명
	* @param fileNames 검색할 파일 명
	* @param subDir 서브 폴더 검색 여부
	* @param dirSearch 서브 폴더 포함 여부, true : 폴더포함, false : 폴더제외, 파일만
	* @return 검색된 파일 정보
	*/
	public static String[] dir( String rootDir, String fileNames, boolean subDir, boolean dirSearch )
	{
		try
		{
			//검색 대상 디렉토리 확인
			File root = new File( rootDir );

			// A missing root is reported on the console and to the log, and yields null.
			if( !root.exists() )
			{
				out.println( new StringBuffer("[Error] " ).append( rootDir ).append( " 은(는) 존재하지 않는 디렉토리 입니다." ).toString() );
				Logger.error( "","" ,"FileSelect",  new StringBuffer("[Error] " ).append( rootDir ).append( " 은(는) 존재하지 않는 디렉토리 입니다." ).toString() );
				return null;
			}

			// root.list gives bare names. An invalid filter throws in the constructor and ends in
			// the catch below with null.
			String list[] = root.list( new FileSelect( fileNames, dirSearch ) );

			// Without subDir the names stay bare, with no "./" prefix.
			if( !subDir )
			{
				return list;
			}

			String subName[] = null;

			//하위 디렉터리 가져오기
			String subList[] = getSubDir( rootDir );

			// When no subdirectories are found, the bare root names are returned unchanged. Only
			// when subdirectories exist does every entry become relative with "./".
			if( subList != null )
			{
				//2차원 배열로 각 정보들을 가져온다.
				String subFiles[][] = new String[subList.length][];

				// The exact total is counted first so that allList has no empty slots. A directory
				// that cannot be listed (null) is skipped in both passes.
				int size = list.length;
				for( int i = 0; i < subList.length; i++ )
				{
					File s = new File( subList[i] );
					subFiles[i] = s.list( new FileSelect( fileNames, dirSearch ) );

					if( subFiles[i] != null )
					{
						size += subFiles[i].length;
					}
				}

				String allList[] = new String[size];
				int spos = 0;

				//현재 디렉토리 정보를 먼저 채워넣고 ...
				for( int i = 0; i < list.length; i++ )
				{	allList[spos++] = new StringBuffer("./" ).append( list[i] ).toString();	}

				//각 하위 디렉토리 정보를 채워넣기 시작
				subName = new String[subList.length];

				for( int i = 0; i < subList.length; i++ )
				{
					if( subFiles[i] != null )
					{
						//디렉토리 정보 생성
						String dirTmp = replace( subList[i], '\\', '/' );

						//해당 디렉토리 부분만 잘라낸다.(상대적 path 정보를 표시
						rootDir = replace( new File( rootDir ).getCanonicalPath(), '\\', '/' );
						int rpos = dirTmp.indexOf( rootDir );
						subName[i] = new StringBuffer(".").append( dirTmp.substring( rootDir.length() + rpos ) ).toString();

						//서브 디렉토리 아래 파일 목록을 채워넣는다.
						for( int j = 0; j < subFiles[i].length; j++ )
						{
							allList[spos++] = new StringBuffer(String.valueOf( subName[i] )).append( "/" ).append( subFiles[i][j] ).toString();
						}
					}
				}

				list = allList;
			}

			return list;
		}catch( Exception e ) {
			e.printStackTrace();
			return null;
		}
	}
}
