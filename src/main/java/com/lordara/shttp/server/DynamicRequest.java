package com.lordara.shttp.server;

import com.lordara.shttp.server.exception.InvalidNameException;
import com.lordara.shttp.server.exception.InvalidTypeException;

import java.io.UnsupportedEncodingException;

/**
 * 서버 응용 프로그램의 동적인 페이지 구성을 위한 구현을 요구하는 인터페이스입니다.
 */

public interface DynamicRequest {
	
	/**
	 * GET, POST 로 전달된 데이터를 파싱하기 위해 호출하는 메소드입니다.
	 */
	public void getAndPostDataParse() throws UnsupportedEncodingException;

	/**
	 * 파라미터가 변경된 후 URI문자열을 재구성합니다.
	 */
	public void getAndPostDataRebuild() throws UnsupportedEncodingException;

	/**
	 * 스트링 타입 URI QUERY 문자열을 저장합니다.
	 * @param qstring QUERY 문자열
	 */
	public void setQueryString(String qstring);

	/**
	 * URI내 QUERY 문자열을 리턴합니다.
	 */
	public String getQueryString();

	/**
	 * 스트링 타입 URI POST 문자열을 저장합니다.
	 * @param pstring POST 문자열
	 */
	public void setPostString(String pstring);

	/**
	 * URI내 POST 문자열을 리턴합니다.
	 */
	public String getPostString();

	/**
	 * 파라미터 개수를 리턴합니다.
	 * @return 전달된 파라미터 개수
	 */
	public int getParameterCount();

	/**
	 * 인덱스가 지정한 파라미터의 유형을 리턴합니다.
	 * @return 파라미터 유형
	 */
	public String getParameterType(int index);

	/**
	 * Sets the type of the parameter at the given index. A type that is not accepted raises
	 * InvalidTypeException.
	 */
	public void setParameterType(int index, String paramType) throws InvalidTypeException;

	/**
	 * 인덱스가 지정한 파라미터의 이름을 리턴합니다.
	 * @return 파라미터 이름
	 */
	public String getParameterName(int index);

	/**
	 * Sets the name of the parameter at the given index. A name that is not accepted raises
	 * InvalidNameException.
	 */
	public void setParameterName(int index, String paramName) throws InvalidNameException;

	/**
	 * 인덱스가 지정한 파라미터의 값을 리턴합니다.
	 * @return 파라미터 값
	 */
	public String getParameterValue(int index);

	public void setParameterValue(int index, String paramValue);

	/**
	 * Changing parameters does not update the query or POST string. Call getAndPostDataRebuild
	 * afterwards to rebuild them.
	 */
	public void addParameter(String paramName, String paramType, String paramValue)
		throws InvalidTypeException, InvalidNameException;

	public void setParameter(int index, String paramName, String paramType, String paramValue)
		throws InvalidTypeException, InvalidNameException;

	public void removeParameter(int index);
}
