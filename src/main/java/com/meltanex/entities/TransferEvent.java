package com.meltanex.entities;

import java.io.Serializable;

/**
 * One entry of the per-account transfer history: a rate, poster report or photo queued for
 * sending (type JOB_RATE, CHECK_RATE, REPAIR, POSTER, PHOTO, PHOTO_DRAFT), keyed by
 * correlationKey. Times are epoch milliseconds; location and page may be null.
 */
public class TransferEvent implements Serializable {

	private static final long serialVersionUID = 8265130947720153318L;

	private String type;
	private String label;
	private String correlationKey;
	private String location;
	private String page;
	private boolean done = false;
	private long queuedAt;
	private long completedAt = 0L;

	public TransferEvent(String type, String label, String correlationKey, String location, String page, long queuedAt) {
		this.type = type;
		this.label = label;
		this.correlationKey = correlationKey;
		this.location = location;
		this.page = page;
		this.queuedAt = queuedAt;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public String getCorrelationKey() {
		return correlationKey;
	}

	public String getLocation() {
		return location;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public long getQueuedAt() {
		return queuedAt;
	}

	public long getCompletedAt() {
		return completedAt;
	}

	public void setCompletedAt(long completedAt) {
		this.completedAt = completedAt;
	}
}
