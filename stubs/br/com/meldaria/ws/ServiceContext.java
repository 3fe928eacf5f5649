/*
 * Stand-in for the platform's ServiceContext: the context of one service call. It carries the
 * request body (XML element, or raw JSON text), the response body element the service fills, and
 * the servlet context and HTTP request of the call. The host program builds it and sets what it has.
 */
package br.com.meldaria.ws;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

public class ServiceContext {

	private final Element requestBody;
	private Element responseBody;
	private String jsonRequestBody;
	private ServletContext servletContext;
	private HttpServletRequest httpRequest;

	public ServiceContext(Element requestBody) {
		this.requestBody = requestBody;
	}

	/** The request XML body (children such as 'criterio' and 'parametros'). */
	public Element getRequestBody() {
		return requestBody;
	}

	/** The response body element, created on first use and kept for the whole call. */
	public Element getBodyElement() {
		if (responseBody == null) {
			responseBody = new Element("responseBody");
		}
		return responseBody;
	}

	public String getJsonRequestBody() {
		return jsonRequestBody;
	}

	public void setJsonRequestBody(String jsonRequestBody) {
		this.jsonRequestBody = jsonRequestBody;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}
}
