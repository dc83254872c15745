/*
 * Keeps the history of chosen places as a stack with the newest on top, stored as a JSON array in
 * private shared preferences. loadHistory is the single read path. It first migrates any stack
 * left in the Java-serialized "history" file, converting older place classes to Point where
 * needed, into the preferences and empties that file. It then parses the JSON back into Points.
 * addToHistory, removeFromHistory and getRecentPoints all read through loadHistory, and the
 * writers rewrite the whole list through saveHistory.
 */
package se.mitara.android.reseplaneraren.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import debug.log.Logger;
import se.mitara.android.reseplaneraren.travelplan.poi.PlacePoint;
import se.mitara.android.reseplaneraren.travelplan.poi.PlaceRecord;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class TravelHistory {

    /**
     * Returns the legacy serialized stack, or an empty one when the file is missing or unreadable,
     * which loadHistory treats as nothing to migrate. The cast is unchecked, so the returned stack
     * may still hold PlacePoint or PlaceRecord objects, and saveHistory accepts those.
     */
    private static Stack<Point> readHistoryFile(Context appContext) {

        Object object = null;
        try {

            FileInputStream fis = appContext.openFileInput("history");
            try {
                ObjectInputStream is = new ObjectInputStream(fis);

                object = is.readObject();
            } finally {
                // The stream is closed before the type checks, so the conversion branches below
                // work only on the object already read.
                fis.close();
            }

            if (object instanceof Stack) {
                return  (Stack<Point>) object;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            // older history files stored other point classes
            try {
                // After a ClassCastException the object is read as a stack of PlacePoint, then as
                // a stack of PlaceRecord. The for-each cast fails on an element of another class,
                // which moves on to the next attempt. If both attempts fail, the result is the
                // empty stack.
                Stack<se.mitara.android.reseplaneraren.travelplan.poi.PlacePoint> placePoints = (Stack<se.mitara.android.reseplaneraren.travelplan.poi.PlacePoint>)object;
                Stack<Point> newPoints = new Stack<Point>();
                // Only id, name, type, x and y are copied, in stack order, so the oldest place
                // stays at the bottom.
                for (PlacePoint placePoint : placePoints) {
                    Point point = new Point();
                    point.id = placePoint.id;
                    Logger.log("id: "+placePoint.id);
                    point.name = placePoint.name;
                    Logger.log("name: "+placePoint.name);
                    point.type = placePoint.type;
                    Logger.log("type: "+placePoint.type);
                    point.x = placePoint.x;
                    Logger.log("x: "+placePoint.x);
                    point.y = placePoint.y;
                    Logger.log("y: "+placePoint.y);
                    newPoints.push(point);
                }
                return newPoints;
            } catch (Exception e1) {
                try {
                    Stack<se.mitara.android.reseplaneraren.travelplan.poi.PlaceRecord> placeRecords = (Stack<se.mitara.android.reseplaneraren.travelplan.poi.PlaceRecord>)object;
                    Stack<Point> newPoints = new Stack<Point>();
                    for (PlaceRecord record : placeRecords) {
                        Point point = new Point();
                        point.id = record.id;
                        Logger.log("id: "+record.id);
                        point.name = record.name;
                        Logger.log("name: "+record.name);
                        point.type = record.type;
                        Logger.log("type: "+record.type);
                        point.x = record.x;
                        Logger.log("x: "+record.x);
                        point.y = record.y;
                        Logger.log("y: "+record.y);
                        newPoints.push(point);
                    }
                    return newPoints;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return new Stack<Point>();
    }
    
	private static void writeHistoryFile(Context appContext, Stack<Point> places) {
    	try {
			// Overwrites the legacy file. loadHistory passes an empty stack after migrating, so
			// the migration runs only once.
			FileOutputStream fos = appContext.openFileOutput("history", Context.MODE_PRIVATE);
			try {
		    	ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(places);
				os.close();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
    }

	
    public static void addToHistory(Context appContext, Point place) {
        Stack<Point> history = loadHistory(appContext);
        // Moving an equal place (by Point.equals) to the top keeps each place once and marks it as
        // the most recent. Stack.remove drops only the first match.
        if (history.contains(place))
        	history.remove(place);
        history.push(place);
        
        saveHistory(appContext, history);
    }
    
    public static Stack<Point> loadHistory(Context appContext) {
        Stack<Point> history = TravelHistory.readHistoryFile(appContext);
        
        if (!history.isEmpty()) {
        	// Contents of the old file overwrite any JSON already saved in preferences.
        	saveHistory(appContext, history);
        	writeHistoryFile(appContext, new Stack<Point>());
        }
        
        try {
	        SharedPreferences getPrefs = appContext.getSharedPreferences("history", Context.MODE_PRIVATE);
	        // A missing entry defaults to "[]", giving an empty stack. Malformed JSON is caught
	        // below and also yields an empty stack.
	        String historyJson = getPrefs.getString("history", "[]");
	        Stack<Point> places = new Stack<Point>();
	        
	        JSONArray array = new JSONArray(historyJson);
	        for (int i = 0; i < array.length(); i++) {
	        	JSONObject object = array.getJSONObject(i);
	        	Point p = new Point();
	        	// Each field is read from its full key or, failing that, from a one-letter key. A
	        	// field with neither key is left unset on the new Point.
	        	if (object.has("id"))
	        		p.id = object.getString("id");
	        	else if (object.has("g"))
	        		p.id = object.getString("g");
	        		
	        	if (object.has("name"))
	        		p.name = object.getString("name");
	        	else if (object.has("h"))
	        		p.name = object.getString("h");
	        	
	        	if (object.has("type"))
	        		p.type = object.getString("type");
	        	else if (object.has("i"))
	        		p.type = object.getString("i");
	        	
	        	if (object.has("x"))
	        		p.x = object.getString("x");
	        	else if (object.has("j"))
	        		p.x = object.getString("j");
	        	
	        	if (object.has("y"))
	        		p.y = object.getString("y");
	        	else if (object.has("k"))
	        		p.y = object.getString("k");

	        	// Array order becomes stack order, with index 0 at the bottom, matching how
	        	// saveHistory writes it.
	        	places.push(p);
	        }
	        return places;
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return new Stack<Point>();
    }

	public static void removeFromHistory(Context appContext, Point place) {
		Stack<Point> savedHistory = loadHistory(appContext);
		if (savedHistory.contains(place)) {
			savedHistory.remove(place);
		}
		saveHistory(appContext, savedHistory);
	}
    
	private static void saveHistory(Context appContext,	Stack<Point> places) {
		JSONArray array = new JSONArray();
		for (int i = 0; i < places.size();i++) {
			JSONObject object = new JSONObject();
			Object obj = places.get(i);
			// Elements of a migrated legacy stack may be PlacePoint or PlaceRecord, so all three
			// classes are written with the same five keys. Any other element becomes an empty JSON
			// object.
			if (obj instanceof Point) {
				Point p = (Point) obj;
				
			    try {
					// org.json drops a key whose value is null, so null fields are left out and
					// stay unset when reloaded.
					object.put("id", p.id);
					object.put("name", p.name);
					object.put("type", p.type);
					object.put("x", p.x);
					object.put("y", p.y);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (obj instanceof PlacePoint) {
				PlacePoint p = (PlacePoint) obj;
				
			    try {
					object.put("id", p.id);
					object.put("name", p.name);
					object.put("type", p.type);
					object.put("x", p.x);
					object.put("y", p.y);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (obj instanceof PlaceRecord) {
				PlaceRecord p = (PlaceRecord) obj;
				
			    try {
					object.put("id", p.id);
					object.put("name", p.name);
					object.put("type", p.type);
					object.put("x", p.x);
					object.put("y", p.y);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			array.put(object);
		}
		
		SharedPreferences getPrefs = appContext.getSharedPreferences("history", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = getPrefs.edit();
		e.putString("history", array.toString());
		e.apply();
	}

	/**
	 * Returns the most recent points, newest first, at most 25 of them.
	 * @param appContext
	 * @param stopsOnly only return stop areas
	 * @return array containing the most recent points
	 */
	public static ArrayList<Point> getRecentPoints(Context appContext, boolean stopsOnly) {
		// Popping from a freshly loaded copy walks from newest to oldest without touching storage.
		// For example, with 30 saved places and stopsOnly false, the newest 25 are returned.
		Stack<Point> allRecentPoints = loadHistory(appContext);
		ArrayList<Point> recentPoints = new ArrayList<Point>();
		while (!allRecentPoints.empty()) {
			Point point = allRecentPoints.pop();
			if (stopsOnly) {
				// With stopsOnly set, only STOP_AREA points are collected. The scan goes on past
				// other points until 25 stops are found or the history runs out.
				if (point.type.equals(Point.STOP_AREA))
				{
					recentPoints.add(point);
				}
			} else {
				recentPoints.add(point);
			}
			if (recentPoints.size() == 25) {
				break;
			}
		}
		return recentPoints;
	}
    
}
