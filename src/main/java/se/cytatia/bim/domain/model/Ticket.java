/*
 * Models a purchased ticket with zones, route, price, type and a validity period, and computes
 * when that validity ends. Instances come only from Builder, whose build() derives the validity
 * length from any stored UTC activation time. Later, activateTicket stamps the current server UTC
 * time and stores ACTIVE in the database, and ticketConsumed stores CONSUMED through
 * TicketHandler. Tickets in the old format carry fixed start and end stamps instead, and mUsesUtc
 * decides which set of times getRemainingActivationTime reads.
 */
package se.cytatia.bim.domain.model;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.service.TicketHandler;

/**
 * This class represents a "normal" ticket. It can consist of several zones.
 * Created by using the Builder ({@link Ticket.Builder}) class.
 */
public class Ticket implements Serializable {

	private static final boolean DEBUG = false;
	private static final String TAG = Ticket.class.getSimpleName();
	private static final long serialVersionUID = 1L;

	/**
	 * Gets a ticket status from the ordinal value.
	 */
	public static TicketStatus getStatus(int statusOrdinal) {
		// Falls back to INACTIVE when no constant has the given ordinal, e.g. 7. Ordinals are 0
		// ACTIVE, 1 INACTIVE and 2 CONSUMED, so reordering the enum changes how these ints are
		// read.
		TicketStatus status = TicketStatus.INACTIVE;
		for (TicketStatus s : TicketStatus.values()) {
			if (statusOrdinal == s.ordinal()) {
				status = s;
				break;
			}
		}
		return status;
	}

	public enum TicketStatus {
		/** Within validity period */
		ACTIVE,
		/** Not yet active */
		INACTIVE,
		/** Validity period expired */
		CONSUMED
	}

	/**
	 * Database row id, passed to the database and TicketHandler status updates.
	 */
	private long _Id;
	private String ticketId;
	private String ticketGUID;
	private String from;
	private String to;
	private String type;
	private String price;
	private TicketStatus status;
	private long ticketcreateDateTime;
	private int typeIconId;
	/**
	 * Length of the validity period in milliseconds, derived in build() and activateTicket(). It
	 * stays 0 if neither ran with a timestamp.
	 */
	private long activationValidTime;
	/**
	 * Server UTC activation time in milliseconds. 0 means not activated, and build() skips the
	 * validity calculation in that case.
	 */
	private long utcActivationTimeStamp;
	private String mToBigZone;
	private String mFromBigZone;
	private boolean mRouteContainsFerry;
	/**
	 * Minutes. Used alone as the validity length when there is no explicit end time, and as the
	 * required minimum otherwise.
	 */
	private long minimumValidityDuration;

	/** False if the old time format below is used */
	private boolean mUsesUtc;
	private long oldFormatActivationTime;
	private long oldFormatEndActivationTime;

	/**
	 * <0 = No explicit end time, use minimumValidityDuration after activation
	 * >=0 = End time in minutes after midnight (server time zone) of the activation day,
	 * moved to the following day if the minimum validity duration would not be met
	 */
	private int explicitValidityEndTime;
	private Map<String, String> typeTranslations;

	private final ArrayList<String> zoneList;

	/**
	 * This contstructor is only to be used by the Builder class ({@link Ticket.Builder}).
	 */
	private Ticket() {
		status = Ticket.TicketStatus.INACTIVE;
		typeIconId = -1;
		zoneList = new ArrayList<String>();
		mUsesUtc = true;
		utcActivationTimeStamp = 0L;
		explicitValidityEndTime = -1;
	}

	private void addZon(String zone) {
		zoneList.add(zone);
	}

	/**
	 * This is UTC in milliseconds
	 */
	private void setActivationTimeStampUtc(long utcActivationTimeStamp) {
		this.utcActivationTimeStamp = utcActivationTimeStamp;
	}

	private void setExplicitValidityEndTime(int valdityEndTime) {
		explicitValidityEndTime = valdityEndTime;
	}

	private void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Minimum validity time in number of minutes.
	 */
	private void setMinimumValidityDuration(long minimumValidityDuration) {
		this.minimumValidityDuration = minimumValidityDuration;
	}

