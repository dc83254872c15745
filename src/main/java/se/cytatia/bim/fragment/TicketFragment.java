/*
 * Shows one ticket as a two-sided card that flips between sides. The front holds route, price,
 * validity times, a countdown circle, a clock and a template animation. The back holds the zone
 * list, an Aztec image and the ticket id. The timer callbacks do not touch views directly: they
 * post messages to a handler that holds the fragment weakly, and handleMessage does the view work.
 * onStart queues a recalculation that then subscribes to TimeTicker, and onDestroy drops queued
 * messages and unsubscribes from TimeTicker and TemplateHandler. The state goes from ACTIVE to
 * CONSUMED when the timer elapses or the template reports the ticket consumed.
 */
package se.cytatia.bim.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.lang.ref.WeakReference;
import java.util.Locale;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.TicketZoneAdapter;
import se.cytatia.bim.animation.AnimationFactory;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.service.OnTemplateStateChange;
import se.cytatia.bim.service.OnTimerService;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TimeTicker;
import se.cytatia.bim.ticket.AztecImageView;
import se.cytatia.bim.ticket.DestinationTextView;
import se.cytatia.bim.ticket.OnBimTimer;
import se.cytatia.bim.ticket.TextViewStrokeCustom;
import se.cytatia.bim.ticket.TicketTemplateAnimationView;
import se.cytatia.bim.ticket.TicketValidTimerView;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.GUIUtils;

/**
 * Fragment for displaying ticket with status
 */
@SuppressLint("ValidFragment")
public class TicketFragment extends SuperFragment implements OnBimTimer, OnTimerService, OnTemplateStateChange {

	private static final String TAG = TicketFragment.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Message codes that handleMessage dispatches on; they must stay distinct from each other
	 * because the switch keys on them alone.
	 */
	protected static final int UPDATE_TIMER_AND_RECALCULATE = 4371;
	protected static final int ON_TIMER_ELAPSED = 4370;
	protected static final int SUBSCRIBE_ON_TICK = 4372;
	protected static final int TIMER_TICKET_VALID_TIME_CALC = 0x201;
	protected static final int START_TEMPLATE_ANIMATION = 8468;
	
	protected static final int ON_ANIMATION_TIMER_ELAPSED = 8471;
	
	protected static final int UPDATE_TEMPLATE_LOCAL_TIME = 8470;

	/**
	 * Static handler that holds only a weak reference to the fragment, so
	 * that pending messages do not keep the fragment from being collected.
	 */
	private static class MyHandler extends Handler {
		/**
		 * A weak reference lets a queued or delayed message outlive the fragment without keeping
		 * it and its views in memory.
		 */
		private final WeakReference<TicketFragment> weakRef; 
		public MyHandler(TicketFragment fragment) { 
			weakRef = new WeakReference<TicketFragment>(fragment); 
		} 
		
		private void updateTicketJustActivatedAnimation(TicketFragment fragment) {
			// mTimeToStopJustActivatedAnimation is in UTC millis, so it is compared against UTC
			// server time. For example, an activation at T with a 30 s window stops the pulse on
			// the first tick after T+30000.
			Long time = BimConstants.getInstance().getTimeKeeper(fragment.getActivity()).getCurrentServerUtcTime();
			if(fragment.mAnimatingStatusFrame && time > fragment.mTimeToStopJustActivatedAnimation) {
				fragment.stopTicketJustActivatedAnimation();
			}
		}
		
		/**
		 * Old-format tickets store time stamps with no zone, so their remaining time must be
		 * measured against server local time. New-format tickets use UTC. Mixing the two would
		 * shift the countdown by the zone offset.
		 */
		Long getCurrentServerTimeInCorrectTimeZone(TicketFragment fragment) {
			if (fragment.ticket.isOldTimeFormat()) {
				return BimConstants.getInstance().getTimeKeeper(fragment.getActivity()).getCurrentServerLocalTime();
			} else {
				return BimConstants.getInstance().getTimeKeeper(fragment.getActivity()).getCurrentServerUtcTime();
			}
		}
		
