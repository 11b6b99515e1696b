package com.xk72.charles.model;

import java.util.Date;

/**
 * The spans of a transaction in milliseconds. A missing later time is taken as now when now is
 * given; otherwise a missing time gives null.
 */
public class TransactionTimings
{
	public static Long getDuration(Transaction t, Date now)
	{
		return between(t.getStartTime(), t.getEndTime(), now);
	}

	public static Long getRequestDuration(Transaction t, Date now)
	{
		return between(t.getStartTime(), t.getRequestCompleteTime(), now);
	}

	public static Long getResponseDuration(Transaction t, Date now)
	{
		return between(t.getResponseBeginTime(), t.getEndTime(), now);
	}

	/** From the end of the request to the start of the response. */
	public static Long getLatency(Transaction t, Date now)
	{
		return between(t.getRequestCompleteTime(), t.getResponseBeginTime(), now);
	}

	private static Long between(Date from, Date to, Date now)
	{
		if(to == null)
			to = now;
		return from != null && to != null ? to.getTime() - from.getTime() : null;
	}
}
