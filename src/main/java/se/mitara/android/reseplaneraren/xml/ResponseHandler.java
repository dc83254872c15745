/*
 * A SAX handler that builds an ApiResponse from a reply holding Code, Message and a list of
 * transport type elements, each with Id, Name and DefaultChecked children. Flags set in
 * startElement record which element is open, and endElement stores the buffered text into the
 * response or the current ResponseItem. startDocument creates a new ApiResponse, so getResponse is
 * read after parsing ends.
 */
package se.mitara.android.reseplaneraren.xml;

import org.xml.sax.Attributes;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class ResponseHandler extends SoapHandler
{
	/**
	 * Chosen once when the class loads: TransportMode when AppSettings.testMode is set, LineType
	 * otherwise.
	 */
	private static final String TRANSPORT_TYPE_TAG = AppSettings.testMode ? "TransportMode" : "LineType";
	private boolean inCode = false;
	private boolean inMessage = false;
	private boolean inItem = false;
	private boolean inId = false;
	private boolean inName = false;
	private boolean inDefaultChecked = false;
	
	private ApiResponse response;
	private ResponseItem currentItem;
	/**
	 * Replaced at every start tag, so it holds only text since the latest opening element.
	 */
	StringBuilder textBuffer;
	
	public ApiResponse getResponse()
	{
		return response;
	}
	
	@Override
	public void characters(char[] chars, int start, int length)
	{
		textBuffer.append(chars, start, length);
	}
	@Override
	public void endElement(String uri, String localName, String name) 
	{
		// One flag is handled per end tag, in the order code, message, item; inside an item a
		// closing tag with no field flag set ends the item. E.g. </Id> clears inId, then the next
		// </LineType> finds no field flag and adds the item.
		String text = textBuffer.toString();
		
		if (inCode)
		{
			response.code = text;
			inCode = false;
		}
		else if (inMessage)
		{
			response.message = text;
			inMessage = false;
		}
		else if (inItem)
		{
			if (inId)
			{
				currentItem.id = text;
				inId = false;
			}
			else if (inName)
			{
				currentItem.name = text;
				inName = false;
			}
			else if (inDefaultChecked)
			{
				// Only the exact text "true" gives true; "True" or "1" gives false.
				currentItem.defaultChecked = "true".equals(text);
				inDefaultChecked = false;
			}
			else
			{
				inItem = false;
				response.addItem(currentItem);
				
			}
			
		}
	}
	
	@Override
	public void startDocument()
	{
		response = new ApiResponse();
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) 
	{
		name = TravelPlannerUtils.selectForSdk(name, localName);
		// Text is collected per element, so text seen before a nested start tag is discarded.
		textBuffer = new StringBuilder();
		if ("Code".equals(name))
		{
			inCode = true;
		}
		else if ("Message".equals(name))
		{
			inMessage = true;
		}
		else if (TRANSPORT_TYPE_TAG.equals(name))
		{
			inItem = true;	
			currentItem = new ResponseItem();
		}
		else if (TRANSPORT_TYPE_TAG.equals(name))
		{
			inItem = true;	
			currentItem = new ResponseItem();
		}	
		else if ("Id".equals(name))
		{
			inId = true;
		}
		else if ("Name".equals(name))
		{
			inName = true;
		}	
		else if ("DefaultChecked".equals(name))
		{
			inDefaultChecked = true;
		}	

	}
}
