/*
 * Holds a parsed reply: a code, a message and the ResponseItem entries that ResponseHandler adds
 * one by one.
 */
package se.mitara.android.reseplaneraren.xml;

import java.util.ArrayList;
import java.util.List;

public class ApiResponse
{
	public String code = "";
	public String message = "";
	
	List<ResponseItem> items = new ArrayList<ResponseItem>();
	
	public void addItem(ResponseItem item)
	{
		items.add(item);
	}

	@Override
	public String toString()
	{
		// Code and message first, then one line per item.
		String s = "code:" + this.code + "\n Message:" + this.message + "\n" ;
		
		for (ResponseItem item : items)
		{
			s += item.toString() + "\n";
		}
		return s;
	}

	public List<ResponseItem> getItems()
	{
		return this.items;
	}
}
