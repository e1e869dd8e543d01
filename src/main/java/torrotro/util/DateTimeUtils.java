package torrotro.util;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Formats of dates, times and durations, as stored and as shown.
 */
public class DateTimeUtils {

	/** The stored form of a date and time; {@code LocalDateTime.parse} reads it back. */
	public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private static final DateTimeFormatter DISPLAY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static String format(LocalDateTime dateTime) {
		// Null gives an empty string; milliseconds are left out of the display form.
		return (dateTime == null) ? "" : dateTime.format(DISPLAY_FORMATTER);
	}

	public static String format(Duration duration) {
		if (duration == null) {
			return "";
		}
		// Hours do not wrap at a day, e.g. 26 h 3 min 4.5 s gives "26:03:04.500".
		return String.format("%d:%02d:%02d.%03d", duration.toHours(), duration.toMinutesPart(),
				duration.toSecondsPart(), duration.toMillisPart());
	}
}
