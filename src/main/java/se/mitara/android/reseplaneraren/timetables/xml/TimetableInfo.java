/*
 * Describes one downloadable timetable: identity (name and reference), display texts, validity
 * dates parsed from yyyy-MM-dd text, and a url whose last path segment becomes the local file
 * name. Storage paths are built lazily from the Context's files directory and cached in fields,
 * and the directories are created on first use. isDownloaded checks whether the file exists there.
 * Equality and hashCode use only timetableName and timetableRef.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;

import sections.SectionItem;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class TimetableInfo implements SectionItem, Serializable {

    /**
     * Fixed, so stored serialized instances stay readable while this value is unchanged.
     */
    private static final long serialVersionUID = 6207105921475329539L;

    private String LineTypeKey;
    private String header;
    private String name;
    private String timetableName, timetableRef, url;

    private Calendar validFromDate = TravelPlannerUtils.newStockholmCalendar();
    private Calendar validToDate = TravelPlannerUtils.newStockholmCalendar();

    /**
     * Cache fields that are serialized with the object, since they are not transient, so a
     * deserialized instance keeps its earlier paths.
     */
    private String storageDir, dir;
    private String filename;
    private String tempStorageDir, tempDir;

    public static String staticGetTempStorageDir(Context context){
        // Gives the same path as getTempStorageDir but neither caches it nor creates the
        // directory.
        return context.getFilesDir().getAbsolutePath()+"/timetables/temp/";
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;

        if(o instanceof TimetableInfo){
            TimetableInfo other = (TimetableInfo)o;
            return other.timetableName.equals(this.timetableName) && other.timetableRef.equals(this.timetableRef);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = timetableName != null ? timetableName.hashCode() : 0;
        result = 31 * result + (timetableRef != null ? timetableRef.hashCode() : 0);
        return result;
    }

    public String getAbsoluteFile(Context context){
        return getStorageDir(context) + getFilename();
    }

    public String getAbsoluteTempFile(Context context){
        return getTempStorageDir(context) + getFilename();
    }

    public SimpleDateFormat getDateFormater(){
        // A new format on each call, so no SimpleDateFormat instance is shared between callers.
        return TravelPlannerUtils.createDateFormat("yyyy-MM-dd");
    }

    public String getFilename(){
        if(filename == null){
            String[] urlSplit = getUrl().split("/");
            filename = urlSplit[urlSplit.length-1];
        }

        return filename;
    }

    public String getHeader() {
        return header;
    }

    public String getLineTypeKey() {
        return LineTypeKey;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSection() {
        // The section key is the same validity-range text as the subtitle.
        return getSubtitle();
    }

    public String getStorageDir(Context context) {
        // The directory is created only on the first call; the result of mkdirs is not checked.
        if(storageDir == null) {
            dir = "/timetables/";
            storageDir = context.getFilesDir().getAbsolutePath()+dir;

            File f = new File(storageDir);

            if(!f.exists())
                f.mkdirs();
        }

        return storageDir;
    }

    public String getSubtitle() {
        // Both dates are formatted as yyyy-MM-dd and joined by " tom. ".
        return getValidFromDateString() + " tom. " + getValidToDateString();
    }

    public String getTempStorageDir(Context context){
        if(tempStorageDir == null){
            tempDir = "/timetables/temp/";
            tempStorageDir = context.getFilesDir().getAbsolutePath()+tempDir;
            File f = new File(tempStorageDir);
            if(!f.exists())
                f.mkdirs();
        }

        return tempStorageDir;
    }

    public String getTimetableName() {
        return timetableName;
    }

    public String getTimetableRef() {
        return timetableRef;
    }

    public String getUrl() {
        // Rewrites the stored url, so the prefix is added at most once; https URLs are kept. A null
        // url throws NullPointerException.
        if(!url.startsWith("http://") && !url.startsWith("https://")){
            url = "http://" + url;
        }
        return url;
    }

    public Calendar getValidFromDate() {
        return validFromDate;
    }

    public String getValidFromDateString(){
        return getDateFormater().format(validFromDate.getTime());
    }

    public Calendar getValidToDate() {
        return validToDate;
    }

    public String getValidToDateString(){
        return getDateFormater().format(validToDate.getTime());
    }

    public boolean isDownloaded(Context context){
        // Only checks that a file exists at the storage path derived from the url's last segment.
        return new File(getAbsoluteFile(context)).exists();
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setLineTypeKey(String lineTypeKey) {
        LineTypeKey = lineTypeKey;
    }

    public void setName(String name) {this.name = name;}

    public void setTimetableName(String timetableName) {
        this.timetableName = timetableName;
    }

    public void setTimetableRef(String timetableRef) {
        this.timetableRef = timetableRef;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setValidFromDate(String date) {
        try {
            // On a ParseException the stack trace is printed and the previous calendar value is
            // kept.
            validFromDate.setTime(getDateFormater().parse(date));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setValidToDate(String date) {
        try {
            validToDate.setTime(getDateFormater().parse(date));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return getTimetableName();
    }
}