		@Override 
		public void handleMessage(Message msg) { 
			// If the fragment has been collected, the switch is skipped and only the base handler
			// sees the message.
			TicketFragment fragment = weakRef.get(); 
			if(fragment != null) {
 switch (msg.what) {

			case ON_ANIMATION_TIMER_ELAPSED:
				// The animation period has ended, so the animation is stopped and the fragment
				// leaves TimeTicker, which ends further second ticks for it.
				fragment.ticketTemplateAnimationView.stopAnimation();
				TimeTicker.getInstance(fragment.getActivity()).remove(fragment);
				break;
			
			case UPDATE_TEMPLATE_LOCAL_TIME:
				// onTick both refreshes the clock text and re-posts this same message for the next
				// minute boundary, so this message keeps itself going.
				fragment.onTick();
				break;
				
			case START_TEMPLATE_ANIMATION:
				// Posted after a back-to-front flip so the animation resumes only once the front
				// is showing again.
				fragment.ticketTemplateAnimationView.pauseAnimation(false);
				break;

			case TIMER_TICKET_VALID_TIME_CALC:
				Long currentServerTime = getCurrentServerTimeInCorrectTimeZone(fragment);

				// While ACTIVE, the circle gets the total validity and the remaining time. Once
				// CONSUMED, only its physics step runs, so the countdown no longer changes.
				if (fragment.state == TicketFragmentState.ACTIVE) {
					fragment.circleView.uppdateCountDownTime(fragment.ticket.getActivationValidTime(), fragment.ticket.getRemainingActivationTime(currentServerTime));
				} else {
					fragment.circleView.updatePhysics();
				}

				fragment.circleView.invalidate();

				/*
				 * The initial paused state of the template animation is
				 * applied only once, on the first tick.
				 */
                if (!fragment.hasSetInitialAnimationState) {
                    fragment.hasSetInitialAnimationState = true;

                    fragment.ticketTemplateAnimationView.pauseAnimation(fragment.animationPausedAtStart);
                }

				// mClockNotTrusted is static, so it is shared by all instances: the first fragment
				// to see the clock become trusted clears the flag and redraws its own clock text.
				if (mClockNotTrusted && BimConstants.getInstance().getTimeKeeper(fragment.getActivity()).canClockBeTrusted()) {
					mClockNotTrusted = false;
					fragment.updateTimeText();
				}
				
				// Runs on every second tick so the pulse ends within about a second of its window
				// closing.
				updateTicketJustActivatedAnimation(fragment);
				break;
				
			case ON_TIMER_ELAPSED:
				// The state is set before ticketNotValid so the next second tick already takes the
				// CONSUMED branch.
				fragment.state = TicketFragmentState.CONSUMED;
				fragment.ticketNotValid();
				break;
				
			case UPDATE_TIMER_AND_RECALCULATE:

				Long nowtime = getCurrentServerTimeInCorrectTimeZone(fragment);

				fragment.circleView.uppdateCountDownTime(fragment.ticket.getActivationValidTime(), fragment.ticket.getRemainingActivationTime(nowtime));
				
				// Registration is deferred to its own message, and any pending one is removed
				// first, so repeated starts leave a single registration queued.
				removeMessages(SUBSCRIBE_ON_TICK);
				sendEmptyMessageDelayed(SUBSCRIBE_ON_TICK, 1);
				break;
				
			case SUBSCRIBE_ON_TICK:
				try {
					// Failures are reported to analytics instead of being thrown, so a ticker
					// problem does not crash the handler's thread.
					TimeTicker.getInstance(fragment.getActivity()).register(fragment);
				} catch (Exception e) {
					AnalyticsTracker.getInstance().reportException(e);
				}
				break;
		    }
		  } 
		// Runs for every message, including those arriving after the fragment is gone.
		super.handleMessage(msg); 
		}
	}
	
	protected TicketTemplateAnimationView ticketTemplateAnimationView = null;
	protected TextViewStrokeCustom textViewStrokeCustom = null;
	private TicketValidTimerView circleView;
	private final MyHandler mHandler = new MyHandler(this);
	/**
	 * Stays false until the first TIMER_TICKET_VALID_TIME_CALC applies animationPausedAtStart,
	 * after which that initial pause state is never reapplied.
	 */
	private boolean hasSetInitialAnimationState;
	/**
	 * Set only through the constructor and not stored in the arguments bundle, so a fragment
	 * re-created through the no-arg constructor starts with false.
	 */
	private boolean animationPausedAtStart = false;
	private TicketFragmentState state = TicketFragmentState.ACTIVE;
	/**
	 * Static, so one instance that sees an untrusted clock marks the flag for every instance.
	 */
	private static boolean mClockNotTrusted;

