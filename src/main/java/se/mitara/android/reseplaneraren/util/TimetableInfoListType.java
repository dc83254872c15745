package se.mitara.android.reseplaneraren.util;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

/**
 * Gson type token for a list of TimetableInfo.
 */
final class TimetableInfoListType extends TypeToken<ArrayList<TimetableInfo>> {};
