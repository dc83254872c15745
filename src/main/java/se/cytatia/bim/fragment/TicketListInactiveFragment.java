/*
 * Lists inactive tickets and lets the user activate one through a confirmation dialog that shows
 * the span the ticket would be valid for. A row reaches activateTicketDialog either through a list
 * tap or through the adapter's onClick callback. The mShowingActivateTicketDialog flag ignores
 * further requests while a dialog is pending. onActivityCreated fills ticketList from
 * TicketHandler and builds the adapter on it, and OnTicketStateChanged reloads it. Ticket-state
 * registration is added or removed in onActivityCreated, onStart, onStop and onDestroy. The host
 * activity must implement OnBimArchiveActivityFragmentListener and is told about finished actions
 * and the outcome of an activation.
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
import se.cytatia.bim.adapter.OnClickBimListener;
import se.cytatia.bim.adapter.TicketListInactiveAdapter;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.Ticket.TicketStatus;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;

public class TicketListInactiveFragment extends SuperListFragment implements OnTicketStateChange, OnClickBimListener
{
	/**
	 * Fragment-manager tag under which the activation dialog is shown.
	 */
	private static final String					ACTIVE_TICKET_FRAGMENT_TAG		= "fire Tickets";
    /**
     * Built with this fragment as its OnClickBimListener, so clicks reported by the adapter come
     * back through onClick.
     */
    protected TicketListInactiveAdapter adapter;
	// UI
	private OnBimArchiveActivityFragmentListener	listener;

	private View									mRoot;
	private TextView								emptyHeader;
	private TextView								emptyBoody;
	private ImageView								emptyIcon;

	/**
	 * Final backing list handed to the adapter; it is only cleared and refilled, never replaced.
	 */
	private final ArrayList<Ticket>					ticketList						= new ArrayList<Ticket>();
	/**
	 * Set when a dialog is requested and reset by either button or by dismissal. While it is true,
	 * activateTicketDialog returns at once.
	 */
	private boolean									mShowingActivateTicketDialog;
	private static final String						TAG								= TicketListInactiveFragment.class.getSimpleName();
	private static final boolean					DEBUG							= false;

	public static TicketListInactiveFragment newInstance(TicketStatus status)
	{
		TicketListInactiveFragment fragment = new TicketListInactiveFragment();
		Bundle args = new Bundle();
		args.putSerializable("TicketListFragment-TicketStatus-type", status);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows or hides the icon and both texts together. The image and strings are set only when
	 * showing, so hiding keeps whatever was set before.
	 */
	private void setEmptyListResources(int visibility)
	{
		emptyIcon.setVisibility(visibility);
		emptyHeader.setVisibility(visibility);
		emptyBoody.setVisibility(visibility);

		if (visibility == View.VISIBLE)
		{
			emptyIcon.setImageResource(R.drawable.ticket_archive_empty_list);
			emptyHeader.setText(getString(R.string.ticket_archive_inactive_ticket_list_header_txt));
			emptyBoody.setText(getString(R.string.ticket_archive_inactive_ticket_list_boody_txt));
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
			ArrayList<Ticket> list = TicketHandler.getInstance(getActivity()).getInactiveTicketList();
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
			adapter.notifyDataSetChanged();

			// Zero inactive tickets shows the empty-state views; one or more hides them.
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

			ArrayList<Ticket> list = TicketHandler.getInstance(getActivity()).getInactiveTicketList();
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

			// Registration comes after loading the list. If loading or the empty-state update
			// throws, registration and adapter creation are both skipped.
			TicketHandler.getInstance(getActivity()).removeForTicketState(this);
			TicketHandler.getInstance(getActivity()).registerForTicketState(this);

			// Passing this as the click listener routes the adapter's row clicks to onClick.
			adapter = new TicketListInactiveAdapter(getActivity(), R.layout.ticket_list_row_inactive, ticketList, this);
			this.setListAdapter(adapter);
            // Rows use this drawable as the list's selection highlight.
            getListView().setSelector(R.drawable.ticket_list_row_selector_bg);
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
			throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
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
		// Removes the registration on destroy as well, in addition to the removal in onStop.
		TicketHandler.getInstance(getActivity()).removeForTicketState(this);
	}

	@Override
	public void onListItemClick(ListView listview, View view, int position, long id)
	{
		// listener.onFinish(FinishMsgId.DEFAULT) runs right after the dialog is requested, without
		// waiting for the user's answer.
		activateTicketDialog(position, adapter.getItem(position));
		listener.onFinish(FinishMsgId.DEFAULT);
		super.onListItemClick(listview, view, position, id);
	}

	@Override
	public void onClick(int position)
	{
		// Same path as a list tap, started from the adapter's click callback. onFinish is likewise
		// called immediately, without waiting for the dialog.
		activateTicketDialog(position, adapter.getItem(position));
		listener.onFinish(FinishMsgId.DEFAULT);
	}

	private void activateTicketDialog(int position, final Ticket ticket)
	{
		// A second request while a dialog is pending, such as a quick double tap, is ignored.
		if (mShowingActivateTicketDialog)
		{
			return;
		}
		mShowingActivateTicketDialog = true;

		// Get valid time-showing it.
		ValidTime calculatedActivationTime = TicketHandler.getInstance(getActivity()).getCalculatedActivationTime(ticket);
		// Both ends of the computed validity span are converted from UTC to display strings. They
		// fill the dialog body's two format arguments, start first and end second.
		String validStartTime = DateTimeUtil.getServerLocalDateTimeFromUtc(calculatedActivationTime.getStart());
		String validEndTime = DateTimeUtil.getServerLocalDateTimeFromUtc(calculatedActivationTime.getEnd());
		String dbody = getString(R.string.ticket_list_active_dialog_boody_str, validStartTime, validEndTime);
		final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(getString(R.string.ticket_list_active_dialog_title_str), dbody, R.string.ticket_list_active_dialog_positive_button_str, R.string.ticket_list_active_dialog_negative_button_str);
		dialog.setCallback(new BimDialogFragmentListener()
		{

			@Override
			public void onPositiveButton()
			{
				// talk to ticketState, activate
				if (TicketHandler.getInstance(getActivity()).activateTicket(ticket))
				{
					// show active ticket list
					listener.onStartTicket(999666, true);
				}
				else
				{
					// When activateTicket returns false, the ticket itself is handed to the host
					// instead of opening the active list.
					listener.onStartTicketNoValidPattern(999666, ticket);
				}

				dialog.dismiss();
				// The flag is reset after either outcome so a later tap can open a new dialog.
				mShowingActivateTicketDialog = false;
			}

			@Override
			public void onNegativeButton()
			{
				dialog.dismiss();
				mShowingActivateTicketDialog = false;
			}

			@Override
			public void onDismiss()
			{
				// Also resets the flag on dismissal, so that path cannot leave further taps
				// ignored.
				mShowingActivateTicketDialog = false;
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), ACTIVE_TICKET_FRAGMENT_TAG);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registers again on each start; onStop removes the registration.
		TicketHandler.getInstance(getActivity()).registerForTicketState(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		TicketHandler.getInstance(getActivity()).removeForTicketState(this);
	}
}
