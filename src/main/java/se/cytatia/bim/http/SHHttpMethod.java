/*
 * Collects what one HTTP call needs — URL, verb, query parameters, headers, cookie headers, a POST
 * or PUT body, and optional credentials and auth scope — for SHExecutor.execute to copy onto an
 * SHRequest. The list fields stay null until the first add call, and SHExecutor reads null as
 * nothing to add. Setters replace a list or body outright, and getters return the stored objects
 * themselves, so changing a returned list changes this method.
 */
package se.cytatia.bim.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.message.BasicNameValuePair;

public class SHHttpMethod 
{
	/**
	 * SHRequest compares the verb ignoring case, so "get" behaves like GET.
	 */
	public static String DELETE = "DELETE";
	public static String GET = "GET";
	public static String POST = "POST";
	public static String PUT = "PUT";
	
	private String url = null;
	private String method = null;
	/**
	 * Once non-null, even if empty, SHExecutor sends params instead of any body.
	 */
	private List<NameValuePair> params = null;
	private List<NameValuePair> headers = null;
	/**
	 * Whole Header objects, such as one from SHRequest.getCookieHeader.
	 */
	private List<Header> cookies = null;
	
	private HttpEntity postBody = null;
	private HttpEntity putBody = null;
	private UsernamePasswordCredentials mCredentials = null;
	private AuthScope mAuthScope = null;
	/**
	 * A null URL is accepted here; SHExecutor.execute rejects it.
	 */
	public SHHttpMethod(String uri, String method)
	{
		this.url = uri;
		this.method = method;
	}
	
	public void addCookies(Header header)
	{
		// Created on first add, so getCookies stays null when no cookie was added.
		if(cookies == null)
		{
			this.cookies = new ArrayList<Header>();
		}
		
		cookies.add(header);
	}
	
	public void addHeaders(String key, String value)
	{
		if(headers == null)
		{
			headers = new ArrayList<NameValuePair>();
		}
		
		// Duplicate keys are kept; each pair becomes its own header.
		headers.add(new BasicNameValuePair(key, value));
	}
	
	public void addParam(String key, String value)
	{
		if(params == null)
		{
			params = new ArrayList<NameValuePair>();
		}
		
		// Order is kept in the query string, e.g. a=1 then b="x y" gives "?a=1&b=x+y".
		params.add(new BasicNameValuePair(key, value));
	}
	public AuthScope getAuthScope() {
		return mAuthScope;
	}
	public List<Header> getCookies() {
		return cookies;
	}

	public List<NameValuePair> getHeaders() {
		return headers;
	}

	public String getMethod() {
		return this.method;
	}

	public List<NameValuePair> getParams() {
		return this.params;
	}

	public HttpEntity getPostBody() {
		return this.postBody;
	}

	public HttpEntity getPutBody() {
		return this.putBody;
	}

	public String getUrl() {
		return this.url;
	}
	
	public UsernamePasswordCredentials getUsernamePasswordCredentials(){
		return mCredentials;
	}
	
	public void setAuthScope(String hostIP, int port) {
		this.mAuthScope = new AuthScope(hostIP, port);
	}

	public void setCookies(List<Header> cookies) {
		// Passing null clears the cookies, since SHExecutor skips a null list.
		this.cookies = cookies;
	}

	public void setHeaders(List<NameValuePair> headers) {
		this.headers = headers;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}

	public void setPostBody(HttpEntity postBody) {
		this.postBody = postBody;
	}

	public void setPutBody(HttpEntity putBody) {
		this.putBody = putBody;
	}

	public void setUrl(String url) {
		this.url = url;
	}


	public void setUsernamePasswordCredentials(String username, String pwd){
		mCredentials = new UsernamePasswordCredentials(username, pwd );

	}

	@Override
	public String toString()
	{
		// Lists the url and method, then only the non-null bodies, params, headers and cookies;
		// each entry ends with ", ".
		StringBuffer sb = new StringBuffer();
		
		sb.append("\nhbHttpMethod{");
			sb.append(this.url + ", " + this.method + ", ");
			if(this.postBody != null)
			{
				sb.append(this.postBody + ", ");
			}
			
			if(this.putBody != null)
			{
				sb.append(this.putBody + ", ");
			}
			
			if(this.params != null)
			{
				for(NameValuePair n : this.params)
				{
					sb.append(n.getName() + ": " + n.getValue() + ", ");
				}
			}
			
			if(this.headers != null)
			{
				for(NameValuePair n : this.headers)
				{
					sb.append(n.getName() + ": " + n.getValue() + ", ");
				}
			}
			
			if(this.cookies != null)
			{
				for(Header n : this.cookies)
				{
					sb.append(n.getName() + ": " + n.getValue() + ", ");
				}
			}
		sb.append("}");
		
		return sb.toString();
	}

}
