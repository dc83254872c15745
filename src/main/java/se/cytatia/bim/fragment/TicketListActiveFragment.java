/*
 * Shows the active tickets from TicketHandler in a list, with an empty-state icon and two texts
 * when there are none. onCreateView inflates the layout and finds the empty-state views.
 * onActivityCreated then registers this fragment for ticket-state callbacks, copies the active
 * ticket list into ticketList and builds the adapter on it. OnTicketStateChanged reloads that same
 * list later. Row taps go to the host activity, which onAttach requires to implement
 * OnBimArchiveActivityFragmentListener.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.OnBimArchiveActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.TicketListActiveConsumedAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.Ticket.TicketStatus;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketListActiveFragment extends SuperListFragment implements OnTicketStateChange
{

	/**
	 * Null until onActivityCreated builds it, so a state callback that arrives earlier fails
	 * inside OnTicketStateChanged's try block and is reported.
	 */
	protected TicketListActiveConsumedAdapter			adapter;
	// UI
	private OnBimArchiveActivityFragmentListener		listener;
	private View										mRoot;
	private TextView									emptyHeader;
	private TextView									emptyBoody;
	private ImageView									emptyIcon;
	/**
	 * Backing list handed to the adapter; both refresh paths fill this same object rather than
	 * replacing it.
	 */
	private ArrayList<Ticket>							ticketList	= new ArrayList<Ticket>();

	/**
	 * Stores the status under the key that getActiveTicketStatus reads back, so it stays in the
	 * fragment's arguments bundle.
	 */
	public static TicketListActiveFragment newInstance(TicketStatus status)
	{
		TicketListActiveFragment fragment = new TicketListActiveFragment();
		Bundle args = new Bundle();
		args.putSerializable("TicketListFragment-TicketStatus-type", status);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows or hides the icon and both texts together. The image and strings are set only when
	 * showing, so hiding keeps whatever was set before. The views come from onCreateView, so this
	 * must not run before it.
	 */
	private void setEmptyListResources(int visibility)
	{
		emptyIcon.setVisibility(visibility);
		emptyHeader.setVisibility(visibility);
		emptyBoody.setVisibility(visibility);

		if (visibility == View.VISIBLE)
		{
			emptyIcon.setImageResource(R.drawable.ticket_archive_empty_list);
			emptyHeader.setText(getString(R.string.ticket_archive_active_ticket_list_header_txt));
			emptyBoody.setText(getString(R.string.ticket_archive_active_ticket_list_boody_txt));
		}
	}

	@Override
	public void OnTicketStateChanged()
	{
		try
		{
			adapter.clear();
			// Both branches below append every element of list in order; the SDK check only
			// chooses between addAll and a manual loop.
			ArrayList<Ticket> list = TicketHandler.getInstance(getActivity()).getActiveTicketList();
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

			// Zero active tickets shows the empty-state views; one or more hides them.
			if (ticketList.size() == 0)
			{
				setEmptyListResources(View.VISIBLE);
			}
			else
			{
				setEmptyListResources(View.INVISIBLE);
			}

			adapter.notifyDataSetChanged();
		} catch (Exception e)
		{
			// Any failure is reported and the empty-state views are hidden.
			AnalyticsTracker.getInstance().reportException(e);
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

			ArrayList<Ticket> list = TicketHandler.getInstance(getActivity()).getActiveTicketList();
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
		} catch (Exception e)
		{
			AnalyticsTracker.getInstance().reportException(e);
			// Unlike OnTicketStateChanged, a failure here shows the empty-state views.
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
			throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching to container; the returned root is what the framework places.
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
		TicketHandler.getInstance(getActivity()).removeForTicketState(this);
	}

	@Override
	public void onListItemClick(ListView listview, View view, int position, long id)
	{
		// Passes the tapped row position to the host, with false as the second argument.
		listener.onStartTicket(position, false);
		super.onListItemClick(listview, view, position, id);
	}
}
