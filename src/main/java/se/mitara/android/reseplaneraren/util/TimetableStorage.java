/*
 * Persists the list of saved timetables as JSON in a private shared-preferences file and migrates
 * two older storage forms on load. loadTimetables is the single read path. It first moves any list
 * found in the Java-serialized "timetables" file into the preferences and empties that file. It
 * then parses the JSON, converting the older TimetableInfoOld form when entries lack a name.
 * addTimetable and deleteTimetables each load, modify and rewrite the whole list, and
 * openTimetable hands a stored PDF to a viewer app.
 */
package se.mitara.android.reseplaneraren.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfoOld;

public class TimetableStorage {    
    /**
     * Reads the list left in the legacy serialized file. A missing, unreadable or non-list file
     * yields an empty list, which loadTimetables treats as nothing to migrate. The cast is
     * unchecked, so element types are not verified here.
     */
    private static ArrayList<TimetableInfo> readTimetables(Context context) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput("timetables");
			ObjectInputStream is = new ObjectInputStream(fis);
            Object object = is.readObject();
            if (object instanceof ArrayList) {
                ArrayList<TimetableInfo> savedTimetables =  (ArrayList<TimetableInfo>) object;
                // This order only affects the copy written to preferences, since loadTimetables
                // sorts again after parsing.
                Collections.sort(savedTimetables, new TimetableInfoComparator());
            	return savedTimetables;
            }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        return new ArrayList<TimetableInfo>();
    }
    
	private static void saveTimetablesToPrefs(Context appContext, ArrayList<TimetableInfo> timetablesInfos) {
		Gson gson = new Gson();
		SharedPreferences getPrefs = appContext.getSharedPreferences("timetables", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = getPrefs.edit();
		// The whole list replaces the previous JSON under the same key. apply() writes to disk
		// later, but reads through the same preferences see the new value at once.
		e.putString("timetables", gson.toJson(timetablesInfos));
		e.apply();
	}

	public static void addTimetable(Context appContext, TimetableInfo timetableInfo) {
        ArrayList<TimetableInfo> timetablesInfos = loadTimetables(appContext);
        // Removing an equal entry first (by TimetableInfo.equals) keeps a single copy. Because
        // loadTimetables sorts by name, the position it is appended at doesn't survive a reload.
        if (timetablesInfos.contains(timetableInfo))
        	timetablesInfos.remove(timetableInfo);
        timetablesInfos.add(timetableInfo);
        
        saveTimetablesToPrefs(appContext, timetablesInfos);
	}

	public static void deleteTimetables(Context appContext, ArrayList<TimetableInfo> timetablesToRemove) {
		ArrayList<TimetableInfo> savedTimetables =  loadTimetables(appContext);
		for (TimetableInfo timetableInfo : timetablesToRemove) {
			savedTimetables.remove(timetableInfo);
			// Each removed timetable's stored file is deleted as well. A failed delete is ignored,
			// and the entry is still dropped from the list.
			File file = new File(timetableInfo.getAbsoluteFile(appContext));
			file.delete();
		}
		saveTimetablesToPrefs(appContext, savedTimetables);
	}

	private static void writeTimetableFile(Context appContext, ArrayList<TimetableInfo> timetablesInfos) {
    	FileOutputStream fos = null;
    	try {
    		// Overwrites the legacy file. loadTimetables calls this with an empty list after
    		// migrating, so the migration runs only once.
    		fos = appContext.openFileOutput("timetables", Context.MODE_PRIVATE);
	    	ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(timetablesInfos);
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public static ArrayList<TimetableInfo> loadTimetables(Context appContext) {
        ArrayList<TimetableInfo> fileTimetables = TimetableStorage.readTimetables(appContext);
        // Migration step: data from the old file overwrites whatever JSON the preferences already
        // hold.
        if (!fileTimetables.isEmpty()) {
        	saveTimetablesToPrefs(appContext, fileTimetables);
        	writeTimetableFile(appContext, new ArrayList<TimetableInfo>());
        }

        SharedPreferences getPrefs = appContext.getSharedPreferences("timetables", Context.MODE_PRIVATE);
		// With an empty string Gson returns null, which skips to the empty list at the end.
		String json = getPrefs.getString("timetables", "");

		Gson gson = new Gson();
		try {
			ArrayList<TimetableInfo> savedTimetableInfos = gson.fromJson(json, new TimetableInfoListType().getType());

			if (savedTimetableInfos != null) {
				if (savedTimetableInfos.size() >= 1) {
					// check that the first object in the list is an actual
					// TimetableInfo object, a missing name means the old format
					if (savedTimetableInfos.get(0).getName() == null) {
						throw new Exception();
					}
				}
				Collections.sort(savedTimetableInfos, new TimetableInfoComparator());
				return savedTimetableInfos;
			}

		} catch (Exception e) {
			e.printStackTrace();

			// check for older timetable info class
			ArrayList<TimetableInfoOld> savedTimetableInfos = gson.fromJson(json, new TimetableInfoOldListType().getType());
			ArrayList<TimetableInfo> newTimetableInfos = new ArrayList<>();
			for (TimetableInfoOld timetableInfoOld : savedTimetableInfos) {
				TimetableInfo timetableInfo = new TimetableInfo();
				timetableInfo.setLineTypeKey(timetableInfoOld.getLineTypeKey());
				timetableInfo.setName(timetableInfoOld.getName());
				timetableInfo.setHeader(timetableInfoOld.getHeader());
				timetableInfo.setValidFromDate(timetableInfoOld.getValidFromDateString());
				timetableInfo.setValidToDate(timetableInfoOld.getValidToDateString());
				timetableInfo.setTimetableRef(timetableInfoOld.getTimetableRef());
				timetableInfo.setTimetableName(timetableInfoOld.getTimetableName());
				timetableInfo.setUrl(timetableInfoOld.getUrl());
				newTimetableInfos.add(timetableInfo);
			}
			if (savedTimetableInfos != null) {
				Collections.sort(newTimetableInfos, new TimetableInfoComparator());
				return newTimetableInfos;
			}
		}
        return new ArrayList<TimetableInfo>();
	}

	public static void openTimetable(Context context, TimetableInfo timetableInfo) {
		// The authority must match a FileProvider declared by the app, and the file must lie in a
		// path that provider exposes; otherwise getUriForFile throws.
		Uri path = FileProvider.getUriForFile(context, 
				"se.mitara.android.reseplaneraren.ble.fileprovider", 
				new File(timetableInfo.getStorageDir(context) + timetableInfo.getFilename()));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(path, "application/pdf");
		// FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer read the content URI without
		// file access of its own.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try	{
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no installed app can view PDFs, the timetable's remote URL is opened in a web
			// document viewer instead.
			Intent openPdfIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/viewer?url=" + timetableInfo.getUrl()));
			openPdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(openPdfIntent);
		}
	}
}
