package sectionlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

import oak.widget.SectionListView;
import sections.SectionItem;

/**
 * Adapter for a SectionListView. Items keep the order they are added in; each run of items with
 * the same getSection() is a section with that title. A row's in-row section header (the TextView
 * android.R.id.text1 in the row) shows the title on a section's first row only, and the list's
 * pinned header shows the title of the section at the top.
 */
public abstract class SectionedAdapter<T extends SectionItem> extends BaseAdapter implements SectionIndexer,
		SectionListView.PinnedHeaderAdapter {

	private final ArrayList<T> items = new ArrayList<T>();
	private final ArrayList<String> sectionTitles = new ArrayList<String>();
	private final ArrayList<Integer> sectionStarts = new ArrayList<Integer>();

	/** The row view for the item at position, without its section header. */
	public abstract View getRowView(int position, View convertView, ViewGroup parent);

	/** Adds items after those already there. */
	public void addLines(ArrayList<T> lines) {
		items.addAll(lines);
		buildSections();
	}

	public void clear() {
		items.clear();
		buildSections();
	}

	private void buildSections() {
		sectionTitles.clear();
		sectionStarts.clear();
		String current = null;
		for (int i = 0; i < items.size(); i++) {
			String section = items.get(i).getSection();
			if (section == null) {
				section = "";
			}
			if (i == 0 || !section.equals(current)) {
				sectionTitles.add(section);
				sectionStarts.add(i);
				current = section;
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getRowView(position, convertView, parent);
		bindSectionHeader(view, position, isSectionStart(position));
		return view;
	}

	/** Whether the item at position is the first of its section. */
	public boolean isSectionStart(int position) {
		return sectionStarts.contains(position);
	}

	/** Shows the row's in-row section header on a section's first row and hides it elsewhere. */
	protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
		setSectionHeaderVisibility(view, position, displaySectionHeader);
	}

	protected void setSectionHeaderVisibility(View header, int position, boolean isSectionHeader) {
		View title = header.findViewById(android.R.id.text1);
		if (title == null) {
			return;
		}
		if (isSectionHeader) {
			title.setVisibility(View.VISIBLE);
			if (title instanceof TextView) {
				((TextView) title).setText(getSectionTitles()[getSectionForPosition(position)]);
			}
		} else {
			title.setVisibility(View.GONE);
		}
	}

	/** Sets the pinned header's text to the title of the section at position. */
	public void bindSectionHeader(View header, int position, int headerState) {
		View title = header instanceof TextView ? header : header.findViewById(android.R.id.text1);
		if (title instanceof TextView) {
			((TextView) title).setText(getSectionTitles()[getSectionForPosition(position)]);
		}
	}

	@Override
	public void configureHeaderView(View header, int position, int state) {
		bindSectionHeader(header, position, state);
	}

	@Override
	public int getPinnedHeaderState(int position) {
		if (position < 0 || position >= getCount()) {
			return PINNED_HEADER_GONE;
		}
		if (position + 1 < getCount() && isSectionStart(position + 1)) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	public String[] getSectionTitles() {
		return sectionTitles.toArray(new String[sectionTitles.size()]);
	}

	@Override
	public Object[] getSections() {
		return getSectionTitles();
	}

	@Override
	public int getPositionForSection(int section) {
		if (sectionStarts.isEmpty()) {
			return 0;
		}
		return sectionStarts.get(Math.max(0, Math.min(section, sectionStarts.size() - 1)));
	}

	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		for (int i = 0; i < sectionStarts.size(); i++) {
			if (sectionStarts.get(i) <= position) {
				section = i;
			}
		}
		return section;
	}
}
