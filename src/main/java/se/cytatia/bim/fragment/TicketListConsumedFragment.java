/*
 * Lists consumed tickets from TicketHandler and lets the user delete one from the database by
 * long-pressing its row and confirming a dialog. onCreateView finds the empty-state views.
 * onActivityCreated registers for ticket-state callbacks, fills ticketList, builds the adapter on
 * it and hooks up the long-press listener. OnTicketStateChanged reloads the consumed list. A short
 * tap hands the row position to the host activity, which must implement
 * OnBimArchiveActivityFragmentListener.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.OnBimArchiveActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.TicketListActiveConsumedAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.Ticket.TicketStatus;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketListConsumedFragment extends SuperListFragment implements OnTicketStateChange, AdapterView.OnItemLongClickListener
{
	/**
	 * Built in onActivityCreated over ticketList; onItemLongClick reads the pressed ticket from
	 * it, so a long press needs this to be set.
	 */
	protected TicketListActiveConsumedAdapter			adapter;
	// UI
	private OnBimArchiveActivityFragmentListener		listener;
	private View										mRoot;
	private TextView									emptyHeader;
	private TextView									emptyBoody;
	private ImageView									emptyIcon;
	/**
	 * Backing list handed to the adapter; both refresh paths fill this same object.
	 */
	private ArrayList<Ticket>							ticketList		= new ArrayList<Ticket>();

	/**
	 * Stores the status in the arguments under the key that getActiveTicketStatus reads back.
	 */
	public static TicketListConsumedFragment newInstance(TicketStatus status)
	{
		TicketListConsumedFragment fragment = new TicketListConsumedFragment();
		Bundle args = new Bundle();
		args.putSerializable("TicketListFragment-TicketStatus-type", status);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The image and both texts are set on every call, even when hiding, so the views always hold
	 * the consumed-list resources. The views come from onCreateView, so this must not run before
	 * it.
	 */
	private void setEmptyListResources(int visibility)
	{
		emptyIcon.setVisibility(visibility);
		emptyHeader.setVisibility(visibility);
		emptyBoody.setVisibility(visibility);

		emptyIcon.setImageResource(R.drawable.ticket_archive_empty_list);
		emptyHeader.setText(getString(R.string.ticket_archive_consumed_ticket_list_header_txt));
		emptyBoody.setText(getString(R.string.ticket_archive_consumed_ticket_list_boody_txt));
	}

	/**
	 * Only the row's database id is captured for the delete; the dialog title, body and button
	 * labels all come from string resources.
	 */
	private void showDeleteDialog(final long _id, final int position)
	{
		final BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.ticket_list_consumed_dialog_title_str, R.string.ticket_list_consumed_dialog_boody_str, R.string.ticket_list_consumed_dialog_positive_button_str, R.string.ticket_list_consumed_dialog_negative_button_str);
		dialog.setCallback(new BimDialogFragmentListener()
		{
			
			@Override
			public void onPositiveButton()
			{
				// Deletes by the captured id. This method does not touch ticketList or the adapter
				// itself.
				TicketHandler.getInstance(getActivity()).removeConsumedTicketFromDb(_id);
				dialog.dismiss();
			}
			
			@Override
			public void onNegativeButton()
			{
				dialog.dismiss();
			}
			
			// Nothing to reset on dismissal, because no flag tracks whether this dialog is open.
			@Override
			public void onDismiss()
			{
				
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
	}
	

	@Override
	public void OnTicketStateChanged()
	{
		try
		{
			adapter.clear();
			// Both branches below append every element of list in order; the SDK check only
			// chooses between addAll and a manual loop.
			ArrayList<Ticket> list = TicketHandler.getInstance(getActivity()).getConsumedTicketList();
			if (Build.VERSION.SDK_INT > 7)
			{
				ticketList.addAll(list);
			}
			else
			{
				for (Ticket ticket : list)
				{
					ticketList.add(ticket);
				}
			}

			// The adapter is notified before the empty-state check, so the list redraws even if
			// updating the empty-state views throws afterwards.
			adapter.notifyDataSetChanged();

			// Zero consumed tickets shows the empty-state views; one or more hides them.
			if (ticketList.size() == 0)
			{
				setEmptyListResources(View.VISIBLE);
			}
			else
			{
				setEmptyListResources(View.INVISIBLE);
			}
		} catch (Exception e)
		{
			AnalyticsTracker.getInstance().reportException(e);
			// Any failure is reported and the empty-state views are hidden.
			setEmptyListResources(View.INVISIBLE);
		}
	}

	protected TicketStatus getActiveTicketStatus()
	{
		// The cast assumes the value newInstance stored under this key is a TicketStatus.
		return (TicketStatus) getArguments().getSerializable("TicketListFragment-TicketStatus-type");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		try
		{
			// Removes any earlier registration of this fragment before registering it again for
			// ticket-state callbacks.
			TicketHandler.getInstance(getActivity()).removeForTicketState(this);
			TicketHandler.getInstance(getActivity()).registerForTicketState(this);

			ArrayList<Ticket> list = TicketHandler.getInstance(getActivity()).getConsumedTicketList();
			// Cleared first so that a repeated onActivityCreated on the same instance does not
			// append the tickets twice.
			ticketList.clear();
			if (Build.VERSION.SDK_INT > 7)
			{
				ticketList.addAll(list);
			}
			else
			{
				for (Ticket ticket : list)
				{
					ticketList.add(ticket);
				}
			}

			if (ticketList.size() == 0)
			{
				setEmptyListResources(View.VISIBLE);
			}
			else
			{
				setEmptyListResources(View.INVISIBLE);
			}

			adapter = new TicketListActiveConsumedAdapter(getActivity(), R.layout.ticket_list_row_active_consumed, ticketList);
			this.setListAdapter(adapter);
            // Long presses go to onItemLongClick, while short taps still go to onListItemClick.
            // This step is skipped if anything above throws.
            getListView().setOnItemLongClickListener(this);
		} catch (Exception e)
		{
			AnalyticsTracker.getInstance().reportException(e);
			// A failure here shows the empty-state views instead of hiding them.
			setEmptyListResources(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// If the host does not implement the listener, the cast fails and is rethrown with a
			// message naming the activity.
			listener = (OnBimArchiveActivityFragmentListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnBimArchiveActivityFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching to container. The three empty-state views are looked up once
		// here and reused by setEmptyListResources.
		mRoot = inflater.inflate(R.layout.ticket_list_fragment, container, false);
		emptyIcon = (ImageView) mRoot.findViewById(R.id.ticket_list_empty_list_imageview);
		emptyHeader = (TextView) mRoot.findViewById(R.id.ticket_list_empty_list_header_txt);
		emptyBoody = (TextView) mRoot.findViewById(R.id.ticket_list_empty_list_boody_txt);
		return mRoot;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters from ticket-state callbacks when the fragment is destroyed.
		TicketHandler.getInstance(getActivity()).removeForTicketState(this);
	}

	@Override
	public void onListItemClick(ListView listview, View view, int position, long id)
	{
		// Only the tapped position is passed on to the host's consumed-ticket handler.
		listener.onStartConsumedTicket(position);
		super.onListItemClick(listview, view, position, id);
	}
	
	  @Override
	  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	  {
	      // Looks up the ticket at the pressed position to get its database id. Returning true
	      // marks the long press as handled, so no short-tap click follows it.
	      showDeleteDialog(adapter.getItem(position).get_Id(), position);
	      return true;
	  }
}
