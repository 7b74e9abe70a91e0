package com.lordara.shttp.server;

import com.lordara.shttp.pluspack.PluggableProducts;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides a pluggable products engine for Secure Server.
 */
public class PluggableProductsEngine implements Serializable
{
	/**
	 * 데이터 해석을 위한 정적 메소드
	 * 
	 * @param request HttpServletRequest 객체
	 * @param response HttpServletResponse 객체
	 * @param dataStream 해당 스트림 값
	 * @param type 해당 문서 타입 값
	 * @return byte[] 지정한 타입에 따라 해석한 데이터 스트림 
	 */
	public static byte[] requestBodyDecode(HttpServletRequest request, HttpServletResponse response, byte[] dataStream, String type, boolean beEncrypt )
	{
		PluggableProducts pp = null;
		String clientInfo = (String) request.getAttribute("_shttp_client_info_");
		String req_URI = (String) request.getAttribute("_shttp_req_URI_");
		
		// With no plugin configured, the input is returned unchanged.
		if( EnvSetup.etcPPLoadFlag == null || EnvSetup.etcPPLoadFlag.length <= 0 )
		  return dataStream;
		
		for( int i=0; i<EnvSetup.etcPPLoadFlag.length; i++ )
		{
		  // A plugin runs only when it is loaded and enabled for the current mode: secure mode
		  // when beEncrypt is true, general mode otherwise. The mode and object arrays are indexed
		  // by i, so they must be at least as long as etcPPLoadFlag.
		  if( EnvSetup.etcPPLoadFlag[i] == true && ( (beEncrypt && EnvSetup.etcPPSecureMode[i] ) || (!beEncrypt && EnvSetup.etcPPGeneralMode[i]) ) )
		  {
			try
			{
			  pp = EnvSetup.etcPPStaticObject[i];
			  // Plugins run in array order, and each receives the previous one's output, so
			  // reordering them changes the result.
			  dataStream = pp.requestBodyDecode(request, response, dataStream, type);
			}
			catch( Exception ex )
			{
			  // A failing plugin is logged by its 1-based position and skipped, and dataStream
			  // keeps the value it had before that plugin.
			  Logger.error(clientInfo, req_URI, "plugin", ((i+1) + "번째 Pluggable Products 의 requestBodyDecode 수행 중 오류가 발생했습니다. : " + Util.getTraceString(ex)));
			}
		  }
		}
		
		return dataStream;
	}
	
	/**
	 * Pluggable Products 를 수행하는 정적 메소드
	 * 
	 * @param request HttpServletRequest 객체
	 * @param response HttpServletResponse 객체
	 * @return boolean 수행한 결과 성공실패에 대한 정보
	 */
	public static boolean execute(HttpServletRequest request, HttpServletResponse response, boolean beEncrypt )
	{
		PluggableProducts pp = null;
		String clientInfo = (String) request.getAttribute("_shttp_client_info_");
		String req_URI = (String) request.getAttribute("_shttp_req_URI_");

		if( EnvSetup.etcPPLoadFlag == null || EnvSetup.etcPPLoadFlag.length <= 0 )
		  return true;
		
		for( int i=0; i<EnvSetup.etcPPLoadFlag.length; i++ )
		{
		  if( EnvSetup.etcPPLoadFlag[i] == true && ( (beEncrypt && EnvSetup.etcPPSecureMode[i] ) || (!beEncrypt && EnvSetup.etcPPGeneralMode[i]) ) )
		  {
			try
			{
			  pp = EnvSetup.etcPPStaticObject[i];
			  // The first plugin that returns false stops the rest. An exception is only logged
			  // and does not fail the call.
			  if( pp.execute(request, response) == false )
			    return false;
			}
			catch( Exception ex )
			{
			  Logger.error(clientInfo, req_URI, "plugin", ((i+1) + "번째 Pluggable Products 의 execute 수행 중 오류가 발생했습니다. : " + Util.getTraceString(ex)));
			}
		  }
		}
		
		return true;
	}
	
	/**
	 * Pluggable Products 를 수행하는 정적 메소드
	 * 
	 * @param request HttpServletRequest 객체
	 * @param response HttpServletResponse 객체
	 * @return byte[] 수행한 결과를 데이터 스트림 형태로 반환한다.
	 */
	public static byte[] responseBodyEncode(HttpServletRequest request, HttpServletResponse response, byte[] dataStream, boolean beEncrypt )
	{
		PluggableProducts pp = null;
		String clientInfo = (String) request.getAttribute("_shttp_client_info_");
		String req_URI = (String) request.getAttribute("_shttp_req_URI_");

		if( EnvSetup.etcPPLoadFlag == null || EnvSetup.etcPPLoadFlag.length <= 0 )
		  return dataStream;
		
		for( int i=0; i<EnvSetup.etcPPLoadFlag.length; i++ )
		{
		  if( EnvSetup.etcPPLoadFlag[i] == true && ( (beEncrypt && EnvSetup.etcPPSecureMode[i] ) || (!beEncrypt && EnvSetup.etcPPGeneralMode[i]) ) )
		  {
			try
			{
			  pp = EnvSetup.etcPPStaticObject[i];
			  dataStream = pp.responseBodyEncode(request, response, dataStream);
			}
			catch( Exception ex )
			{
			  Logger.error(clientInfo, req_URI, "plugin", ((i+1) + "번째 Pluggable Products 의 responseBodyEncode 수행 중 오류가 발생했습니다. : " + Util.getTraceString(ex)));
			}
		  }
		}

		return dataStream;		
	}
}
