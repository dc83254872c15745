/*
 * A SAX handler that reads the Code and Message children of a root Result element. startElement
 * pushes one number per open element onto elementStack, and endElement pops it to decide where the
 * buffered text goes, so Code and Message count only as direct children of a root Result.
 */
package se.mitara.android.reseplaneraren.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class ResultCodeHandler extends SoapHandler
{
	StringBuilder textBuffer;
	private int code;
	private String message;
	
	public int getCode()
	{
		return code;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public Stack<Integer> elementStack;

	@Override
	public void characters(char[] chars, int start, int length)
	{
		textBuffer.append(chars, start, length);
	}
	@Override
	public void endElement(String uri, String localName, String name) 
	{
		String text = textBuffer.toString();
		
		// After a sub-element has been parsed, the result
		// must be saved.
		int element = elementStack.pop();
		
		switch (element)
		{
			case 2:
				// Integer.parseInt throws NumberFormatException when the Code text is not a plain
				// integer, for example when empty or padded with spaces.
				code = Integer.parseInt(text);
				break;
			case 3:
				message = text;
				break;
		}
		
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		
		// A fresh stack for each document keeps the depth checks starting at zero; startDocument
		// must run before any element.
		elementStack = new Stack<Integer>();
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) 
	{
		name = TravelPlannerUtils.selectForSdk(name, localName);
		// 1 = Result, 2 = Code, 3 = Message, 999 = any other element
		int stackSize = elementStack.size();
		textBuffer = new StringBuilder();
		// Size 0 means a root element; e.g. <Result><Code>0</Code></Result> pushes 1 then 2, and
		// </Code> pops 2 and stores 0 as the code.
		if ("Result".equals(name) && stackSize == 0)
		{
			elementStack.push(1);
		}
		else if ("Code".equals(name) && stackSize == 1 && elementStack.get(0) == 1)
		{
			elementStack.push(2);
		}
		else if ("Message".equals(name) && stackSize == 1 && elementStack.get(0) == 1)
		{
			elementStack.push(3);
		}
		else 
		{
			elementStack.push(999);
		}
	}
}
