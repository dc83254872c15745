package se.cytatia.bim.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.ThreadedRunnableDispatcher;
import se.cytatia.bim.db.TicketPatternStorage;
import se.cytatia.bim.domain.model.TicketPattern;

/**
 * this class do all the aspects of ticket patterns also this class provide currently Active Pattern
 * 
 * 
 */

public class TemplateHandler {

    private static TemplateHandler mInstance = null;

    private ArrayList<OnTemplateStateChange> templateSubscriberList;

    private MyHandler mHandler = null;

    private TicketPattern activeTemplate = null;

    private Context context = null;

    private TicketPatternStorage mTicketPatternStorage;

    /**
     * Gets the instance.
     * 
     * @param c
     *            the c
     * @return the instance
     */
    public static TemplateHandler getInstance(Context c) {
        if (mInstance == null) {
            mInstance = new TemplateHandler(c);
        }
        return mInstance;
    }

    /**
     * Instantiates a new template handler.
     * 
     * @param c
     *            the c
     */
    public TemplateHandler(Context c) {
        context = c;
        templateSubscriberList = new ArrayList<OnTemplateStateChange>();
        mTicketPatternStorage = new TicketPatternStorage(DatabaseAdapter.getInstance(context), new ThreadedRunnableDispatcher());
    }

    private synchronized List<TicketPattern> getTemplates() {
        return mTicketPatternStorage.getTicketPatterns();
    }

    private void setActiveTemplate(TicketPattern aTempalte) {
        activeTemplate = aTempalte;
    }

    /**
     * Finds the first template that has not yet ended, removing the expired ones on the way, and
     * makes it the active template.
     */
    private TicketPattern updateTemplates(long timeNowUTC) {

        List<TicketPattern> mTemplates = getTemplates();

        // With no stored templates this stays null and the active template is left unchanged.
        TicketPattern mTempalte = null;

        if (mTemplates.size() > 0) {

            Iterator<TicketPattern> iterator = mTemplates.iterator();
            while (iterator.hasNext()) {
                mTempalte = iterator.next();

                long endUTCms = mTempalte.getValidTime().getEnd();

                // A template ending exactly now still counts as valid: end 1000 and now 1000 give
                // 0, so it becomes active.
                if (endUTCms - timeNowUTC >= 0) {
                    setActiveTemplate(mTempalte);
                    break;
                }
                else {

                    // An expired template is removed from storage as well as from the list, so
                    // later calls never see it again.
                    mTicketPatternStorage.removePattern(mTempalte.get_Id());
                    iterator.remove();
                    mTempalte = null;
                }
            }
        }
        return mTempalte;
    }

    /**
     * Adds the to templates cache.
     * 
     * @param templates
     *            the templates
     */
    public synchronized void addToTemplatesCache(ArrayList<TicketPattern> templates) {
        if (templates != null) {

            mTicketPatternStorage.addToCache(templates);

        }
        // Clearing the active template makes the next validation run choose again from the updated
        // storage.
        setActiveTemplate(null);

    }



    /**
     * Flushes the templates cache.
     */
    public void flushTemplatesCache() {
        mTicketPatternStorage.flushTemplatesCache();
    }

    public TicketPattern getActiveTempate() {
        return activeTemplate;
    }

    /**
     * Returns the end time in UTC of the last valid template.
     */
    public long getTemplateValidEndUTCTime() {
        return mTicketPatternStorage.getLastValidTemplateTime();
    }

    /**
     * Register for template state change.
     * 
     * @param onTemplateStateChange
     *            the subscriber
     */
    public void registerForTemplateStatusChange(OnTemplateStateChange onTemplateStateChange) {
        try {
            templateSubscriberList.add(onTemplateStateChange);

            long delay = 0;
            long nowTime = 0;
            // Both values are zero, so the delay is 0 and a validation run is posted at once for
            // the new subscriber.
            runTemplateValidationAtTemplateEndTime(delay, nowTime);
        } catch (final ClassCastException e) {
            throw new ClassCastException(onTemplateStateChange.toString() + " must implement tf");
        }

    }

