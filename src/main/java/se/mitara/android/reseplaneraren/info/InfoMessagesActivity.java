/*
 * Lists the full text of every info message passed in through the "messages" extra, one row each.
 * UrgentInfoFragment starts this screen only with a non-empty list read from its cache. The
 * adapter serves rows straight from that list and reuses rows through a holder kept in the view
 * tag.
 */
package se.mitara.android.reseplaneraren.info;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.info.xml.InfoMessage;

public class InfoMessagesActivity extends BaseActivity {

	private List<InfoMessage> messages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_messages_activity);
		ListView msgListView = (ListView) findViewById(R.id.list);

		setTitle(R.string.info_messages_activity_title);
		
		// The extra is read as Serializable and cast without a check; it expects the list the
		// fragment put under this key.
		messages = (List<InfoMessage>) getIntent().getSerializableExtra("messages");
		
		msgListView.setAdapter(new InfoMessageAdapter(messages, this));
	}

	public class InfoMessageAdapter extends BaseAdapter {

		private final List<InfoMessage> messages;
		private LayoutInflater inflater;

		public InfoMessageAdapter(List<InfoMessage> messages, Context context) {
			this.messages = messages;
			inflater = ((Activity) context).getLayoutInflater();
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public InfoMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InfoMessageViewHolder holder;

			View row = convertView;

			// A new row is inflated only when there is none to recycle; otherwise the holder
			// stored in its tag avoids repeating the findViewById lookup.
			if (row == null) {
				row = inflater.inflate(R.layout.info_message_item, parent, false);

				holder = new InfoMessageViewHolder();
				holder.text = (TextView) row.findViewById(android.R.id.text1);

				row.setTag(holder);
			} else {
				holder = (InfoMessageViewHolder) row.getTag();
			}

			InfoMessage msg = getItem(position);
			holder.text.setText(msg.text);

			return row;
		}

		private class InfoMessageViewHolder {
			public TextView text;
		}
	}
}