	private void setOldTimeFormatInfo(long oldFormatActivationTime, long oldFormatEndActivationTime) {
		// Switches the ticket to the old format, so getRemainingActivationTime reads
		// oldFormatEndActivationTime; a later setUsesUtcTimestamps(true) switches it back.
		mUsesUtc = false;
		this.oldFormatActivationTime = oldFormatActivationTime;
		this.oldFormatEndActivationTime = oldFormatEndActivationTime;
	}

	private void setPrice(String price) {
		this.price = price;
	}

	private void setStatus(int statusOrdinal) {
		// An ordinal with no matching constant leaves the status unchanged, which is INACTIVE by
		// default.
		for (TicketStatus s : TicketStatus.values()) {
			if (statusOrdinal == s.ordinal()) {
				this.status = s;
			}
		}
	}

	private void setTicketGUID(String ticketGUID) {
		this.ticketGUID = ticketGUID;
	}

	private void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	private void setTicketcreateDateTime(long ticketcreateDateTime) {
		this.ticketcreateDateTime = ticketcreateDateTime;
	}

	private void setTo(String to) {
		this.to = to;
	}

	private void setTypeIconId(int typeIconId) {
		// A non-zero id is kept as given, and zero with an empty type name stores 0. Zero with a
		// known name falls back to an icon chosen by name, so the type name must be set before
		// this runs. Zero with an unmatched name leaves the default -1.
		if (typeIconId != 0 || TextUtils.isEmpty(type)) {
			this.typeIconId = typeIconId;
		} else {
			if (type.equalsIgnoreCase("Vuxen")) {
				this.typeIconId = TicketType.ICON_ID_ADULT;
			} else if (type.equalsIgnoreCase("Barn")) {
				this.typeIconId = TicketType.ICON_ID_CHILD;
			} else if (type.equalsIgnoreCase("Duo/Familj")) {
				this.typeIconId = TicketType.ICON_ID_DUO;
			}
		}
	}

	private void setTypeName(String typeName) {
		type = typeName;
	}

	private void setTypeNameTranslations(Map<String, String> typeTranslations) {
		this.typeTranslations = typeTranslations;
	}

	private void setUsesUtcTimestamps(boolean utc) {
		mUsesUtc = utc;
	}

	private void set_Id(int _Id) {
		this._Id = _Id;
	}

	/**
	 * Activates the ticket, i e the validity periods begins from this point in time.
	 * @param adapter 	Database adapter
	 * @param context 	Application context
	 */
	public void activateTicket(DatabaseAdapter adapter, Context context) {
		// elapsedRealtime counts from boot and ignores wall-clock changes; the time keeper deduces
		// server UTC time from it.
		utcActivationTimeStamp = BimConstants.getInstance().getTimeKeeper(context)
				.deduceServerUTCTime(SystemClock.elapsedRealtime());
		ValidTime startEnd = getCalculatedActivationTime(utcActivationTimeStamp);
		// Stores the period length, which getActivationEndTimeStampUtc adds to the start.
		activationValidTime = startEnd.getEnd() - startEnd.getStart();
		// Only the stored row becomes ACTIVE with the timestamp; the in-memory status field is not
		// changed here.
		adapter.uppdateTicketStatusWithStartEndValidTime(get_Id(), Ticket.TicketStatus.ACTIVE, utcActivationTimeStamp);
	}

	@Override
	public boolean equals(Object compareTicket) {
		// Two tickets are equal when they share the same non-null GUID, or when both GUIDs are
		// null or empty. Anything that is not a Ticket is never equal.
		if (compareTicket instanceof Ticket) {
			String compareGUID = ((Ticket) compareTicket).getTicketGUID();
			if (ticketGUID != null && ticketGUID.equals(compareGUID)) {
				return true;
			} else {
				return TextUtils.isEmpty(compareGUID) && TextUtils.isEmpty(ticketGUID);
			}
		} else {
			return super.equals(compareTicket);
		}

	}

	@Override
	public int hashCode() {
		// Matches equals: every ticket with a null or empty GUID hashes to 0.
		return TextUtils.isEmpty(ticketGUID) ? 0 : ticketGUID.hashCode();
	}

	/**
	 * Gets the UTC time when the validity of the ticket will end.
	 */
	public long getActivationEndTimeStampUtc() {
		return utcActivationTimeStamp + getActivationValidTime();
	}

