/*
 * Holds one HTTP call built by SHExecutor and runs it on a supplied DefaultHttpClient. execute
 * dispatches on the verb string to doGet, doPost, doPut or doDelete. Each one builds an Apache
 * request carrying the stored headers. handleResponse then records the status, an error line and
 * the body stream, and feeds the server's Date header to the app's time keeper. Callers set URL
 * and method before execute, then read getResponseCode, getErrorMessage and getResponseStream, and
 * finish with closeResponseStream.
 */
package se.cytatia.bim.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;

public class SHRequest {
	/**
	 * Only 200 counts as success; any other code, 204 included, sets errorMessage.
	 */
	private static final int RESPONSE_CODE_OK = 200;
	private List<Cookie> cookies;
	private HttpDelete deleteRequest;
	private String errorMessage;
	private DefaultHttpClient httpClient;
	private HttpGet getRequest;
	/**
	 * Name/value headers, applied before the Header objects in headers.
	 */
	private List<NameValuePair> nvpHeaders;

	private List<Header> headers;
	private String method;

	private List<NameValuePair> params;
	private HttpEntity postBody;
	private HttpPost postRequest;
	private HttpEntity putBody;
	private HttpPut putRequest;
	private InputStream responseStream;
	/**
	 * Stays 0 until a response is handled, including when the verb matched none of the four.
	 */
	private int responseCode = 0;
	private String url;
	private HttpEntity responseStreamEntity = null;
	private UsernamePasswordCredentials userPassCredentials;

	/**
	 * constructor using DefaultHttpClient
	 */
	public SHRequest(DefaultHttpClient client) {
		// The lists start empty, so the add methods never meet null.
		this.httpClient = client;
		this.params = new ArrayList<NameValuePair>();
		this.nvpHeaders = new ArrayList<NameValuePair>();
		this.headers = new ArrayList<Header>();
	}

