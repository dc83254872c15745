/*
 * Lists the saved timetables and checks them against the server for newer versions. onCreateView
 * shows the stored list and starts a silent check. loadTimetables hands the timetables to
 * TimetablesLoader, which sends each one's filename and file date and parses the server's reply on
 * a background thread. onLoadFinished then reports an error, confirms nothing changed, asks the
 * user whether to update (silent) or starts the download at once (non-silent). Checking a row or
 * choosing edit starts an action mode and removes the row click listener that opens timetables.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableQueryResult;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableResponseParser;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TimetableStorage;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class TimetablesFragment extends Fragment implements OnItemClickListener, OnCheckedChangeListener, LoaderManager.LoaderCallbacks<TimetableQueryResult> {
	ListView listView;
	ActionMode actionMode;
	private ProgressDialog progressDialog;
	
	private EmptyView emptyView;
	private ActionMode.Callback actionModeCallback = new TimetableActionModeCallback(this);
	
	/**
	 * Starts the action mode on a check when none is active; unchecking never starts one.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (actionMode == null && isChecked) {
			startActionMode();
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	public static class TimetablesLoader extends AsyncTaskLoader<TimetableQueryResult> {
		private ArrayList<TimetableInfo> timetables;
		/**
		 * Copied into the result so onLoadFinished knows whether to show dialogs; read directly
		 * from the loader when the load returns null.
		 */
		public boolean silent;
		
		public TimetablesLoader(Context context, ArrayList<TimetableInfo> timetables, boolean silent) {
			super(context);
			this.timetables = timetables;
			this.silent = silent;
		}

		@Override
		public TimetableQueryResult loadInBackground() {
			try {
				// Ask the server which of the saved timetables have newer versions
				String url = AppSettings.baseUrl + "timetableUpdates.asp?" +
						AppSettings.customerParam + "&tables=";
				SimpleDateFormat df = TravelPlannerUtils.createDateFormat("yyyy-MM-dd");
				
		        // Builds the tables value as name#date pairs joined by #. The date is the file's
		        // last-modified time, set on the calendar from newStockholmCalendar and formatted
		        // yyyy-MM-dd. Each piece is URL-encoded separately, so for two timetables the
		        // decoded value reads name1#date1#name2#date2 with no trailing #. An empty list
		        // sends an empty value.
		        for (int i = 0; i < timetables.size(); i++) {
		        	TimetableInfo scheduleInfo = timetables.get(i);
		        	String str = scheduleInfo.getFilename() + "#";
		        	File scheduleFile = new File(scheduleInfo.getAbsoluteFile(getContext()));
		        	Calendar cal = TravelPlannerUtils.newStockholmCalendar();
		        	cal.setTimeInMillis(scheduleFile.lastModified());
		        	str = str + df.format(cal.getTime());
		        	
		        	if (i != timetables.size() - 1) 
		        		str = str + "#";
		        	
		        	url = url + URLEncoder.encode(str, "UTF-8") ;
		        }
		        
		        // The stream is closed in the finally below whether parsing succeeds or throws.
		        InputStream responseStream = TravelPlannerUtils.openStream(url);
		        try {
		        
				/* Do query */
				SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
				XMLReader xr = sp.getXMLReader();
				TimetableResponseParser response = new TimetableResponseParser();
				xr.setContentHandler(response);
				xr.parse(new InputSource(responseStream));
				
				TimetableQueryResult result = response.getResult();
				// A parser with no result yields null, which onLoadFinished treats like a failed
				// request.
				if (result == null) return null;
				
				result.silent = silent;
				return result;
		        } finally {
		        	responseStream.close();
		        }
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			
			// Reached after any of the caught exceptions, each printed and turned into a null
			// result.
			return null;
		}
	}

	
	@Override
	public Loader<TimetableQueryResult> onCreateLoader(int id, Bundle args) {
		// args comes from loadTimetables, which stores the list and the silent flag under these
		// keys.
		ArrayList<TimetableInfo> timetables = (ArrayList<TimetableInfo>) args.getSerializable("timetables");
		return new TimetablesLoader(getActivity(), timetables, args.getBoolean("silent"));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.timetables_menu, menu);
		// The edit item is removed when there is nothing to edit; refreshAdapter calls
		// invalidateOptionsMenu so this check runs again after the list changes.
		if (listView.getAdapter() == null || listView.getAdapter().isEmpty())
			menu.removeItem(R.id.menu_edit);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.timetable_list, null);
		
		emptyView = (EmptyView) view.findViewById(android.R.id.empty);
		emptyView.setText(R.string.no_saved_timetables);
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(emptyView);
		
		// The first check after the view is built is silent: no progress dialog, and updates are
		// offered through a question dialog instead of being downloaded at once.
		loadTimetables(TimetableStorage.loadTimetables(getActivity()), true);
		return view;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		TimetableInfo item = (TimetableInfo) listView.getAdapter().getItem(index);
		TimetableStorage.openTimetable(getActivity(), item);
		return;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			Intent i = new Intent();
			i.setClass(getActivity(),TimetablesSearchActivity.class);
			startActivity(i);
			break;
		case R.id.menu_edit:
			startActionMode();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt from storage on every resume, so it shows the current saved
		// timetables each time the fragment comes back.
		refreshAdapter();
	}
	
	private void startActionMode() {
		// Clearing the listener stops row clicks from opening timetables while the action mode
		// runs.
		listView.setOnItemClickListener(null);
		actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
	}
	
	final void refreshAdapter() {
		ArrayList<TimetableInfo> savedTimetables = TimetableStorage.loadTimetables(getActivity());
		
		TimetablesAdapter adapter = new TimetablesAdapter(getActivity(), savedTimetables, this);
		listView.setAdapter(adapter);
		// Makes onCreateOptionsMenu run again, so the edit item follows whether the new adapter is
		// empty.
		getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * silent false shows a progress dialog, replacing any that is still showing, and lets results
	 * and errors reach the user.
	 */
	void loadTimetables(ArrayList<TimetableInfo> timetables, boolean silent) {	
		if (!silent) {
			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.updating));
			progressDialog.show();
		}
		
		// initLoader reuses an existing loader with id 0 and ignores new args, so the old loader
		// is destroyed first and this request's list and flag take effect.
		getLoaderManager().destroyLoader(0);
		Bundle args = new Bundle();
		args.putSerializable("timetables", timetables);
		args.putBoolean("silent", silent);
		
		// TimetablesLoader does not override onStartLoading, so forceLoad is what starts
		// loadInBackground.
		getLoaderManager().initLoader(0,args, this).forceLoad();
	}

	@Override
	public void onLoadFinished(Loader<TimetableQueryResult> loader,
			TimetableQueryResult result) {
		if (result != null) {			
			// code must be integer text. A positive code is a server error, shown with its message
			// and number; zero or below counts as success.
			if (Integer.parseInt(result.code) > 0) {
				if (!result.silent) {
					if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
					ErrorDialogs.showErrorMessage(getActivity(), result.message, Integer.parseInt(result.code));
				}
			} else if (result.timetables.isEmpty()) {
				if (!result.silent) {
					if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
					Toast.makeText(getActivity(), R.string.update_complete, Toast.LENGTH_SHORT).show();
				}
			} else {
				if (result.silent) {
					String message = getString(R.string.timetable_new_version_available);
					// Joins the names after the prefix text: for names A and B the message becomes
					// the prefix plus "A, B.", followed by the question text.
					for (int i = 0; i < result.timetables.size(); i++) {
						TimetableInfo scheduleXML = result.timetables.get(i);	            			
						message = message + scheduleXML.getName();
						if (i == result.timetables.size() -1) {
						    message += ".";
						} else {
							message += ", "; 	
						}
					}
					message += getString(R.string.do_you_want_to_update);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.Update);
					builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DownloadDialogListener(this, result))
					.setNegativeButton(R.string.no,new CancelDialogListener(this));
					AlertDialog alert = builder.create();
					alert.show();
		        	
				} else {
					if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		        	// A non-silent check downloads every timetable in the result without asking.
		        	TimetableDownloadTask tdt = new TimetableDownloadTask(getActivity(), true);
		    		tdt.execute(result.timetables.toArray(new TimetableInfo[result.timetables.size()]));
				}
			}
		} else {
			// A null result carries no silent flag, so the flag is read from the loader that
			// produced it.
			if (!((TimetablesLoader)loader).silent) {
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		        ErrorDialogs.showDefaultError(getActivity());
			}
		}
	}

	/**
	 * Nothing to release, since the fragment keeps no reference to loader results.
	 */
	@Override
	public void onLoaderReset(Loader<TimetableQueryResult> loader) {
	}
}
