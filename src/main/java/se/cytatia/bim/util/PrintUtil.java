/*
 * Debug helpers. logNetworkTraffic gathers a request's name-value pairs, either the GET parameters
 * plus the url or the parsed POST body, and builds a text line from the leading "m" entries.
 * debugRemovePrintTemplatesUtcTime reads a ticket pattern's valid time and first two colours.
 */
package se.cytatia.bim.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimNetworkMessages;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHHttpMethod;

public class PrintUtil {
	private static final boolean DEBUG = false;
	public static void logNetworkTraffic(String method, SHHttpMethod httpMethod) {
		
		List<NameValuePair> nvpl = null;
		StringBuilder logStr = null;
		try {
			// A null method, a method other than GET or POST, or any exception while collecting
			// pairs ends the call before any text is built.
			if(method == null)
				return;
			else if(method.equals(SHHttpMethod.GET)){
				nvpl = httpMethod.getParams();
				if(nvpl == null)
					nvpl = new ArrayList<NameValuePair>();
				nvpl.add(new BasicNameValuePair("url", httpMethod.getUrl()));
			}
			else if(method.equals(SHHttpMethod.POST))
				nvpl =URLEncodedUtils.parse(httpMethod.getPostBody());
			
			if(nvpl == null)
				return;
		} catch (Exception e) {
			return;
		}
			
		// The built log text is not output anywhere
		logStr = new StringBuilder(method);
		logStr.append(" ");
		// Only a leading run of pairs named "m" is appended; the first other name stops the loop,
		// so the url pair added last for GET is never included.
		for(NameValuePair nvp : nvpl){
			if(nvp.getName().equals("m")){
				logStr.append(nvp.getName());
				logStr.append("( ");
				logStr.append(BimNetworkMessages.getPrettyName(nvp.getValue()));
				logStr.append(" ) ");
				logStr.append(nvp.getValue());
				logStr.append("\n");
			}
			else
				break;
		}
		
	}

	public static void debugRemovePrintTemplatesUtcTime(String filedata,
			TicketPattern p) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		

		p.getValidTime();
		// The colour list must hold at least two entries, or get throws.
		int firstHalfColor = p.getColorList().get(0);
		int secondHalfColor = p.getColorList().get(1);
	}
}
