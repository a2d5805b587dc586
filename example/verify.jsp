<%@ page session="false" contentType="text/plain" import="cn.melneria.captcha.client.CaptchaClient" %><%
	// calls the CaptchaClient check named by "call" and prints the code it returns
	CaptchaClient client = (CaptchaClient) application.getAttribute("captchaClient");
	String call = request.getParameter("call");
	String answer = request.getParameter("answer");
	int code;
	if ("verify".equals(call)) code = client.verify(request, response, answer);
	else if ("checkCaptcha".equals(call)) code = client.checkCaptcha(request, response, answer);
	else if ("verifyPointCaptcha".equals(call)) code = client.verifyPointCaptcha(request, response);
	else if ("checkPointCaptcha".equals(call)) code = client.checkPointCaptcha(request, response);
	else if ("verifySlideCaptcha".equals(call)) code = client.verifySlideCaptcha(request, response);
	else {
		response.sendError(400, "unknown call");
		return;
	}
	out.print(code);
%>