	private HttpResponse doDelete() throws IOException {
		// Only GET and DELETE carry params, as a query string.
		this.deleteRequest = new HttpDelete(this.getUrlWithParams());

		if (this.nvpHeaders != null) {
			for (NameValuePair nvp : this.nvpHeaders) {
				this.deleteRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}
		if (this.headers != null) {
			for (int i = 0; i < this.headers.size(); i++) {
				this.deleteRequest.addHeader(this.headers.get(i));
			}
		}

		// The Header objects are added after the name/value pairs, so for a repeated name both are
		// sent in that order.
		return this.httpClient.execute(this.deleteRequest);
	}

	private HttpResponse doGet() throws IOException {
		this.getRequest = new HttpGet(this.getUrlWithParams());
		if (this.nvpHeaders != null) {
			for (NameValuePair nvp : this.nvpHeaders) {
				this.getRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}
		if (this.headers != null) {
			for (int i = 0; i < this.headers.size(); i++) {
				this.getRequest.addHeader(this.headers.get(i));
			}
		}

		return this.httpClient.execute(this.getRequest);
	}

	private HttpResponse doPost() throws IOException {
		// POST uses the bare URL; params are not appended, only the body is sent.
		this.postRequest = new HttpPost(this.url);
		if (this.nvpHeaders != null) {
			for (NameValuePair nvp : this.nvpHeaders) {
				this.postRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}
		if (this.headers != null) {
			for (int i = 0; i < this.headers.size(); i++) {
				this.postRequest.addHeader(this.headers.get(i));
			}
		}
		if (this.postBody != null) {
			this.postRequest.setEntity(this.postBody);
		}

		return this.httpClient.execute(this.postRequest);
	}

	private HttpResponse doPut() throws IOException {
		// Like POST, PUT sends the bare URL with the stored body.
		this.putRequest = new HttpPut(this.url);

		if (this.nvpHeaders != null) {
			for (NameValuePair nvp : this.nvpHeaders) {
				this.putRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}
		if (this.headers != null) {
			for (int i = 0; i < this.headers.size(); i++) {
				this.putRequest.addHeader(this.headers.get(i));
			}
		}
		if (this.putBody != null) {
			this.putRequest.setEntity(this.putBody);
		}

		return this.httpClient.execute(this.putRequest);
	}

	/**
	 * Formats one cookie into a request header with the browser-compatible spec, e.g. key "sid"
	 * and value "abc" give a Cookie header "sid=abc".
	 */
	public static Header getCookieHeader(String key, String value) {
		List<Cookie> cookies = new ArrayList<Cookie>();
		CookieSpecBase bcs = new BrowserCompatSpec();
		BasicClientCookie c = new BasicClientCookie(key, value);
		cookies.add(c);
		List<Header> headers = bcs.formatCookies(cookies);
		// One cookie in, so the formatted list holds a single header.
		Header result = headers.get(0);

		return result;
	}

	private String getUrlWithParams() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getUrl());

		if (this.params != null && !this.params.isEmpty()) {
			if (sb.toString().contains("?")) {
				sb.append("&" + URLEncodedUtils.format(this.params, "UTF-8"));
			} else {
				sb.append("?" + URLEncodedUtils.format(this.params, "UTF-8"));
			}
		}

		return sb.toString();
	}

	private void handleResponse(HttpResponse response) throws IOException {
		this.responseCode = response.getStatusLine().getStatusCode();

		// Stores the whole status line, e.g. "HTTP/1.1 404 Not Found"; the body stream is still
		// kept for non-200 replies.
		if(responseCode != RESPONSE_CODE_OK) {
			this.errorMessage = response.getStatusLine().toString();
		}
		
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			// Stays null when the response has no entity.
			this.responseStream = entity.getContent();

		}
		// Kept so closeResponseStream can consume the entity and free the connection.
		responseStreamEntity = entity;
		
		// Synchronize the local clock with the server's Date header.
		Header[] headers = response.getAllHeaders();
		for(Header header : headers)
		{
			// The name match is case-sensitive, so only a header named exactly "Date" is used.
			if(header.getName().equals("Date"))
			{
				// RFC 1123 form; the English locale lets day and month names parse whatever the
				// device locale is.
				SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", new Locale("en"));
				oSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				try
				{
					Date dServerTime = oSimpleDateFormat.parse(header.getValue());

					// Passes the server time in epoch milliseconds together with the device's time
					// since boot, read right after parsing.
					BimConstants.getInstance().getTimeKeeper(BimConstants.getInstance().getContext()).onClockSyncSuccess(dServerTime.getTime(), 
							SystemClock.elapsedRealtime());

				}
				catch (Exception e)
				{
					// A parse or sync failure is only printed; the request still counts as done.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only stores the credentials; the do methods here do not read them.
	 */
	public void addCredentials(UsernamePasswordCredentials userPassCredentials) {
		this.userPassCredentials = userPassCredentials;
	}

	public void addHeader(Header header) {
		this.headers.add(header);
	}

	public void addHeader(String key, String value) {
		this.nvpHeaders.add(new BasicNameValuePair(key, value));
	}

	public void addParam(String key, String value) {
		this.params.add(new BasicNameValuePair(key, value));
	}

	/**
	 * Replaces the list rather than appending, so later addParam calls write into the caller's
	 * list, and a null list means no query string.
	 */
	public void addParams(List<NameValuePair> params) {
		this.params = params;
	}

	public void closeResponseStream() {

		try {
			// Needs a handled response with an entity; otherwise responseStreamEntity is null.
			// IOExceptions are ignored.
			responseStreamEntity.consumeContent();
		} catch (IOException e) {
		}
	}

	public void execute() throws IOException {
		HttpResponse response = null;
		try {
			// A null method throws NullPointerException here; an unknown verb sends nothing and
			// leaves the response fields unset.
			if (this.method.compareToIgnoreCase("GET") == 0) {
				response = this.doGet();
			} else if (this.method.compareToIgnoreCase("POST") == 0) {
				response = this.doPost();
			} else if (this.method.compareToIgnoreCase("PUT") == 0) {
				response = this.doPut();
			} else if (this.method.compareToIgnoreCase("DELETE") == 0) {
				response = this.doDelete();
			}

			if (response != null) {
				handleResponse(response);
			}
		}
		catch(Exception e) {
			// Exceptions from the client and from handleResponse reach the caller unchanged.
			throw e;
		}
	}

	public List<Cookie> getCookies() {
		return cookies;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public String getMethod() {
		return this.method;
	}

	public HttpEntity getPostBody() {
		return this.postBody;
	}

	public HttpEntity getPutBody() {
		return this.putBody;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public InputStream getResponseStream() {
		// The stream belongs to the entity and must be read before closeResponseStream consumes
		// it.
		return this.responseStream;
	}

	public String getUrl() {
		return this.url;
	}

	public void setMethod(String method) {
		this.method = method;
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
}
