/*
 * Lists the stored credit cards and lets the user delete one through a long-press context menu.
 * Each load builds a fresh adapter from CreditCardHandler's card list and sets it on the list
 * view; deleting calls the handler, reloads, and may clear the card PIN. updateContents lets other
 * code trigger the same reload.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import se.cytatia.bim.OnBimActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.CreditCardListAdapter2;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;

public class CardListFragment extends SuperListFragment {

	private View							mRoot;

	protected CreditCardListAdapter2		adapter;

	private final String					TAG			= "CardListFragment";
	private static final boolean			DEBUG		= false;

	/**
	 * Cards are keyed by their pan hash. After deletion the list is rebuilt, and if no card
	 * remains and no invoice form is stored, the PIN is cleared, so the PIN screen is back in
	 * setup mode on next use.
	 */
	private void deleteCreditCard(CreditCardInfo creditCard) {
		CreditCardHandler ccHandler = CreditCardHandler.getInstance(getActivity());
		ccHandler.deletePanHash(creditCard.getPanHash());

		getCards();

		if (CreditCardHandler.getInstance(getActivity()).getPanHash().size() == 0
				&& PrefUtil.getInvoiceForm(getActivity()) == null) {
			PrefUtil.clearAutheticationPinCode(getActivity());
		}
	}

	private void getCards() {
		// A new adapter replaces the old one on each call rather than the old one being updated.
		adapter = new CreditCardListAdapter2(	getActivity(),
											R.layout.ticket_purchase_credit_card_dropdown_view,
											R.id.ticket_purchase_credit_card_row_name,
											CreditCardHandler.getInstance(getActivity())
															.getPanHash());
		this.setListAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getCards();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Only checks the host type; the cast result is not kept.
			@SuppressWarnings("unused")
			OnBimActivityFragmentListener listener = ((OnBimActivityFragmentListener) activity);

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnBimActivityFragmentListener");
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		// Every item id returns true, so the event counts as handled even when no case matches.
		switch (item.getItemId()) {
			case (R.id.action_delete_credit_card_id):
				CreditCardInfo creditCard = (CreditCardInfo) this.getListView().getItemAtPosition(
																								info.position);
				deleteCreditCard(creditCard);
				break;
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.card_list_menu, menu);
		
		// The menu header shows the long-pressed card's name, found by the list position in the
		// menu info.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		
		CreditCardInfo creditCard =
		(CreditCardInfo) this.getListView().getItemAtPosition(info.position);
		
		menu.setHeaderTitle(creditCard.getName());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.card_list_fragment, container, false);

		return mRoot;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onResume() {
		// Registered on every resume, before super.onResume; the empty view is the layout's
		// card_list_empty_list, shown when the adapter holds no cards.
		registerForContextMenu(getListView());
		this.getListView().setEmptyView(mRoot.findViewById(R.id.card_list_empty_list));
		super.onResume();
	}

	public void updateContents() {
		getCards();
	}
}
