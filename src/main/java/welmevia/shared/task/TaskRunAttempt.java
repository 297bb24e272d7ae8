/*
 * Records one executed attempt of a task run: the host, when it ran, any throwable and its run
 * time. TaskRun.addAttempt builds one from a TaskInvokeResult for each non-delay attempt.
 * serialize and deserialize convert it to and from an SNodeMap, using the keys host, date, ex and
 * runtime.
 */
package welmevia.shared.task;

import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.serialization.Serialize;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.DateUtil;
import welmevia.shared.util.TimeDelta;

import java.util.Date;

/**
 * Immutable record of a task run attempt.
 */
@Serialize
public class TaskRunAttempt
{
	private final String
		host;

	private final Date
		date;

	private final Throwable
		throwable;

	private final TimeDelta
		runTime;


	public TaskRunAttempt(
		String host,
		TaskInvokeResult invoked
	) {
		this(
			host,
			invoked.getDate(),
			invoked.getThrowable(),
			invoked.getRunTime()
		);
	}

	public TaskRunAttempt(
		String host,
		Date date,
		Throwable throwable,
		TimeDelta runTime
	) {
		this.host = host;
		this.date = date;
		this.throwable = throwable;
		this.runTime = runTime;
	}

	public String getHost() {
		return host;
	}

	public Date getDate() {
		return date;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public TimeDelta getRunTime() {
		return runTime;
	}

	public boolean isSuccess() {
		// An attempt counts as successful exactly when no throwable was recorded.
		return throwable == null;
	}

	@Override
	public String toString() {
		if (throwable != null) {
			return String.format("Failure(on:%s at:%s): %s...%s",
				host,
				DateUtil.toStringISO8601(date),
				throwable.getClass().getSimpleName(),
				throwable.getMessage()
			);
		} else {
			return String.format("Success(on:%s at:%s time:%s)",
				host,
				DateUtil.toStringISO8601(date),
				runTime
			);
		}
	}


	@Serialize
	public SNodeMap serialize(SNodeBuilder builder)
		throws TransformException
	{
		SNodeMap map = builder.newMap();
		// host and runtime are written only when non-null, while date and ex are always put, even
		// when they are null.
		if (host != null) {
			map.put("host", host);
		}
		map.put("date", date);
		map.put("ex", throwable);
		if (runTime != null) {
			map.put("runtime", runTime);
		}
		return map;
	}

	@Serialize
	static public TaskRunAttempt deserialize(SNodeMap map)
		throws TransformException
	{
		// Reads back the same keys that serialize writes.
		String host = map.get("host", String.class);
		Date date = map.get("date", Date.class);
		Throwable throwable = map.get("ex", Throwable.class);
		TimeDelta runTime = map.get("runtime", TimeDelta.class);

		return new TaskRunAttempt(
			host,
			date,
			throwable,
			runTime
		);
	}
}
