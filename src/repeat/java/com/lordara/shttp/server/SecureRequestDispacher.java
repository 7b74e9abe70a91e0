/*
 * Wraps a container RequestDispatcher so that a query string fixed at construction is merged into
 * the request's parameters for the length of a forward or include. With a non-null dispatcher,
 * each call sets the _shttp_ts2mode_ attribute and looks for a DynamicRequest in the wrapper
 * chain. It then puts the stored query string in front of the request's current one and reparses
 * parameters before dispatching. After the target returns, the output is flushed, the original
 * query string is restored and parameters are parsed again. Without a stored query string or a
 * DynamicRequest, the call passes straight to the wrapped dispatcher.
 */
package com.lordara.shttp.server;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecureRequestDispacher implements RequestDispatcher, Serializable{

	/**
	 * When this is null, both forward and include log an error and return without dispatching or
	 * touching the request.
	 */
	private RequestDispatcher originRD = null;
	private String queryString = null;
	/**
	 * Filled from the request on each call and used only in log lines; because these are instance
	 * fields, they hold the values from the latest call.
	 */
	private String clientInfo = "";
	private String req_URI= "";
	
	public SecureRequestDispacher(RequestDispatcher originRD, String queryString) {
		this.originRD = originRD;
		this.queryString = queryString;
	}
	public void forward(ServletRequest request, ServletResponse response) throws java.io.IOException,ServletException {
		
		clientInfo = (String)request.getAttribute("_shttp_client_info_");
		// Casts to HttpServletRequest without checking, so a request that is not HTTP fails here
		// with ClassCastException.
		req_URI = ((HttpServletRequest)request).getRequestURI();
		if ( clientInfo == null ) clientInfo = "";
		
		if ( originRD == null ) {
		    Logger.error(clientInfo,req_URI,"dispacher","RequestDispacher 수행을 위한 인스턴스가 null 입니다. forward 를 진행 할 수 없습니다.");
			return;
		}
		// The marker stays on the request during the dispatch; it is removed at the end of the
		// method only if no exception escapes before that.
		request.setAttribute("_shttp_ts2mode_","1");
		DynamicRequest req = null;
	    Object o = (HttpServletRequest)request;
		if ( request instanceof HttpServletRequestWrapper ){
			HttpServletRequestWrapper w_req = (HttpServletRequestWrapper)request;
			// At ParametersRebuildLevel 3 or higher, the loop walks inward through nested wrappers
			// until one implements DynamicRequest, and falls back to the outermost request if none
			// does. Example: A wraps B, B wraps C, and only B is a DynamicRequest, so A is checked
			// and B is chosen. Below level 3, only the outermost wrapper is checked.
			if ( EnvSetup.ParametersRebuildLevel >= 3 ){
				while(true){
			    	if ( w_req instanceof DynamicRequest ) break;
					w_req = ( w_req.getRequest() instanceof HttpServletRequestWrapper ) ? (HttpServletRequestWrapper)w_req.getRequest() : null;
				    if ( w_req == null ) break;
				}
				if ( w_req == null ){
					w_req = (HttpServletRequestWrapper)request;
				}
			}
			o = w_req;
		}
		// The merging path needs a non-empty stored query string and a target that is a
		// DynamicRequest; anything else takes the plain forward below.
		if (queryString != null && !queryString.equals("") && o != null && o instanceof DynamicRequest ) {
			req = (DynamicRequest) o;
			String originQueryString = req.getQueryString();
			// Example: stored a=1 with original b=2 becomes a=1&b=2, and with a null or empty
			// original it becomes just a=1.
			if ( originQueryString != null && !originQueryString.equals("") ){
				req.setQueryString(queryString+"&"+originQueryString);	
			}else{
				req.setQueryString(queryString);	
			}
			try{
				Logger.notice(clientInfo,req_URI,"dispacher","Request 객체의 동적 파라메터를 재 조립합니다.");
		    	// A parse failure is only logged; the forward still goes ahead with whatever
		    	// parameters the request now holds.
		    	req.getAndPostDataParse();
			}catch(Exception ex){
			    Logger.error(clientInfo,req_URI,"dispacher","RequestDispacher 를 통해 동적으로 할당된 파라메터를 조립하는 도중 오류가 발생했습니다.(method : forward) 상세 오류 : " + Util.getTraceString(ex));
			}
			Logger.info(clientInfo,req_URI,"dispacher","SecureRequestDispacher 에 의한 특수 forward 를 수행합니다.");
	    	if  (request != null )  Logger.debug(clientInfo,req_URI,"dispacher",">> Request : " + request.getClass().toString());
	    	if  (response != null )  Logger.debug(clientInfo,req_URI,"dispacher",">> Response : " + response.getClass().toString());
			// Clears buffered output and headers before forwarding; the exception reset throws on
			// an already committed response is ignored.
			try{response.reset();}catch(Exception e){}
			originRD.forward(request, response);
			// Flushes through the writer, or through the output stream when getWriter throws
			// IllegalStateException because the stream was already obtained.
			try{response.getWriter().flush();}catch(IllegalStateException e){response.getOutputStream().flush();}
			// Restores the original query string, which may be null, and reparses so the caller
			// sees its own parameters again.
			req.setQueryString(originQueryString);
			try{
		    	req.getAndPostDataParse();
				Logger.info(clientInfo,req_URI,"dispacher","변경된 파라메터를 복구 후  forward 를 종료합니다.");
			}catch(Exception ex){
			    Logger.error(clientInfo,req_URI,"dispacher","RequestDispacher 를 통해 동적으로 할당된 파라메터를 원래대로 복원 하는 도중 오류가 발생했습니다.(method : forward) 상세 오류 : " + Util.getTraceString(ex));
			}
		}else{
			Logger.info(clientInfo,req_URI,"dispacher","SecureRequestDispacher 에 의한 일반 forward 를 수행합니다.");
	    	if  (request != null )  Logger.debug(clientInfo,req_URI,"dispacher",">> Request : " + request.getClass().toString());
	    	if  (response != null )  Logger.debug(clientInfo,req_URI,"dispacher",">> Response : " + response.getClass().toString());
			originRD.forward(request, response);
		}
		request.removeAttribute("_shttp_ts2mode_");
	}

	/**
	 * Same flow as forward, but the response is not reset and is flushed both before and after the
	 * include; parse errors print the stack trace instead of adding it to the log message.
	 */
	public void include(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		
		clientInfo = (String)request.getAttribute("_shttp_client_info_");
		req_URI = ((HttpServletRequest)request).getRequestURI();
		if ( clientInfo == null ) clientInfo = "";
		
		if ( originRD == null ) {
		    Logger.error(clientInfo,req_URI,"dispacher","RequestDispacher 수행을 위한 인스턴스가 null 입니다. include 를 진행 할 수 없습니다.");
			return;
		}
		request.setAttribute("_shttp_ts2mode_","1");
		DynamicRequest req = null;
	    Object o = (HttpServletRequest)request;
		if ( request instanceof HttpServletRequestWrapper ){
			HttpServletRequestWrapper w_req = (HttpServletRequestWrapper)request;
			if ( EnvSetup.ParametersRebuildLevel >= 3 ){
				while(true){
			    	if ( w_req instanceof DynamicRequest ) break;
					w_req = ( w_req.getRequest() instanceof HttpServletRequestWrapper ) ? (HttpServletRequestWrapper)w_req.getRequest() : null;
				    if ( w_req == null ) break;
				}
				if ( w_req == null ){
					w_req = (HttpServletRequestWrapper)request;
				}
			}
			o = w_req;
		}
		if (queryString != null && !queryString.equals("") && o != null && o instanceof DynamicRequest ) {
			req = (DynamicRequest) o;
			String originQueryString = req.getQueryString();
			if ( originQueryString != null && !originQueryString.equals("") ){
				req.setQueryString(queryString+"&"+originQueryString);	
			}else{
				req.setQueryString(queryString);	
			}
			try{
				Logger.notice(clientInfo,req_URI,"dispacher","Request 객체의 동적 파라메터를 재 조립합니다.");
		    	req.getAndPostDataParse();
			}catch(Exception ex){
			    Logger.error(clientInfo,req_URI,"dispacher","RequestDispacher 를 통해 동적으로 할당된 파라메터를 조립하는 도중 오류가 발생했습니다.(method : include)");
			    ex.printStackTrace();
			}
			Logger.info(clientInfo,req_URI,"dispacher","SecureRequestDispacher 에 의한 특수 include 를 수행합니다.");
	    	if  (request != null )  Logger.debug(clientInfo,req_URI,"dispacher",">> Request : " + request.getClass().toString());
	    	if  (response != null )  Logger.debug(clientInfo,req_URI,"dispacher",">> Response : " + response.getClass().toString());
			// Flushing first sends the caller's pending output ahead of the included content.
			try{response.getWriter().flush();}catch(IllegalStateException e){response.getOutputStream().flush();}
			originRD.include(request, response);
			try{response.getWriter().flush();}catch(IllegalStateException e){response.getOutputStream().flush();}
			req.setQueryString(originQueryString);
			try{
		    	req.getAndPostDataParse();
				Logger.info(clientInfo,req_URI,"dispacher","변경된 파라메터를 복구 후  include 를 종료합니다.");
			}catch(Exception ex){
			    Logger.error(clientInfo,req_URI,"dispacher","RequestDispacher 를 통해 동적으로 할당된 파라메터를 원래대로 복원 하는 도중 오류가 발생했습니다.(method : include)");
			    ex.printStackTrace();
			}
		}else{
			Logger.info(clientInfo,req_URI,"dispacher","SecureRequestDispacher 에 의한 일반 include 를 수행합니다.");
	    	if  (request != null )  Logger.debug(clientInfo,req_URI,"dispacher",">> Request : " + request.getClass().toString());
	    	if  (response != null )  Logger.debug(clientInfo,req_URI,"dispacher",">> Response : " + response.getClass().toString());
			originRD.include(request, response);
		}
		request.removeAttribute("_shttp_ts2mode_");
	}

    /**
     * Like the response finalize: it logs and clears fields only when EnvSetup.ObjectGCFlag is
     * true.
     */
    protected void finalize() {
  		if (EnvSetup.ObjectGCFlag == false) return;
        Logger.temp(clientInfo,req_URI,"gc","@@@@ SecureRequestDispacher.class 가비지 컬렉터 수행 @@@@");
        originRD = null;
		queryString = null;
		clientInfo = null;
		req_URI= null;
    }
}
