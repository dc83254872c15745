/*
 * Keeps ticket status reports in the database and uploads them to the server. registerTicketStatus
 * stores one status, raises a generation counter, reloads every stored report and sends them
 * together. checkIfThereIsStatusReportToReport sends whatever is still stored. When an upload
 * answers with data, the stored reports are deleted only if no newer status was stored meanwhile,
 * so a report added during the request stays for the next upload.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.PrefUtil;

/**
 * Status reports Handler
 * 
 * 
 */
public class StatusRepportHandler implements OnHttpModelControlListener {


    /**
     * Created lazily by getInstance; later calls get this same object and their context is
     * ignored.
     */
    private static StatusRepportHandler mInstance = null;


    private DatabaseAdapter dbAdapter = null;

    private Context context = null;



    /**
     * Reports read most recently from the database; this list is what the next request carries.
     */
    private ArrayList<StatusReportType> statusReportsList;

    // Counts the statuses stored through this handler, so an answer can tell whether newer ones exist
    private int statusGeneration = 0;


    public StatusRepportHandler(Context context) {
        this.context = context;
        dbAdapter = DatabaseAdapter.getInstance(context);
    }

    private void buildStatusReportReqFromDbAndReg() {
        String appId = PrefUtil.getApplicationAppidPref(context);
        String userguid = PrefUtil.getApplicationGuidPref(context);
        InputStream inputStream = context.getResources().openRawResource(R.raw.keystore);

        // Generation seen when this request is built. If generation 3 is sent and another status
        // is stored before the answer, the counter becomes 4 and deleteSentReports(3) leaves the
        // table alone.
        final int sentGeneration = statusGeneration;
        ServerCommunicator.getInstance().registerTicketStatus(appId, userguid, statusReportsList, inputStream,
                new OnHttpModelControlListener() {
                    public void onError(SHError error) {
                        StatusRepportHandler.this.onError(error);
                    }

                    public void onData(Object data, Object data2) {
                        deleteSentReports(sentGeneration);
                    }

                    public void onCancel() {
                        StatusRepportHandler.this.onCancel();
                    }
                });

    }

    public static StatusRepportHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new StatusRepportHandler(context);
        }
        return mInstance;
    }


    /**
     * Sends the stored status reports to the server if there are any.
     */
    public synchronized void checkIfThereIsStatusReportToReport() {

        // A null or empty result sends nothing.
        statusReportsList = dbAdapter.getStatusRepports();
        if (statusReportsList != null && statusReportsList.size() > 0) {
            buildStatusReportReqFromDbAndReg();
        }
    }



    public void onError(SHError error) {


    }

    public void onData(Object data, Object data2) {

        // the reports have been sent, so the stored ones can be removed
        dbAdapter.deleteAllRowsStatusRepportTable();

    }

    /**
     * Deletes the whole table, not only the rows that were sent. Being synchronized with
     * registerTicketStatus, the check and the delete cannot interleave with storing a new status.
     */
    private synchronized void deleteSentReports(int sentGeneration) {
        // only remove the stored reports when none was stored after this request was built
        if (sentGeneration == statusGeneration) {
            dbAdapter.deleteAllRowsStatusRepportTable();
        }
    }

    @Override
    public void onCancel() {

    }

    public synchronized void registerTicketStatus(StatusReportType status) {

        dbAdapter.addStatus(status);
        // Raised after the insert, so any request already in flight now holds an older generation.
        statusGeneration++;

        // The request carries every stored report, including earlier ones that were never
        // confirmed.
        statusReportsList = dbAdapter.getStatusRepports();
        if (statusReportsList == null) {
            statusReportsList = new ArrayList<StatusReportType>();
        }


        buildStatusReportReqFromDbAndReg();
    }



}