	/**
	 * Gets the UTC time when the ticket was activated.
	 */
	public long getActivationTimeStampUtc() {
		return utcActivationTimeStamp;
	}

	/**
	 * Gets the length of the validity period.
	 */
	public long getActivationValidTime() {
		return activationValidTime;
	}

	/**
	 * @param activationTime in UTC time 
	 * @return The validity start and end UTC times.
	 */
	public ValidTime getCalculatedActivationTime(long activationTime) {
		// Explicit end: start from midnight of the activation day in the server time zone and add
		// the end time as minutes. The lenient Calendar carries minutes over 59 into hours, e.g.
		// 1380 gives 23:00. Milliseconds are not reset, so they carry over from the activation
		// time.
		if (explicitValidityEndTime >= 0) {
			TimeZone serverTz = BimConstants.getInstance().getServerTimeZone();
			Calendar cal = Calendar.getInstance(serverTz);
			cal.setTimeInMillis(activationTime);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);

			cal.set(Calendar.MINUTE, explicitValidityEndTime);

			// Minutes from activation to that end; negative if the end time has already passed
			// that day.
			float minutes = (cal.getTimeInMillis() - activationTime) / (1000 * 60f);

			// If the period is too short or the end has already passed, the end moves one day
			// later. E.g. end 1380 (23:00), minimum 60, activation 22:30: 30 < 60, so the ticket
			// runs until 23:00 the next day. Activated at 10:00, it ends at 23:00 the same day.
			if (minutes < minimumValidityDuration) {
				cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
			}
			return new ValidTime(activationTime, cal.getTimeInMillis());
		} else {

			// No explicit end: the end is activation plus the minimum duration in milliseconds,
			// e.g. 90 minutes adds 5,400,000.
			return new ValidTime(activationTime, (long) (activationTime + (minimumValidityDuration * 1000 * 60)));
		}
	}

	public int getExplicitValidityEndTime() {
		return explicitValidityEndTime;
	}

	public String getFrom() {
		return from;
	}

	/**
	 * Gets the big zone starting point of the route.
	 */
	public String getFromBigZone() {
		return mFromBigZone;
	}

	public boolean getIsFerry() {
		return mRouteContainsFerry;
	}

	public long getMinimumValidityDuration() {
		return minimumValidityDuration;
	}

	public long getOldFormatActivationEndTimeStamp() {
		return oldFormatEndActivationTime;
	}

	public long getOldFormatActivationTimeStamp() {
		return oldFormatActivationTime;
	}

	public String getPrice() {
		return price;
	}

	/**
	 * Positive while the ticket is valid and negative once the end has passed. currentTimeStamp
	 * must use the same clock as the chosen end: UTC for new tickets, the old format otherwise.
	 */
	public long getRemainingActivationTime(long currentTimeStamp) {
		long endTimeStamp;
		if (mUsesUtc) {
			endTimeStamp = getActivationEndTimeStampUtc();
		} else {
			endTimeStamp = oldFormatEndActivationTime;
		}
		return endTimeStamp - currentTimeStamp;
	}

	public TicketStatus getStatus() {
		return status;
	}

	public String getTicketGUID() {
		return ticketGUID;
	}

	public String getTicketId() {
		return ticketId;
	}

	public long getTicketcreateDateTime() {
		return ticketcreateDateTime;
	}

	public String getTo() {
		return to;
	}

	/**
	 * Gets the big zone stop of the route.
	 */
	public String getToBigZone() {
		return mToBigZone;
	}

	public String getType() {
		return type;
	}

	public int getTypeIconId() {
		return typeIconId;
	}

	public ArrayList<String> getZoneList() {
		return zoneList;
	}

	public long get_Id() {
		return _Id;
	}

	public boolean isOldTimeFormat() {
		return !mUsesUtc;
	}

	/**
	 * True while the computed validity end still lies after the current server time, i.e. the
	 * ticket has not yet expired.
	 */
	public boolean needsPatternRefresh(long activationTime, long currentServerTime) {
		boolean needsRefresh = false;
		long endTime = getCalculatedActivationTime(activationTime).getEnd();
		if (endTime > currentServerTime) {
			needsRefresh = true;
		}
		return needsRefresh;
	}

	public void setFromBigZone(String fromBigZone) {
		mFromBigZone = fromBigZone;
	}

	public void setIsFerry(boolean routeContainsFerry) {
		mRouteContainsFerry = routeContainsFerry;
	}

	public void setToBigZone(String toBigZone) {
		mToBigZone = toBigZone;
	}

	public void ticketConsumed(Context context) {
		// Stores CONSUMED through the TicketHandler singleton. Like activateTicket, this leaves
		// the in-memory status as it is.
		TicketHandler th = TicketHandler.getInstance(context);
		th.uppdateTicketStatus(get_Id(), Ticket.TicketStatus.CONSUMED);
	}

	/**
	 * One-shot builder. Each setter writes into a private Ticket and returns this for chaining;
	 * build() hands that ticket out and drops its reference.
	 */
	public static class Builder {

		private Ticket ticket;

		public Builder() {
			ticket = new Ticket();
		}

		public Builder addZone(String zone) {
			ticket.addZon(zone);
			return this;
		}

		/**
		 * Creates an object of the Ticket class.
		 */
		public Ticket build() {
			// A second build() returns null, and any setter called after build() throws
			// NullPointerException because the ticket reference is gone.
			if (ticket == null) {
				return null;
			}

			// Derives the validity length only for activated tickets. The explicit end time and
			// minimum duration must therefore be set before build() for them to count.
			if (ticket.utcActivationTimeStamp > 0) {
				ValidTime startEnd = ticket.getCalculatedActivationTime(ticket.utcActivationTimeStamp);
				ticket.activationValidTime = startEnd.getEnd() - startEnd.getStart();
			}

			Ticket oTicket = ticket;
			ticket = null;
			return oTicket;
		}

		/**
		 * This is UTC in milliseconds
		 */
		public Builder setActivationTimeStampUtc(long utcActivationTimeStamp) {
			ticket.setActivationTimeStampUtc(utcActivationTimeStamp);
			return this;
		}

		public Builder setDbTicketId(int dbId) {
			ticket.set_Id(dbId);
			return this;
		}

		public Builder setExplicitValidityEndTime(int valdityEndTime) {
			ticket.setExplicitValidityEndTime(valdityEndTime);
			return this;
		}

		public Builder setFrom(String from) {
			ticket.setFrom(from);
			return this;
		}

		public Builder setFromBigZone(String fromBigZone) {
			ticket.setFromBigZone(fromBigZone);
			return this;
		}

		public Builder setIsFerry(boolean isFerry) {
			ticket.setIsFerry(isFerry);
			return this;
		}

		public Builder setMinimumValidityDuration(long minimumValidityTime) {
			ticket.setMinimumValidityDuration(minimumValidityTime);
			return this;
		}

		public Builder setOldTimeFormatInfo(long vystartTime, long validTime) {
			ticket.setOldTimeFormatInfo(vystartTime, validTime);
			return this;
		}

		public Builder setPrice(String price) {
			ticket.setPrice(price);
			return this;
		}

		public Builder setStatus(int statusOrdinal) {
			ticket.setStatus(statusOrdinal);
			return this;
		}

		public Builder setTicketCreateTime(long createTime) {
			ticket.setTicketcreateDateTime(createTime);
			return this;
		}

		public Builder setTicketId(String ticketId) {
			ticket.setTicketId(ticketId);
			return this;
		}

		public Builder setTicketUUID(String ticketUuid) {
			ticket.setTicketGUID(ticketUuid);
			return this;
		}

		public Builder setTo(String to) {
			ticket.setTo(to);
			return this;
		}

		public Builder setToBigZone(String toBigZone) {
			ticket.setToBigZone(toBigZone);
			return this;
		}

		/**
		 * Call this after setTypeName, so that a zero id can fall back to the icon chosen by name.
		 */
		public Builder setTypeIconId(int typeIconId) {
			ticket.setTypeIconId(typeIconId);
			return this;
		}

		public Builder setTypeName(String typeName) {
			ticket.setTypeName(typeName);
			return this;
		}

		public Builder setTypeNameTranslations(Map<String, String> typeTranslations) {
			ticket.setTypeNameTranslations(typeTranslations);
			return this;
		}

		public Builder setUsesUtcTimeStamps(boolean hasUtcActivationTimeStamp) {
			ticket.setUsesUtcTimestamps(hasUtcActivationTimeStamp);
			return this;
		}
	}

}
