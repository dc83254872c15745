/*
 * Describes one ticket status report: which ticket, by id and UUID; what happened, as one of the
 * two int constants; and a time value.
 */
package se.cytatia.bim.domain.model;

public class StatusReportType {
	/**
	 * Possible values of statusType. The no-argument constructor leaves statusType at 0, which
	 * equals TICKET_ACTIVATED.
	 */
	public static final int TICKET_ACTIVATED = 0;
	public static final int TICKET_VALID_TIME_PASSED = 1;

	private String ticketId;
	private String ticketUuid;
	private int statusType;
	private long time;

	public StatusReportType(String ticketId, String ticketUuid,
			int statusType, long time) {
		this.ticketId = ticketId;
		this.ticketUuid = ticketUuid;
		this.statusType = statusType;
		this.time = time;
	}

	public StatusReportType() {
	}

	/**
	 * Reads the same field that the constructor's time argument fills.
	 */
	public long getServerLocalTime() {
		return time;
	}

	public int getStatusType() {
		return statusType;
	}

	public String getTicketId() {
		return ticketId;
	}

	public String getTicketUuid() {
		return ticketUuid;
	}

	public void setServerLocalTime(long time) {
		this.time = time;
	}

	public void setStatusType(int status) {
		this.statusType = status;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public void setTicketUuid(String tickeUuid) {
		this.ticketUuid = tickeUuid;
	}
}
