/*
 * Shows non-urgent info messages as one scrolling line and raises urgent ones in their own screen.
 * On each resume it fetches fresh messages in the background if more than a minute has passed
 * since the last successful fetch. Otherwise it reuses the copy cached as JSON in the "prefs"
 * preferences. Fetched messages are cached before display, because the displayed text is always
 * rebuilt from that cache. Tapping the line opens the full list from the same cache.
 */
package se.mitara.android.reseplaneraren.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ScrollableTextView;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.info.xml.InfoMessage;
import se.mitara.android.reseplaneraren.info.xml.InfoMessages;
import se.mitara.android.reseplaneraren.info.xml.InfoMessagesParser;
import se.mitara.android.reseplaneraren.info.xml.InfoMessagesResponse;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class UrgentInfoFragment extends Fragment implements View.OnClickListener {

	private SharedPreferences prefs;
	private ScrollableTextView messageView;

	/**
	 * Returns 0 if no fetch has ever succeeded, so the first resume always fetches.
	 */
	private long getLastUpdated() {
		prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getLong("last_updated_infomessages", 0);
	}

	private void saveLastUpdated() {
		prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("last_updated_infomessages", System.currentTimeMillis());
		editor.apply();
	}

	/**
	 * Example: a fetch that succeeded at T ms is reused on a resume at T+60000 and fetched again
	 * at T+60001, since the test is strictly greater.
	 */
	private void refreshIfStale() {
		if (System.currentTimeMillis() - getLastUpdated() > 60000) {
			new InfoMessagesLoadTask().execute();
		} else {
			showMessages(loadMessages());
		}
	}

	/**
	 * The list must be stored first: buildMessageText reads the cache, not this argument, and
	 * apply updates the in-memory preferences at once.
	 */
	void showMessages(ArrayList<InfoMessage> msgs) {
		storeMessages(msgs);
		messageView.setText(buildMessageText());
	}

	@Override
	public void onClick(View v) {
		ArrayList<InfoMessage> messages = loadMessages();

		// Nothing opens when the cache is empty, so the list screen only ever receives messages.
		if (messages == null || messages.isEmpty()) {
			return;
		}

		Intent intent = new Intent(getActivity(), InfoMessagesActivity.class);
		intent.putExtra("messages", messages);
		startActivity(intent);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.urgent_message, container, false);

		messageView = (ScrollableTextView) v.findViewById(R.id.main_info_message_text);
		// The view must exist before onResume, which writes into it through refreshIfStale.
		messageView.setOnClickListener(this);

		return v;
	}

	public void onResume() {
		super.onResume();
		refreshIfStale();		
	}
	
	void storeMessages(ArrayList<InfoMessage> messages) {
		String json = new Gson().toJson(messages, new UrgentInfoMessageListType(this).getType());
		SharedPreferences prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("last_info_messages", json);
		editor.apply();
	}

	/**
	 * Joins the texts of cached non-urgent messages with eight spaces: for non-urgent "B" and "C"
	 * and urgent "A" the result is "B        C", and with no non-urgent message it is empty.
	 */
	private String buildMessageText() {
		String messageText = "";
		for(InfoMessage msg : loadMessages()) {
			if(!msg.urgent) {
				if(messageText.equals("")) {
					messageText = msg.text;
				} else {
					messageText += "        " + msg.text;
				}
			}
		}

		return messageText;
	}

	ArrayList<InfoMessage> loadMessages() {
		String json = ReseplanerarenApplication.getAppContext()
				.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("last_info_messages", "");
		// Gson yields null for the empty default string, so a cache that was never filled reads as
		// an empty list.
		ArrayList<InfoMessage> messages = new Gson().fromJson(json, new InfoMessageListType(this).getType());
		if(messages == null)
			return new ArrayList<InfoMessage>();
		return messages;
	}

	/**
	 * Arrays of any length other than three are ignored, and the middle marker is not read. Only a
	 * case number above the one last confirmed in UrgentInfomessage opens the screen: with 41
	 * stored, 42 is shown and 41 or 40 are not. Until the user confirms, the same case shows again
	 * after each fetch. A case number that is not a decimal long makes parseLong throw
	 * NumberFormatException.
	 */
	public void showUrgentMessage(String[] results) {
		if(results.length != 3)
			return;

		long caseno = Long.parseLong(results[2]);
		long lastCase = prefs.getLong("LAST_URGENT_CASENO", -1);

		if (lastCase < caseno){
			Intent intent = new Intent(ReseplanerarenApplication.getAppContext(), UrgentInfomessage.class);

			intent.putExtra("message", results[0]);
			intent.putExtra("CASENO", caseno);
			startActivityForResult(intent, 0);
		} 
	}

	protected class InfoMessagesLoadTask extends AsyncTask<Void, String, ArrayList<InfoMessage>> {
		String pendingText = "";

		/**
		 * Returns null when the download or parsing fails, or when the parser's result or its
		 * messages are null, and the list otherwise; onPostExecute treats null as failure and an
		 * empty list as a real answer.
		 */
		@Override
		protected ArrayList<InfoMessage> doInBackground(Void... params) {
			InputStream in = null;
			InputSource is;
			try {
				in = TravelPlannerUtils.openStream(AppSettings.baseUrl + "infomessage.asp?" + AppSettings.customerParam + "&lang=" + AppSettings.getLanguageCode());

				// Get a SAXParser from the SAXParserFactory
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				// Get the XMLReader of the SAXParser we created
				XMLReader reader = sp.getXMLReader();

				// Don't resolve external entities in the downloaded XML
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// The parser doesn't support these features; keep its defaults
				}
				
				// Create a new ContentHandler and apply it to the XML-Reader
				InfoMessagesParser xmlHandler = new InfoMessagesParser();
				reader.setContentHandler(xmlHandler);
				
				// Parse the xml-data from our URL
				is = new InputSource(in);
				reader.parse(is);

				// Parsing has finished, the handler now provides the parsed data
				InfoMessagesResponse parsedExampleDataSet =
						xmlHandler.getResult();
				
				if(parsedExampleDataSet != null && parsedExampleDataSet.messages != null) {
					InfoMessages messages = parsedExampleDataSet.messages;
					
					in.close();
					return messages.getMessages();
				} else {
					in.close();
					return null;
				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<InfoMessage> messages) {
			// A fragment that has left its screen can't open the urgent message. Nothing is saved,
			// so the next resume fetches again.
			if(!isAdded())
				return;
			// On failure the cached messages stay on screen and the timestamp is not touched, so
			// the next resume tries again.
			if(messages != null) {
				if(messages.isEmpty()) {
					// An empty answer still overwrites the cache, clearing the old messages.
					showMessages(new ArrayList<InfoMessage>());
				} else {
					for(InfoMessage msg : messages) {
						if(msg.urgent) {
							// Built with three entries so it passes showUrgentMessage's length
							// check; each urgent message in one fetch can open its own screen.
							showUrgentMessage(new String[]{msg.text + " ", "urgent", msg.caseNo});
						}
					}
					showMessages(messages);	
				}

				// Saved for empty and non-empty answers alike, which starts the next one-minute
				// window.
				saveLastUpdated();
			} else {
				showMessages(loadMessages());
			}
		}
	}
}
