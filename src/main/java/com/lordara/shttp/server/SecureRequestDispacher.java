package com.lordara.shttp.server;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * <p>서블릿 컨테이너가 가진 RequestDispatcher 를 쿼리스트링을 설정하기 위해서 랩핑한 클래스.
 */
 
public class SecureRequestDispacher implements RequestDispatcher, Serializable{
	/**
	 * 원본 서블릿 컨테이너가 가진 RequestDispacher 인스턴스이다.
	 */
	private RequestDispatcher originRD = null;
	/**
	 * forward(include) 시 원래 쿼리스트링 앞에 덧붙일 쿼리스트링
	 */
	private String queryString = null;
	
	/**
	 * 클라이언트 정보
	 */
	private String clientInfo = "";
	/**
	 * 요청된 URL 정보
	 */
	private String req_URI = "";

	/**
	 * 생성자이다. 
	 */
	public SecureRequestDispacher(RequestDispatcher originRD, String queryString){
		// originRD may be null; forward and include then only log and return. A null or empty
		// queryString selects plain delegation.
		this.originRD = originRD;
		this.queryString = queryString;
	}

	
	/* (non-Javadoc)
	 * @see javax.servlet.RequestDispatcher#forward(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	public void forward(ServletRequest request, ServletResponse response) throws IOException,ServletException{
		// Stored in fields so finalize can log them; a missing attribute becomes an empty string.
		clientInfo = (String	)request.getAttribute("_shttp_client_info_");
		// Only HttpServletRequest is accepted; any other request type fails here with
		// ClassCastException.
		req_URI = ((HttpServletRequest)request).getRequestURI();
		
		if(clientInfo == null) clientInfo = "";
		
		// 서블릿 컨테이너가 가진 RequestDispatcher 인스턴스가 없을 경우 forward 를 실행하지 않는다.
		if(originRD == null){
			Logger.error(clientInfo, req_URI, "dispacher", "RequestDispacher 수행을 위한 인스턴스가 null 입니다. forward 를 진행 할 수 없습니다.");
			return;
		}

		// 요청 중에는 <code>_shttp_ts2mode_</code> 속성을 "1" 로 설정한다.
		request.setAttribute("_shttp_ts2mode_", "1");
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// 가. 대상 Request가 HttpServletRequestWrapper 객체 인스턴스일 경우, 
		//     ParametersRebuildLevel 이 3 이상이면 래퍼를 벗겨 DynamicRequest 객체를 찾는다.
		//
		HttpServletRequestWrapper w_req = null;
		HttpServletRequest       req   = (HttpServletRequest)request;
		
		if (request instanceof HttpServletRequestWrapper)
		{
			w_req = (HttpServletRequestWrapper)request;
			// Below level 3 no unwrapping happens, so the DynamicRequest path is taken only when
			// it is the outermost wrapper.
			if (EnvSetup.ParametersRebuildLevel >= 3)
			{
				while(!(w_req instanceof DynamicRequest))
				{
					// Walks the getRequest() chain until a DynamicRequest is found or a
					// non-wrapper is reached.
					w_req = (w_req.getRequest() instanceof HttpServletRequestWrapper) ? (HttpServletRequestWrapper)w_req.getRequest() : null;
	
					if (w_req == null)
						break;
				}
	
				// If no DynamicRequest is found, the outer wrapper is used, so req is never null
				// after this block.
				if (w_req == null)
					w_req = (HttpServletRequestWrapper)request;
			}
			req = w_req;
		}

		// The parameter-rewriting path needs both a non-empty queryString and a DynamicRequest;
		// otherwise the request is forwarded unchanged.
		if( (queryString!=null) &&!queryString.equals("")
			&& (req != null) 
			&& (req instanceof DynamicRequest))
		{
			// The dispatcher's parameters go first, e.g. queryString "a=1" and original "b=2" give
			// "a=1&b=2". A null or empty original gives just "a=1", with no trailing "&".
			DynamicRequest	dynaRequest = (DynamicRequest)req;
			
			// 가. request 객체의 원래 쿼리스트링을 쿼리 스트링 변경전에 변수에 임시적으로 보관한다.
			String originQueryString = dynaRequest.getQueryString();			
			
			// 나. 쿼리스트링을 변경시킨다.
			if(originQueryString != null && !originQueryString.equals(""))
				dynaRequest.setQueryString(queryString + "&"+originQueryString);
			
			else
				dynaRequest.setQueryString(queryString);
			
			// 다. 변경된 쿼리스트링으로 파라메터를 재조립한다.
			try
			{
				Logger.notice(clientInfo, req_URI, "dispacher", "Request 객체의 동적 파라메터를 재 조립합니다.");
				
				// A parse failure is only logged, and the forward still runs with the changed
				// query string.
				dynaRequest.getAndPostDataParse();
			}
			catch (Exception ex)
			{
				Logger.error(clientInfo, req_URI, "dispacher", "RequestDispacher 를 통해 동적으로 할당된 파라메터를 조립하는 도중 오류가 발생했습니다.(method : forward) 상세 오류 : "+Util.getTraceString(ex));
			}
			Logger.info(clientInfo, req_URI, "dispacher", "SecureRequestDispacher 에 의한 특수 forward 를 수행합니다.");
			
			if (request != null) Logger.debug(clientInfo, req_URI, "dispacher", ">> Request : " + request.getClass().toString());
			if (response != null) Logger.debug(clientInfo, req_URI, "dispacher", ">> Response : " + response.getClass().toString());
			

			// 라. 원래 컨테이너에게 요청 위임
			try {
			    // Discards buffered output and headers. On a committed response this throws, and
			    // the exception is ignored.
			    response.reset(); // 응답 버퍼 초기화.
			} catch (Exception e) {
			}
			// An exception from the container skips the query string restore and the attribute
			// removal that follow.
			originRD.forward(request, response);
			try {
			    // getWriter throws IllegalStateException once getOutputStream has been used, so
			    // the stream is flushed instead.
			    response.getWriter().flush();
			} catch (IllegalStateException e) {
			    response.getOutputStream().flush();
			}
			
			// 마. request 객체의 변경된 쿼리스트링을 원래대로 복구 한다.
			dynaRequest.setQueryString(originQueryString);
			
			// 바. 복구된 쿼리스트링으로 파라메터를 다시 조립한다.
			try
			{
				// Re-parses from the saved query string (possibly null) so the caller sees its own
				// parameters again after the forward.
				dynaRequest.getAndPostDataParse();
				
				Logger.info(clientInfo, req_URI, "dispacher", "변경된 파라메터를 복구 후  forward 를 종료합니다.");
			}
			catch (Exception ex)
			{
				Logger.error(clientInfo, req_URI, "dispacher", "RequestDispacher 를 통해 동적으로 할당된 파라메터를 원래대로 복원 하는 도중 오류가 발생했습니다.(method : forward) 상세 오류 : "+Util.getTraceString(ex));
			}
			
		}
		else
		{
			Logger.info(clientInfo, req_URI, "dispacher", "SecureRequestDispacher 에 의한 일반 forward 를 수행합니다.");
			
			if (request != null) Logger.debug(clientInfo, req_URI, "dispacher", ">> Request : " + request.getClass().toString());
			if (response != null) Logger.debug(clientInfo, req_URI, "dispacher", ">> Response : " + response.getClass().toString());
			
			originRD.forward(request, response);
		}
		////////////////////////////////////////////////////////////////////////////////////////////
		request.removeAttribute("_shttp_ts2mode_");

	}

	
	/* (non-Javadoc)
	 * @see javax.servlet.RequestDispatcher#include(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	public void include(ServletRequest request, ServletResponse response)	throws IOException, ServletException {
		clientInfo = (String	)request.getAttribute("_shttp_client_info_");
		req_URI = ((HttpServletRequest)request).getRequestURI();

		if(clientInfo == null) clientInfo = "";


		// 서블릿 컨테이너가 가진 RequestDispatcher 인스턴스가 없을 경우 include 를 실행하지 않는다.
		if(originRD == null){
			Logger.error(clientInfo, req_URI, "dispacher", "RequestDispacher 수행을 위한 인스턴스가 null 입니다. include 를 진행 할 수 없습니다.");
			return;
		}

		// 요청 중에는 <code>_shttp_ts2mode_</code> 속성을 "1" 로 설정한다.
		request.setAttribute("_shttp_ts2mode_", "1");
	
		///////////////////////////////////////////////////////////////////////////////////////////////////////
		// 가. 대상 Request가 HttpServletRequestWrapper 객체 인스턴스일 경우, 
		//     ParametersRebuildLevel 이 3 이상이면 래퍼를 벗겨 DynamicRequest 객체를 찾는다.
		//
		HttpServletRequestWrapper w_req = null;
		HttpServletRequest       req   = (HttpServletRequest)request;
		
		if (request instanceof HttpServletRequestWrapper)
		{
			w_req = (HttpServletRequestWrapper)request;
			if (EnvSetup.ParametersRebuildLevel >= 3)
			{
				while(!(w_req instanceof DynamicRequest))
				{
					w_req = (w_req.getRequest() instanceof HttpServletRequestWrapper) ? (HttpServletRequestWrapper)w_req.getRequest() : null;
	
					if (w_req == null)
						break;
				}
	
				if (w_req == null)
					w_req = (HttpServletRequestWrapper)request;
			}
			req = w_req;
		}

		if( (queryString!=null) && !queryString.equals("")
			&& (req != null) 
			&& (req instanceof DynamicRequest))
		{
			DynamicRequest	dynaRequest = (DynamicRequest)req;

			// 가. request 객체의 원래 쿼리스트링을 쿼리 스트링 변경전에 변수에 임시적으로 보관한다.
			String originQueryString = dynaRequest.getQueryString();			
			
			// 나. 쿼리스트링을 변경시킨다.
			if(originQueryString != null && !originQueryString.equals(""))
				dynaRequest.setQueryString(queryString + "&"+originQueryString);
			
			else
				dynaRequest.setQueryString(queryString);
			
			// 다. 변경된 쿼리스트링으로 파라메터를 재조립한다.
			try
			{
				Logger.notice(clientInfo, req_URI, "dispacher", "Request 객체의 동적 파라메터를 재 조립합니다.");
				
				dynaRequest.getAndPostDataParse();
			}
			catch (Exception ex)
			{
				Logger.error(clientInfo, req_URI, "dispacher", "RequestDispacher 를 통해 동적으로 할당된 파라메터를 조립하는 도중 오류가 발생했습니다.(method : include)");
				ex.printStackTrace();
			}
			Logger.info(clientInfo, req_URI, "dispacher", "SecureRequestDispacher 에 의한 특수 include 를 수행합니다.");
	
			if (request != null) Logger.debug(clientInfo, req_URI, "dispacher", ">> Request : " + request.getClass().toString());
			if (response != null) Logger.debug(clientInfo, req_URI, "dispacher", ">> Response : " + response.getClass().toString());
			
			// 라. 원래 컨테이너에게 요청 위임
			try {
			    // Unlike forward, the response is not reset, because include adds to what the
			    // caller already wrote. That output is flushed first.
			    response.getWriter().flush();
			} catch (IllegalStateException e) {
			    response.getOutputStream().flush();
			}
			originRD.include(request, response);
			try {
			    response.getWriter().flush();
			} catch (IllegalStateException e) {
			    response.getOutputStream().flush();
			}
			
			// 마. request 객체의 변경된 쿼리스트링을 원래대로 복구 한다.
			dynaRequest.setQueryString(originQueryString);
			
			// 바. 복구된 쿼리스트링으로 파라메터를 다시 조립한다.
			try
			{
				dynaRequest.getAndPostDataParse();
				Logger.info(clientInfo, req_URI, "dispacher", "변경된 파라메터를 복구 후  include 를 종료합니다.");
			}
			catch (Exception ex)
			{
				Logger.error(clientInfo, req_URI, "dispacher", "RequestDispacher 를 통해 동적으로 할당된 파라메터를 원래대로 복원 하는 도중 오류가 발생했습니다.(method : include)");
				ex.printStackTrace();
			}
		}
		else
		{
			Logger.info(clientInfo, req_URI, "dispacher", "SecureRequestDispacher 에 의한 일반 include 를 수행합니다.");
			
			if (request != null) Logger.debug(clientInfo, req_URI, "dispacher", ">> Request : " + request.getClass().toString());
			if (response != null) Logger.debug(clientInfo, req_URI, "dispacher", ">> Response : " + response.getClass().toString());			
			
			originRD.include(request, response);
		}
		////////////////////////////////////////////////////////////////////////////////////////////
		request.removeAttribute("_shttp_ts2mode_");
	}
	
	/**
	 * Does nothing unless EnvSetup.ObjectGCFlag is set. It logs before clearing, since the log
	 * uses clientInfo and req_URI.
	 */
	protected void finalize()
	{
		if (!EnvSetup.ObjectGCFlag)
			return;
		
		Logger.temp(clientInfo, req_URI, "gc", "@@@@ SecureRequestDispacher.class 가비지 컬렉터 수행 @@@@");
		
		originRD    = null;
		queryString = null;
		clientInfo  = null;
		req_URI     = null;
	}
}
