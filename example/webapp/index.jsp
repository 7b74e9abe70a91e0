<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.io.*" %><%
    request.setCharacterEncoding("UTF-8");
    String ctype = request.getContentType();
    StringBuffer body = new StringBuffer();
    if (ctype != null && !ctype.startsWith("application/x-www-form-urlencoded")) {
        BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) body.append(line).append('\n');
    }
%><html><body>
<p>query=<%= request.getQueryString() %></p>
<% for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) { String n = (String) e.nextElement(); %>
<p>param <%= n %>=<%= request.getParameter(n) %></p>
<% } %>
<% for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();) { String n = (String) e.nextElement(); if (n.toLowerCase().startsWith("client-")) { %>
<p>header <%= n %>=<%= request.getHeader(n) %></p>
<% } } %>
<p>body=<%= body %></p>
</body></html>
