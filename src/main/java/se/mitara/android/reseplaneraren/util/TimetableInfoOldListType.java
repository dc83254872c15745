package se.mitara.android.reseplaneraren.util;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfoOld;

/**
 * Gson type token for a list of TimetableInfoOld.
 */
final class TimetableInfoOldListType extends TypeToken<ArrayList<TimetableInfoOld>> {};