	private DestinationTextView from_txt;

	private DestinationTextView to_txt;

	private TextView ticket_price_txt;

	private TextView ticket_item_nr_txt;

	private TextView ticket_type_txt;

	private Ticket ticket;

	private OnFragmentActivityListener listener;

	private AztecImageView mAztecImageView;

	private TextView currentSystemTimeTextView;

	private LinearLayout ticketTimeLayoutView;

	private View statusFrame;

	/**
	 * True while the infinite pulse runs. It prevents a second animation from being stacked and
	 * tells the handler when to check the stop time.
	 */
	private boolean mAnimatingStatusFrame;

	private ViewAnimator viewAnimator;

	private View mRoot;

	/**
	 * UTC millis at which the pulse should stop, computed as activation time plus the configured
	 * window.
	 */
	private long mTimeToStopJustActivatedAnimation;

	/**
	 * The framework re-creates fragments through this constructor, so it must stay public and take
	 * no arguments.
	 */
	public TicketFragment() {}

	public TicketFragment(boolean animationPausedAtStart) {
		this.animationPausedAtStart = animationPausedAtStart;
	}

	/**
	 * REVERSE with INFINITE repeats makes the frame fade in and out until
	 * stopTicketJustActivatedAnimation clears it; nothing else ends it.
	 */
	private void animateTicketJustActivatedFrame() {
		if (!mAnimatingStatusFrame) {
			mAnimatingStatusFrame = true;
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.animator.ticket_just_activated_animation);
			animation.reset();
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.REVERSE);
			statusFrame.startAnimation(animation);
		}
	}

	/**
	 * The key must match the one written in newInstance.
	 */
	private String getNbrOfTickets() {
		return getArguments().getString("TicketFragment-nbr-of-tickets");
	}

	private Ticket getTicket() {
		return (Ticket) getArguments().getSerializable("TicketFragment-Ticket");
	}
	
	/**
	 * 
	 * @param ticket
	 *            the ticket for this fragment
	 * @param numberOfTicketsLabel
	 *            a String telling of how many tickets of the same kind has been
	 *            bought in the same transaction.
	 * @param animationPausedAtStart
	 *            whether the template animation starts paused.
	 * @return the new fragment
	 */
	public static TicketFragment newInstance(Ticket ticket, String numberOfTicketsLabel, boolean animationPausedAtStart) {
		// The ticket and label go into the arguments bundle so they survive re-creation; the pause
		// flag does not.
		TicketFragment f = new TicketFragment(animationPausedAtStart);

		Bundle args = new Bundle();
		args.putSerializable("TicketFragment-Ticket", ticket);
		args.putString("TicketFragment-nbr-of-tickets", numberOfTicketsLabel);
		f.setArguments(args);

		return f;
	}

	/**
	 * Uses currentSystemTimeTextView, so onCreateView must look that view up before calling this
	 * method.
	 */
	private void mapTicketFrontView(View root) {
		Typeface ocrbTypeFace = Typeface.createFromAsset(getResources().getAssets(), "fonts/ocrb.ttf");

		ImageView ticket_type_image = (ImageView) root.findViewById(R.id.ticket_front_ticket_type_ticket_icon);

		ticket_type_image.setImageResource(BimResourceLookup.getResIdForTicketType(ticket.getTypeIconId()));

		ticket_type_txt = (TextView) root.findViewById(R.id.ticket_front_ticket_type_ticket_type);

		ticket_type_txt.setTypeface(ocrbTypeFace);
		ticket_type_txt.setText(ticket.getType().toUpperCase(Locale.getDefault()));

		ticket_type_txt = (TextView) root.findViewById(R.id.ticket_front_ticket_type_ticket_travel_type);
		ticket_type_txt.setTypeface(ocrbTypeFace);

		ticket_item_nr_txt = (TextView) root.findViewById(R.id.ticket_front_ticket_type_ticket_item_number);
		ticket_item_nr_txt.setTypeface(ocrbTypeFace);
		ticket_item_nr_txt.setText(getNbrOfTickets());

		ticket_price_txt = (TextView) root.findViewById(R.id.ticket_front_ticket_type_ticket_price);
		ticket_price_txt.setTypeface(ocrbTypeFace);
		// The comma becomes a dot, so a price of "25,00" is shown as "25.00 KR".
		ticket_price_txt.setText(ticket.getPrice().replace(',', '.') + " KR");

		from_txt = (DestinationTextView) root.findViewById(R.id.ticket_front_ticket_from_txt);
		((TextView) from_txt).setTypeface(ocrbTypeFace);
		from_txt.setDestinationText(ticket.getFrom(), ticket.getFromBigZone());

		to_txt = (DestinationTextView) root.findViewById(R.id.ticket_front_ticket_to_txt);
		((TextView) to_txt).setTypeface(ocrbTypeFace);
		to_txt.setDestinationText(ticket.getTo(), ticket.getToBigZone());

		// The ferry icon may be missing from a layout, hence the null check. INVISIBLE keeps its
		// space, so the layout does not shift.
		View ferryIcon = root.findViewById(R.id.ticket_front_ferry_icon);
		if (ferryIcon != null) {
			ferryIcon.setVisibility(ticket.getIsFerry() ? View.VISIBLE : View.INVISIBLE);
		}

		String fromShort;
		String toShort;

		/*
		 * Handling both the new and the old format of deserialized tickets.
		 */
		if (ticket.isOldTimeFormat()) {
			// Old format time stamps carry no time zone.
			long startTime = ticket.getOldFormatActivationTimeStamp();
			long stopTime = ticket.getOldFormatActivationEndTimeStamp();
			fromShort = DateTimeUtil.getUnspecifiedTimeZoneDateTime(startTime);
			toShort = DateTimeUtil.getUnspecifiedTimeZoneDateTime(stopTime);
		} else {
			// New-format stamps are UTC millis and are converted to server local time for display.
			long startTimeUTC = ticket.getActivationTimeStampUtc();
			long stopTimeUTC = ticket.getActivationEndTimeStampUtc();
			fromShort = DateTimeUtil.getServerLocalDateTimeFromUtc(startTimeUTC);
			toShort = DateTimeUtil.getServerLocalDateTimeFromUtc(stopTimeUTC);
		}
		
		Typeface standardTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/arial.ttf");
		currentSystemTimeTextView.setTypeface(standardTypeface);
		((TextView) root.findViewById(R.id.ticket_front_ticket_from_label)).setTypeface(standardTypeface);
		((TextView) root.findViewById(R.id.ticket_front_ticket_to_label)).setTypeface(standardTypeface);
		((TextView) root.findViewById(R.id.ticket_front_valid_label)).setTypeface(standardTypeface);

		TextView fromValidTime = (TextView) root.findViewById(R.id.ticket_front_ticket_from_valid_time);
		((TextView) root.findViewById(R.id.ticket_front_ticket_from_valid_time)).setTypeface(standardTypeface);
		fromValidTime.setTypeface(standardTypeface);
		fromValidTime.setText(fromShort);

		TextView toValidTime = (TextView) root.findViewById(R.id.ticket_front_ticket_to_valid_time);
		((TextView) root.findViewById(R.id.ticket_front_ticket_from_valid_time)).setTypeface(standardTypeface);
		toValidTime.setTypeface(standardTypeface);
		toValidTime.setText(toShort);
		
		((TextView)root.findViewById(R.id.ticket_front_ticket_cal_center_phonenumber)).setTypeface(standardTypeface);
	}
	
	/**
	 * Any running pulse is stopped first, so each call decides afresh from the current time
	 * whether the frame should show.
	 */
	private void maybeShowJustActivatedFrame() {
		long timeToStopJustActivatedAnimationSecs = BimConstants.getInstance().getTimeToShowJustActivatedIndicationSecs(getActivity());

		if(mAnimatingStatusFrame) {
			stopTicketJustActivatedAnimation();
		}

		// A window of zero or less disables the indication. For example, with a 60 s window and an
		// activation 20 s ago, 20 ≤ 60, so the frame shows and is set to stop at activation +
		// 60000. Integer division truncates, so 60.9 s still counts as 60.
		if (!mAnimatingStatusFrame && timeToStopJustActivatedAnimationSecs > 0) {
			// elapsedRealtime counts from boot and is unaffected by changes to the wall clock, so
			// user clock edits do not move the deduced server time.
			long deducedServerTime = BimConstants.getInstance().getTimeKeeper(getActivity()).deduceServerUTCTime(SystemClock.elapsedRealtime());
			long timeSinceTicketWasActivatedSecs = (deducedServerTime - ticket.getActivationTimeStampUtc()) / 1000;
			if (timeSinceTicketWasActivatedSecs <= timeToStopJustActivatedAnimationSecs) {
				mTimeToStopJustActivatedAnimation = ticket.getActivationTimeStampUtc() + (timeToStopJustActivatedAnimationSecs * 1000);
				statusFrame.setBackgroundResource(R.drawable.skanetrafiken_ticket_just_activated_overlay);
				statusFrame.setVisibility(View.VISIBLE);
				animateTicketJustActivatedFrame();
			}
		}
	}

	private void setBackViewData(View root) {
		ListView zoneListView = (ListView) root.findViewById(R.id.ticket_back_zon_list);

		// Reads the ticket from the arguments into a local variable that shadows the field.
		Ticket ticket = getTicket();
		TicketZoneAdapter adapter = new TicketZoneAdapter(getActivity(), R.layout.ticket_back_zone_row, ticket.getZoneList());
		zoneListView.setAdapter(adapter);

		// The image is decoded from the default bytes in BimConstants, not from ticket data.
		// Turning off scaling and dithering keeps the bitmap pixels as encoded.
		byte[] tagByteArray = BimConstants.getInstance().getDefaultAztec();
		mAztecImageView = (AztecImageView) root.findViewById(R.id.ticket_back_aztec_image);
		BitmapFactory.Options bitMapFactryOptions = new BitmapFactory.Options();
		bitMapFactryOptions.inScaled = false;
		bitMapFactryOptions.inDither = false;
		mAztecImageView.setImageBitmap(BitmapFactory.decodeByteArray(tagByteArray, 0, tagByteArray.length, bitMapFactryOptions));

		Typeface ocrbTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/ocrb.ttf");

		TextView ticketIdTxt = (TextView) root.findViewById(R.id.ticket_back_ticket_id);
		ticketIdTxt.setTypeface(ocrbTypeface);
		ticketIdTxt.setText(ticket.getTicketId());
	}

	/**
	 * Clears the animation, hides the frame and resets the flag so maybeShowJustActivatedFrame can
	 * start it again later.
	 */
	private void stopTicketJustActivatedAnimation() {
		statusFrame.clearAnimation();
		statusFrame.setVisibility(View.GONE);
		mAnimatingStatusFrame = false;
	}

	/**
	 * Unregisters from template changes first, so a later consumed notification cannot post
	 * another expiry. Then the ticket is marked consumed, the expired overlay is shown, the Aztec
	 * image is disabled and the template is cleared.
	 */
	private void ticketNotValid() {
		TemplateHandler.getInstance(this.getActivity()).removeForTemplateStatusChange(this);
		
		ticket.ticketConsumed(this.getActivity());

		statusFrame.setBackgroundResource(R.drawable.skanetrafiken_ticket_expired_overlay);
		statusFrame.setVisibility(View.VISIBLE);

		if (mAztecImageView != null) {
			mAztecImageView.setDisabled(true);
			mAztecImageView.invalidate();
		}

		ticketTimeLayoutView.setBackgroundResource(R.drawable.ticket_template_remaining_time_expired_bg);

		ticketTemplateAnimationView.setNoTemplate();

		state = TicketFragmentState.CONSUMED;
	}
	

	Thread localTimeThread = new Thread(new Runnable() {
		@Override
		public void run() {
			while (true) {
				mHandler.removeMessages(UPDATE_TEMPLATE_LOCAL_TIME);
				mHandler.sendEmptyMessage(UPDATE_TEMPLATE_LOCAL_TIME);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
		}
	});
	

	/**
	 * An active ticket takes the new pattern at once. A consumed ticket goes through the same
	 * ON_TIMER_ELAPSED path as timer expiry. Any other status only hides the progress bar.
	 */
	public void OnTemplateStateChanged(TicketPattern pattern) {
		if (ticket.getStatus() == Ticket.TicketStatus.ACTIVE) {
			ticketTemplateAnimationView.setTemplate(pattern);
		} else if (ticket.getStatus() == Ticket.TicketStatus.CONSUMED) {
			mHandler.removeMessages(ON_TIMER_ELAPSED);
			mHandler.sendEmptyMessage(ON_TIMER_ELAPSED);
		}
		
		// Hides the progress bar that onStart showed, whatever the status.
		listener.enableProgressBar(false);
	}
	
	public TicketTemplateAnimationView getTicketArrowAnimationView() {
		return this.ticketTemplateAnimationView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnFragmentActivityListener. If it does not, the cast failure
			// is rethrown with the activity's description so the error is easier to trace.
			listener = (OnFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Registration here is undone in onDestroy and in ticketNotValid. Errors are reported
			// rather than thrown.
			TemplateHandler.getInstance(getActivity()).registerForTemplateStatusChange(this);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	@SuppressLint("NewApi")
    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {	
		
		mRoot = inflater.inflate(R.layout.ticket_main, container, false);

		ticket = getTicket();

		viewAnimator = (ViewAnimator) mRoot.findViewById(R.id.viewFlipper);
		
		// Both sides are inflated detached and later added to the ViewAnimator. The order of
		// addView makes the front the first side shown.
		View frontView = inflater.inflate(R.layout.ticket_front_view, null, false);

		View v = frontView.findViewById(R.id.ticket_front_view_main_layout);
		if(v != null) {
			// A type icon id of 2 selects the alternative background; any other value selects the
			// default one.
			if(ticket.getTypeIconId() == 2) {
				v.setBackgroundResource(R.drawable.child_ticket_bg);
			} else {
				v.setBackgroundResource(R.drawable.ticket_bg);
			}
		}

		ticketTimeLayoutView = (LinearLayout) frontView.findViewById(R.id.ticket_front_ticket_time_layout);

		statusFrame = frontView.findViewById(R.id.ticket_front_view_status_frame);

		circleView = (TicketValidTimerView) frontView.findViewById(R.id.ticket_front_remaining_circle_clock);
		circleView.setCalbackListener(this);
		
		View backView = inflater.inflate(R.layout.ticket_back_view, null, false);

		setBackViewData(backView);

		// onDown returns true so the view keeps receiving the gesture, which double-tap detection
		// needs.
		final GestureDetector gestureDetectorTicketFront = new GestureDetector(getActivity(),new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {

				// The animation is paused before flipping away, and the back-side handler resumes
				// it.
				ticketTemplateAnimationView.pauseAnimation(true);

				AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);

				return true;
			}
		});

		frontView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetectorTicketFront.onTouchEvent(event);
			}
		});

		final GestureDetector gestureDetectorTicketBack = new GestureDetector(getActivity(),new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			} 

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The flip starts at once, and the resume message is queued 400 ms later with a
				// further 500 ms delay, so the animation restarts about 900 ms after the tap.
				// Removing any pending message first collapses fast repeated taps.
				AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);

				// A new Handler with no looper argument binds to the calling thread's looper, here
				// the thread delivering the touch.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mHandler.removeMessages(START_TEMPLATE_ANIMATION);
						mHandler.sendEmptyMessageDelayed(START_TEMPLATE_ANIMATION, 500);
					}
				}, 400);

				return true;
			}
		});

		backView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetectorTicketBack.onTouchEvent(event);
			}
		});

		viewAnimator.addView(frontView);
		viewAnimator.addView(backView);
		
		// These views are looked up through mRoot, which only contains the front view's children
		// after addView, so this lookup must stay after it.
		ticketTemplateAnimationView = (TicketTemplateAnimationView) mRoot.findViewById(R.id.ticket_front_ticket_template_animation_view);
		textViewStrokeCustom = (TextViewStrokeCustom) mRoot.findViewById(R.id.ticket_front_ticket_animation_textviewstrokecustom);
		textViewStrokeCustom.setTicketId(ticket.getTicketId());
		currentSystemTimeTextView = (TextView) mRoot.findViewById(R.id.ticket_front_ticket_animation_curent_time);

		mapTicketFrontView(frontView);
		
		// Shows the clock at once and schedules the first refresh at the next minute boundary.
		onTick();
		
		// Tablets keep every label. For example, density 0.75 passes both tests and hides the
		// labels and footnote, density 1.0 passes only the second and hides the valid label and
		// footnote, and density 1.5 or more hides nothing.
		if(!GUIUtils.isTablet(getActivity())) {
			float densityFactor = getActivity().getResources().getDisplayMetrics().density;

			if (densityFactor < 1.0f) {
				((TextView)frontView.findViewById(R.id.ticket_front_ticket_from_label)).setVisibility(View.GONE);
				((TextView)frontView.findViewById(R.id.ticket_front_ticket_to_label)).setVisibility(View.GONE);
				((TextView)frontView.findViewById(R.id.ticket_front_valid_label)).setVisibility(View.GONE);

				frontView.findViewById(R.id.ticket_front_valid_label).setVisibility(View.GONE);
				frontView.findViewById(R.id.ticket_front_ticket_footnote_include_view).setVisibility(View.GONE);


			}
			
			if (densityFactor < 1.5) {
				frontView.findViewById(R.id.ticket_front_valid_label).setVisibility(View.GONE);
				frontView.findViewById(R.id.ticket_front_ticket_footnote_include_view).setVisibility(View.GONE);
			}
		}


		return mRoot;
	}
	
	
	protected enum TicketFragmentState {
		ACTIVE, CONSUMED
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dropping all queued messages stops handler code from running against destroyed views.
		mHandler.removeCallbacksAndMessages(null);

		// Hides the progress bar in case no template change arrived to hide it.
		listener.enableProgressBar(false);

		try {
			TimeTicker.getInstance(this.getActivity()).remove(this);
			TemplateHandler.getInstance(this.getActivity()).removeForTemplateStatusChange(this);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	/**
	 * Posting moves the work onto the handler's thread; removing first keeps at most one message
	 * of this kind queued.
	 */
	public void onElapsedAnimationTime() {
		mHandler.removeMessages(ON_ANIMATION_TIMER_ELAPSED);
		mHandler.sendEmptyMessage(ON_ANIMATION_TIMER_ELAPSED);
	}

	public void onElapsedTime() {
		mHandler.removeMessages(ON_TIMER_ELAPSED);
		mHandler.sendEmptyMessage(ON_TIMER_ELAPSED);
	}

	/**
	 * Resumes the animation and re-evaluates whether the just-activated pulse should show.
	 */
	public void onMadeActive() {
		ticketTemplateAnimationView.pauseAnimation( false);
		maybeShowJustActivatedFrame();
	}

	public void onMadeInactive() {
		ticketTemplateAnimationView.pauseAnimation(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-checks the pulse window and notifies the time keeper, then refreshes the clock,
		// because time may have passed while the fragment was paused.
		maybeShowJustActivatedFrame();
		BimConstants.getInstance().getTimeKeeper(getActivity()).onEventReceived();
		onTick();
	}

	/**
	 * The passed time is not used; the handler re-reads time in the zone that matches the ticket's
	 * format. Duplicate ticks still queued are collapsed.
	 */
	public void onSecondTick(long serverUTCTime) {  
		mHandler.removeMessages(TIMER_TICKET_VALID_TIME_CALC);
		mHandler.sendEmptyMessage(TIMER_TICKET_VALID_TIME_CALC);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The progress bar stays visible until OnTemplateStateChanged hides it or the fragment is
		// destroyed.
		listener.enableProgressBar(true);

		// The recalculation message also queues the TimeTicker subscription.
		mHandler.removeMessages(UPDATE_TIMER_AND_RECALCULATE);
		mHandler.sendEmptyMessage(UPDATE_TIMER_AND_RECALCULATE);
	}
	
	/**
	 * Aligns the next refresh to the minute boundary. If getSeconds yields 45, the delay is 15 s;
	 * if it yields 0, the delay is a full 60 s.
	 */
	public void onTick() {
		int seconds = DateTimeUtil.getSeconds(updateTimeText());
		int delay = 60 - seconds;
		mHandler.removeMessages(UPDATE_TEMPLATE_LOCAL_TIME);
		mHandler.sendEmptyMessageDelayed(UPDATE_TEMPLATE_LOCAL_TIME, delay * 1000);
	}

	/**
	 * Returns the UTC millis it displayed so onTick can align to them. It only ever sets
	 * mClockNotTrusted; clearing the flag is left to the handler once the clock becomes trusted.
	 */
	long updateTimeText() {
		long timeNow = BimConstants.getInstance().getTimeKeeper(getActivity()).getCurrentServerUtcTime();
		if (!BimConstants.getInstance().getTimeKeeper(getActivity()).canClockBeTrusted()) {
			mClockNotTrusted = true;
		}
		currentSystemTimeTextView.setText(DateTimeUtil.getServerLocalTimeFromUtc(timeNow));
		return timeNow;
	}
}
