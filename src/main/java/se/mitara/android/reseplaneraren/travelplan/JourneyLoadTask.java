/*
 * Downloads a journey search response from the activity's current URL in the background, parses it
 * with a SAX handler into a JourneyResult, and hands the result to the activity on the UI thread.
 * onPreExecute marks the activity as loading and shows progress. onPostExecute shows an error
 * dialog or the journeys, then clears the loading and force-reload flags and the activity's
 * reference to this task. When the reply says the travel date is outside the database interval, a
 * second request fetches version info and adds the valid date range to the message.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResponseParser;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResult;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfoHandler;

class JourneyLoadTask extends AsyncTask<Void, Void, JourneyResult> {
	final TravelAlternatives alternatives;
	final boolean arrivalSearch;
	
	JourneyLoadTask(TravelAlternatives alternatives, boolean arrivalSearch) {
		super();
		this.alternatives = alternatives;
		this.arrivalSearch = arrivalSearch;
	}
	
	@Override
	protected JourneyResult doInBackground(Void... params) {
		InputStream is = null;
		try {
			is = TravelPlannerUtils.openStream(alternatives.currentUrl);
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuilder sb = new StringBuilder();
			// Lines are joined with no separator, so the newlines in the response are dropped.
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
			
			// Wrapping each Details body in CDATA makes the parser read any markup inside it as
			// plain text instead of as elements.
			String xml = sb.toString().replace("<Details>", "<Details><![CDATA[");
			xml = xml.replace("</Details>", "]]></Details>");
			InputStream xmlStream = new ByteArrayInputStream(xml.getBytes());
			SAXParserFactory spf = SAXParserFactory.newInstance();
			
			SAXParser parser = spf.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Don't resolve external entities
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features
			}
		
			JourneyResponseParser journeyHandler = new JourneyResponseParser();
			reader.setContentHandler(journeyHandler);
			
			reader.parse(new InputSource(xmlStream));
			
			JourneyResult result = journeyHandler.buildResult();
			if (result != null && result.message != null && result.message.contains("Resedatum utanf\u00f6r databasens intervall")) {
				// Load versioninfo
				is = TravelPlannerUtils.openStream(AppSettings.baseUrl + "versioninfo.asp" + "?" + AppSettings.customerParam);
				VersionInfoHandler versionHander = new VersionInfoHandler();
				// The same reader is reused with a different handler, so the version parse does
				// not touch journeyHandler.
				reader.setContentHandler(versionHander);
				reader.parse(new InputSource(is));
				VersionInfo versionInfo = versionHander.getResult();
				result.message = result.message + " " + versionInfo.validFromDate + " - " + versionInfo.validToDate;
			}
			
			return result;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} 

		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached only after one of the caught exceptions; onPostExecute turns null into the
		// default error dialog.
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		alternatives.loading  = true;
		alternatives.showProgress();
	}
	
	@Override
	protected void onPostExecute(JourneyResult result) {
		if (!isCancelled()) {
			if (result != null) {
				// The error code must be a numeric string, or parseInt throws; any value above
				// zero counts as an error.
				if (Integer.parseInt(result.errorCode) > 0) {
					// errorMessage
					if (result.message.startsWith("Resedatum utanf\u00f6r databasens intervall")) {
						ErrorDialogs.showErrorMessageWithFlag(alternatives, result.message, Integer.parseInt(result.errorCode), true);
					} else {
						ErrorDialogs.showErrorMessage(alternatives, result.message, Integer.parseInt(result.errorCode));
					}
				} else {
					if (result.journeys != null) {
						alternatives.showJourneys(result.journeys, alternatives.forceReload, arrivalSearch);
					}
				}
			} else {
				ErrorDialogs.showDefaultError(alternatives);
			}
		}
		
		// This cleanup runs whatever the outcome, so a later search can start a new task.
		alternatives. loading  = false;
		alternatives. forceReload = false;
		alternatives.hideProgress();
		alternatives.loadTask = null;
	}
}
