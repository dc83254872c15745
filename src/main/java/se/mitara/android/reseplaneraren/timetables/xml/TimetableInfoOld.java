/*
 * Holds the same timetable record as TimetableInfo, with the same lazy storage paths, url
 * handling, date parsing and identity rules, but annotated for Gson: each persisted field maps to
 * the short JSON key in its @SerializedName. The path cache fields are transient, so Java
 * serialization and Gson's default settings skip them, and they are rebuilt from the Context after
 * loading. No serialVersionUID is declared, so Java computes one from the class shape.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import sections.SectionItem;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class TimetableInfoOld implements SectionItem, Serializable {

    /**
     * LineTypeKey is the Java field name; Gson reads and writes it under the key given here, not
     * under that name.
     */
    @SerializedName("a") private String LineTypeKey;
    @SerializedName("c")  private String header;
    @SerializedName("b") private String name;
    @SerializedName("g")  private String timetableName;
    @SerializedName("f") private String timetableRef;
    @SerializedName("h")  private String url;

    /**
     * Dates go through Gson as Calendar objects rather than as the yyyy-MM-dd text the setters
     * accept.
     */
    @SerializedName("d") private Calendar validFromDate = TravelPlannerUtils.newStockholmCalendar();
    @SerializedName("e")  private Calendar validToDate = TravelPlannerUtils.newStockholmCalendar();

    @SerializedName("i") private transient String storageDir;
    @SerializedName("j") private transient String dir;

    @SerializedName("k")  private transient String filename;


    @SerializedName("l")  private transient String tempStorageDir;
    @SerializedName("m") private transient String tempDir;

    public static String staticGetTempStorageDir(Context context){
        // Unlike getTempStorageDir, this neither caches the path nor creates the directory.
        return context.getFilesDir().getAbsolutePath()+"/timetables/temp/";
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;

        if(o instanceof TimetableInfoOld){
            TimetableInfoOld other = (TimetableInfoOld)o;
            // Identity is name plus reference only; url and dates play no part.
            return other.timetableName.equals(this.timetableName) && other.timetableRef.equals(this.timetableRef);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = timetableName != null ? timetableName.hashCode() : 0;
        return 31 * result + (timetableRef != null ? timetableRef.hashCode() : 0);
    }

    public String getAbsoluteFile(Context context){
        return getStorageDir(context) + getFilename();
    }

    public String getAbsoluteTempFile(Context context){
        return getTempStorageDir(context) + getFilename();
    }

    public SimpleDateFormat getDateFormater(){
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
        // The section text equals the subtitle, so both reflect the validity range.
        return getSubtitle();
    }

    public String getStorageDir(Context context) {
        // storageDir is transient, so after deserialization it is null again and this branch
        // rebuilds it and recreates the directory if needed.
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
        // Joins both dates, each formatted yyyy-MM-dd, with " tom. ".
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
        // True when a file with the url-derived name exists in the storage directory; the
        // directory is created as a side effect if it is missing.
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
            // A parse failure only prints the stack trace, leaving the previous calendar value in
            // place.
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
