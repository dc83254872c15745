/*
 * Binds saved favorites to two-line list rows and switches each row between a normal and an edit
 * layout. Rows are recycled through a view holder kept in the row's tag. Each bind stores the
 * favorite as the tag of the remove and return buttons, whose listeners read it back; the return
 * button's listener passes it on to the adapter's listener. The edit flag only affects rows drawn
 * after it changes, so callers must redraw the list themselves.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ble.R;

public class FavoriteArrayAdapter extends ArrayAdapter<AwesomeFavorite> {

    protected FavoriteActionListener listener;
	private LayoutInflater inflater;
	/**
	 * This is the same list object handed to the superclass, so changes to it are what the adapter
	 * displays.
	 */
	ArrayList<AwesomeFavorite> favorites;
	private int layoutResId = R.layout.favorite_two_line_list_item;
	private boolean editMode;
	
	public interface FavoriteActionListener {
	    void onFavoriteSelected(AwesomeFavorite fav);
	}
	
	public FavoriteArrayAdapter(final Context context, ArrayList<AwesomeFavorite> favorites, FavoriteActionListener listener) {
		super(context, R.layout.favorite_two_line_list_item, favorites);
		
		// The context must be an Activity, or this cast throws ClassCastException.
		inflater = ((Activity) context).getLayoutInflater();
		this.favorites = favorites;
		this.listener = listener;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FavoriteViewHolder holder;

        View row = convertView;

        if (row == null) {
            row = inflater.inflate(layoutResId, parent, false);

            holder = new FavoriteViewHolder();

            holder.refreshButton = (ImageView) row.findViewById(R.id.refresh);
            holder.title = (TextView) row.findViewById(R.id.text);
            holder.subtitle = (TextView) row.findViewById(R.id.subtitle);
            holder.returnButton = (ImageView) row.findViewById(R.id.retur);
            holder.dragHandle = (ImageView) row.findViewById(R.id.drag_handle);

            row.setTag(holder);
        } else {
            holder = (FavoriteViewHolder) row.getTag();
        }

        AwesomeFavorite departure = getItem(position);
        holder.title.setText(departure.getTitle());
        holder.subtitle.setText(departure.getSubtitle());

        // Tags and listeners are reset on every bind because a recycled row may have shown a
        // different favorite before.
        holder.refreshButton.setTag(departure);
        holder.refreshButton.setOnClickListener(new RemoveClickListener(this));
        holder.returnButton.setTag(departure);
        holder.returnButton.setOnClickListener(new FavoriteButtonClickListener(this));

        // Edit mode shows the drag handle and the remove button and hides the return button;
        // normal mode is the reverse.
        if (isEditMode()) {
        	holder.dragHandle.setVisibility(View.VISIBLE);
        	holder.returnButton.setVisibility(View.GONE);
        	holder.refreshButton.setVisibility(View.VISIBLE);
        } else {
        	holder.dragHandle.setVisibility(View.GONE);
        	holder.returnButton.setVisibility(View.VISIBLE);
        	holder.refreshButton.setVisibility(View.GONE);
        }
        
        return row;
    }

    public void setEditMode(boolean status){
    	editMode = status;
    }
    
    public boolean isEditMode(){
    	return editMode;
    }

    static class FavoriteViewHolder {
        TextView title;
        public TextView subtitle;
        public ImageView returnButton;
        ImageView dragHandle;
        ImageView refreshButton;
    }
}