    /**
     * Remove for template state change.
     * 
     * @param delete
     *            the delete
     */
    public void removeForTemplateStatusChange(OnTemplateStateChange delete) {

        int index = templateSubscriberList.indexOf(delete);

        if (index >= 0) {
            templateSubscriberList.remove(index);
        }
    }

    /**
     * Run template validation at template end time.
     * 
     * @param timeNowUTC
     *            the time now utc
     * @param templateEndUTCTime
     *            the template end utc time
     */
    void runTemplateValidationAtTemplateEndTime(long timeNowUTC, long templateEndUTCTime) {


        // Handler() binds to the Looper of the calling thread, so the first call must come from a
        // thread that has one; all later runs happen on that thread.
        if (mHandler == null)
            mHandler = new MyHandler(this);

        // Only one validation run is ever pending; each new schedule replaces the previous one.
        mHandler.removeCallbacks(templateValidationRunnable);

        // With now 10_000 and end 70_000, the run is posted 60_000 ms later; a delay of zero or
        // less posts it at once.
        long delay = templateEndUTCTime - timeNowUTC;
        if (delay > 0) {
            mHandler.postDelayed(templateValidationRunnable, delay);
        } else {
            mHandler.post(templateValidationRunnable);
        }

    }

    /**
     * templateValidationRunnable runnabale that run when templateEnd is reached caalculate next
     * active template
     */
    private final Runnable templateValidationRunnable = new Runnable() {

        @Override
        public void run() {

            final long timeNowUTC = BimConstants.getInstance().getTimeKeeper(context).getCurrentServerUtcTime();
            activeTemplateHander(timeNowUTC);
        }
    };



    private void activeTemplateHander(long timeNow) {


        TicketPattern mTempalte;
        mTempalte = getActiveTempate();// check if activeTemplate is set

        // With no active template, pick one; if none is left, subscribers get null and no further
        // run is scheduled.
        if (mTempalte == null) {
            mTempalte = updateTemplates(timeNow);
            if (mTempalte == null) {
                notifySubscribersAboutWhiteTicketPattern();
                return;
            }
        }

        final long templateEndTime = mTempalte.getValidTime().getEnd();

        // The end time is inclusive here, unlike updateTemplates: a template ending exactly now is
        // replaced.
        if (templateEndTime <= timeNow) {
            // we have reached template end time go and update pattern

            mTempalte = updateTemplates(timeNow);
            if (mTempalte != null) {
                for (int i = 0; i < templateSubscriberList.size(); i++) {
                    templateSubscriberList.get(i).OnTemplateStateChanged(mTempalte);
                }
                runTemplateValidationAtTemplateEndTime(timeNow, mTempalte.getValidTime().getEnd());
            } else {
                setActiveTemplate(null);
                notifySubscribersAboutWhiteTicketPattern();
            }
        } else {
            // template still valid, run this runnable again at its end time

            for (int i = 0; i < templateSubscriberList.size(); i++) {
                templateSubscriberList.get(i).OnTemplateStateChanged(mTempalte);
            }
            // Subscribers are told about the same template on every run, and the next run is set
            // at its end time.
            runTemplateValidationAtTemplateEndTime(timeNow, templateEndTime);

        }
    }

    /**
     * notifySubscriberAboutWhiteTicketPattern this method notifies subscribers about that there are
     * no ticket pattern
     */
    private void notifySubscribersAboutWhiteTicketPattern() {

        for (int i = 0; i < templateSubscriberList.size(); i++) {
            templateSubscriberList.get(i).OnTemplateStateChanged(null);
        }

    }



    private static class MyHandler extends Handler {
        private final WeakReference<TemplateHandler> weakRef;

        /**
         * Instantiates a new my handler.
         * 
         * @param templates
         *            the templates
         */
        public MyHandler(TemplateHandler templates) {
            weakRef = new WeakReference<TemplateHandler>(templates);
        }

        @Override
        public void handleMessage(Message msg) {
            // Posted Runnables run without reaching handleMessage; this only passes messages to
            // the base class.
            TemplateHandler mTemplates = weakRef.get();
            super.handleMessage(msg);
        }
    }
}
