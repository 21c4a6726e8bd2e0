/*
 * Static helpers used across the app: null-tolerant comparisons, stream reading, number and
 * ISO-date parsing, many date and duration display formatters, string-list utilities, factories
 * that build and attach Android views, fixed colors, size fitting, a pointer-shaped drawable, JSON
 * field readers, a timed background flash and bitmap cropping. Every formatter that needs "now" or
 * a day boundary goes through getCurrentCalendar, which takes its time from the player control, so
 * dateDayType, weekStartDate and the relative-date formatters all follow that clock. Most helpers
 * catch exceptions, log them through LogToSystem and return an empty string or null instead of
 * throwing. flashBackground swaps a view's background and schedules a one-shot Timer task that
 * restores the old one on the UI thread through runOnUiThread. The private DateParse reads digit
 * runs in order into calendar fields and then reads a zone suffix.
 */
package com.galdemex.sherbet.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.veldarel.android.MovePlayerControl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no mutable state of its own apart from the shared
 * gradient color arrays.
 */
public class Utils {
	
	/**
	 * Prints the exception's toString to standard output; every catch block in this class that
	 * logs anything goes through here.
	 */
	public static void LogToSystem(Exception x)
	{
		System.out.println(x);
	}
	
	/**
	 * Two nulls count as equal, a null never equals a non-null, and otherwise String.equals
	 * decides, so the match is case-sensitive.
	 */
	public static boolean isEqual(String x, String y)
	{
		boolean result = false;

		if ((x == null) && (y == null)) {
			result = true;
		} else if ((x != null) && (y != null)) {
			if (x.equals(y)) {
				result = true;
			}
		}

		return result;
	}


	/**
	 * Same null rules as the String overload; two non-null dates match only when Date.equals
	 * holds, meaning the same millisecond instant.
	 */
	public static boolean isEqual(Date x, Date y)
	{
		boolean result = false;

		if ((x == null) && (y == null)) {
			result = true;
		} else if ((x != null) && (y != null)) {
			if (x.equals(y)) {
				result = true;
			}
		}

		return result;
	}

    /**
     * Orders null after every non-null value: (null, "a") gives 1, ("a", null) gives -1, two nulls
     * give 0, and otherwise String.compareToIgnoreCase decides.
     */
    public static int compareToIgnoreCase(String x, String y)
    {
        int result = 0;

        if ((x == null) && (y == null)) {
            result = 0;
        } else if ((x == null) && (y != null)) {
            result = 1;
        } else if ((x != null) && (y == null)) {
            result = -1;
        } else {
            result = x.compareToIgnoreCase(y);
        }

        return result;
    }

    /**
     * Note the parameter order, height before width. Each axis gets its own factor, so the aspect
     * ratio is not kept: a 200 wide, 100 high bitmap with newHeight 50 and newWidth 50 gets
     * scaleWidth 0.25 and scaleHeight 0.5 and comes out 50 by 50. bm must be non-null.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth)
    {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // The last argument turns bilinear filtering off when the matrix is applied.
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }


	/**
	 * Decodes the whole stream as UTF-8 in 1024-char chunks. A null stream returns "" without
	 * throwing. A read or decode error is logged and swallowed, so the result holds whatever was
	 * read before it. The stream is closed in every case, and only that close can throw
	 * IOException out of this method.
	 */
	public static String convertStreamToString(InputStream is) throws IOException
	{
		String result = "";

		if (is != null) {
			// Declared outside the try so that text read before a failure still reaches the
			// result.
			Writer writer = new StringWriter();

			try {
				char[] buffer = new char[1024];
				Reader reader = new BufferedReader( new InputStreamReader(is, "UTF-8"));

				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			}
			catch (Exception x)
			{
				LogToSystem(x);
			}
			finally 
			{
				// Closing here hands ownership of the stream to this method; callers must not
				// reuse it afterwards.
				is.close();
			}

			result = writer.toString();
		}

		return result;
	}


	/**
	 * Byte version of convertStreamToString with the same close and error rules, except that a
	 * null stream returns null rather than an empty array.
	 */
	public static byte[] convertStreamToByteArray(InputStream is) throws IOException
	{
		byte[] result = null;

		if (is != null) {

			ByteArrayOutputStream writer = new ByteArrayOutputStream();

			try {
				byte[] buffer = new byte[1024];
				int n;
				while ((n = is.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			}
			catch (Exception x)
			{
				LogToSystem(x);
			}
			finally 
			{
				is.close();
			}

			result = writer.toByteArray();
		}

		return result;
	}

    /**
     * Falls back to 0 when the text is not a valid int.
     */
    public static int parseInt(String value) {
        return parseInt(value, 0);
    }

    /**
     * Integer.valueOf throws for null, blank, untrimmed, non-numeric or out-of-range text, and
     * every such case is caught and gives def: "42" gives 42, while " 42" and "3000000000" both
     * give def.
     */
    public static int parseInt(String value, int def) {
        Integer result = null;

        try {
            result = Integer.valueOf(value);
        } catch (Exception x) {}

        return (result != null ? result : def);
    }


	/**
	 * Lenient parse through DateParse, which accepts any separators and fills only the fields it
	 * finds; a null value returns null without parsing.
	 */
	public static Date parseISODate(String value) {

		Date result = null;

		if (value != null) {
			result = new DateParse(value).getTime();
		}

		return result;
	}


	/**
	 * Parses against an explicit SimpleDateFormat pattern; a null value or format returns null
	 * quietly, while a pattern or parse failure is logged and also returns null.
	 */
	public static Date parseISODate(String value, String format) {

		Date result = null;

		if ((value != null) && (format != null)) {
			try {
				DateFormat df = new SimpleDateFormat(format);
				// TimeZone.getTimeZone never returns null and falls back to GMT for IDs it does
				// not know, so in either case the parse does not follow the device zone.
				df.setTimeZone(TimeZone.getTimeZone("Zulu"));
				result = df.parse(value);
			} catch (Exception x) {
				LogToSystem(x);
			}
		}

		return result;
	}


	/**
	 * Produces text like HH:mm:ss preceded by the date and a literal T and followed by a literal
	 * Z, in the same fixed zone that parseISODate(value, format) uses; any failure is logged and
	 * gives "".
	 */
	public static String formatISODate(Date date) {

		String result = "";

		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("Zulu"));
			result = df.format(date);
		} catch (Exception x) {
			LogToSystem(x);
		}

		return result;
	}


	/**
	 * Packs two-digit year, month, day and 24-hour hour into eight digits in the fixed zone; any
	 * failure is logged and gives "".
	 */
	public static String formatScheduleDate(Date date) {

		String result = "";

		try {
			DateFormat df = new SimpleDateFormat("yyMMddHH");
			df.setTimeZone(TimeZone.getTimeZone("Zulu"));
			result = df.format(date);
		} catch (Exception x) {
			LogToSystem(x);
		}

		return result;
	}


	/**
	 * Unlike the ISO formatters this uses the device's default zone and locale; an invalid pattern
	 * or any other failure is logged and gives "".
	 */
	public static String formatDate(Date date, String format) {

		String result = "";

		try {
			DateFormat df = new SimpleDateFormat(format);
			result = df.format(date);
		} catch (Exception x) {
			LogToSystem(x);
		}

		return result;
	}


	/**
	 * Full weekday name, abbreviated month and the day without a leading zero.
	 */
	public static String formatScheduleDisplayDate(Date date) {
		return formatDate(date, "EEEE, MMM d");
	}


	public static String formatScheduleDisplayWeekday(Date date) {
		return formatDate(date, "EEEE");
	}


	/**
	 * Numeric month/day/four-digit-year form with leading zeros.
	 */
	public static String formatOriginalAirDate(Date date) {
		return formatDate(date, "MM/dd/yyyy");
	}


	/**
	 * Uses a relative word when dateDayType places the date within one calendar day of now, and
	 * the weekday-month-day form for everything else.
	 */
	public static String formatScheduleHeadingDisplayDate(Date date) {
		String result = null;

		DayType day_type = dateDayType(date);

		if (day_type == DayType.Yesterday) {
			result = "Yesterday";
		} else if (day_type == DayType.Today) {
			result = "Today";
		} else if (day_type == DayType.Tomorrow) {
			result = "Tomorrow";
		} else {
			result = formatScheduleDisplayDate(date);
		}

		return result;
	}


	/**
	 * Same branches and output as formatScheduleHeadingDisplayDate.
	 */
	public static String formatScheduleStartDisplayDate(Date date) {
		String result = null;

		DayType day_type = dateDayType(date);

		if (day_type == DayType.Yesterday) {
			result = "Yesterday";
		} else if (day_type == DayType.Today) {
			result = "Today";
		} else if (day_type == DayType.Tomorrow) {
			result = "Tomorrow";
		} else {
			result = formatScheduleDisplayDate(date);
		}

		return result;
	}


	/**
	 * Same relative words as the date heading, but falls back to the weekday name alone.
	 */
	public static String formatScheduleHeadingDisplayWeekday(Date date) {
		String result = null;

		DayType day_type = dateDayType(date);

		if (day_type == DayType.Yesterday) {
			result = "Yesterday";
		} else if (day_type == DayType.Today) {
			result = "Today";
		} else if (day_type == DayType.Tomorrow) {
			result = "Tomorrow";
		} else {
			result = formatScheduleDisplayWeekday(date);
		}

		return result;
	}


	/**
	 * Counts whole weeks between the current week and the date's week after snapping both to
	 * weekStartDate. The current week comes from new Date() rather than getCurrentCalendar.
	 * Negative counts read as previous weeks, positive ones as next weeks.
	 */
	public static String formatScheduleHeadingDisplayWeek(Date date) {
		String result = null;

		Date today_week_date = Utils.weekStartDate(new Date());
		Date week_date = Utils.weekStartDate(date);

		long diff_time = week_date.getTime() - today_week_date.getTime();
		// One week is 24*3600*7*1000 = 604,800,000 ms. Rounding instead of truncating absorbs an
		// hour's shift between the two midnights: a span of 6 days 23 hours rounds to 1 week. Two
		// weeks ahead gives 1,209,600,000 / 604,800,000 = 2 and reaches the last branch.
		long diff_weeks = Math.round((double) diff_time / (24l*3600l*7l*1000l));

		if (diff_weeks < -1) {
			result = String.format("Previous %d Week", -diff_weeks);
		} else if (diff_weeks == -1) {
			result = "Previous Week";
		} else if (diff_weeks == 0) {
			result = "This Week";
		} else if (diff_weeks == 1) {
			result = "Next Week";
		} else {
			result = String.format("Next %d Week", diff_weeks);
		}

		return result;
	}


	/**
	 * Drops the minutes when they are zero, so 9:00 formats as 9AM and 9:30 as 9:30AM, with the
	 * AM/PM marker taken from the default locale. The calendar only supplies the default zone for
	 * reading the minute, because setTime replaces its time.
	 */
	public static String formatScheduleDisplayTime(Date date) {

		String result = "";

		try {
			GregorianCalendar cal = getCurrentCalendar();
			cal.setTime(date);

			int minutes = cal.get(Calendar.MINUTE);

			DateFormat df = new SimpleDateFormat(minutes != 0 ? "h:mma" : "ha");
			result = df.format(date);

		} catch (Exception x) {
			LogToSystem(x);
		}

		return result;
	}


	/**
	 * Same whole-hour rule as formatScheduleDisplayTime, preceded by the abbreviated weekday, for
	 * example "Mon 9PM".
	 */
	public static String formatRecordingDisplayTime1(Date date) {

		String result = "";

		try {
			GregorianCalendar cal = getCurrentCalendar();
			cal.setTime(date);

			int minutes = cal.get(Calendar.MINUTE);

			DateFormat df = new SimpleDateFormat(minutes != 0 ? "EEE h:mma" : "EEE ha");
			result = df.format(date);

		} catch (Exception x) {
			LogToSystem(x);
		}

		return result;
	}


	/**
	 * Abbreviated month and day followed by the time in lower case, with minutes dropped on the
	 * hour, for example 9pm or 9:30pm after the date part.
	 */
	public static String formatRecordingDisplayTime2(Date date) {

		String result = "";

		try {
			GregorianCalendar cal = getCurrentCalendar();
			cal.setTime(date);

			int minutes = cal.get(Calendar.MINUTE);

			DateFormat date_df = new SimpleDateFormat("MMM d");
			DateFormat time_df = new SimpleDateFormat(minutes != 0 ? "h:mma" : "ha");
			result = String.format("%s %s", date_df.format(date), time_df.format(date).toLowerCase());

		} catch (Exception x) {
			LogToSystem(x);
		}

		return result;
	}


	/**
	 * Today gives the time alone, such as 9:30pm (minutes are always shown here), and tomorrow
	 * gives "tomorrow at 9:30pm". Any other date before midnight seven days ahead, including past
	 * dates, gives the weekday name, and later dates give "on" plus month and day. Every result is
	 * wrapped in the fixed "Available to watch until" sentence.
	 */
	public static String formatWatchListExpireDate(Date date) {

		String expire_date_string = null;

		DayType day_type = dateDayType(date);

		if (day_type == DayType.Today) {
			expire_date_string = formatDate(date, "h:mma").toLowerCase();
		} else if (day_type == DayType.Tomorrow) {
			expire_date_string = String.format("tomorrow at %s", formatDate(date, "h:mma")).toLowerCase();
		} else {
			GregorianCalendar now = getCurrentCalendar();
			// Midnight of today, built from now's fields in the default zone, is pushed seven days
			// ahead to form the cutoff between the weekday form and the month-day form.
			GregorianCalendar nextweek = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			nextweek.add(Calendar.DATE, 7);
			if (date.before(nextweek.getTime())) {
				expire_date_string = formatDate(date, "EEEE");
			} else {
				expire_date_string = String.format("on %s", formatDate(date, "MMM d"));
			}
		}

		return String.format("Available to watch until %s", expire_date_string);
	}


	/**
	 * Like formatWatchListExpireDate but with a yesterday branch, times from
	 * formatScheduleDisplayTime so whole hours read "today at 9pm", a lowercased weekday, and no
	 * surrounding sentence.
	 */
	public static String formatVODExpireDate(Date date) {

		String expire_date_string = null;

		DayType day_type = dateDayType(date);

		if (day_type == DayType.Yesterday) {
			String time_string = formatScheduleDisplayTime(date).toLowerCase();
			expire_date_string = String.format("yesterday at %s", time_string);
		} else if (day_type == DayType.Today) {
			String time_string = formatScheduleDisplayTime(date).toLowerCase();
			expire_date_string = String.format("today at %s", time_string);
		} else if (day_type == DayType.Tomorrow) {
			String time_string = formatScheduleDisplayTime(date).toLowerCase();
			expire_date_string = String.format("tomorrow at %s", time_string);
		} else {
			GregorianCalendar now = getCurrentCalendar();
			GregorianCalendar nextweek = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			nextweek.add(Calendar.DATE, 7);
			if (date.before(nextweek.getTime())) {
				expire_date_string = formatDate(date, "EEEE").toLowerCase();
			} else {
				expire_date_string = String.format("on %s", formatDate(date, "MMM d"));
			}
		}

		return expire_date_string;
	}


	/**
	 * Splits a count of seconds into days, hours and minutes and discards the leftover seconds.
	 * 90061 s gives 1501 minutes, 25 hours and 1 day; after the modulo steps minutes is 1 and
	 * hours is 1, giving "1 days 1 hrs 1 mins". Once a larger unit is present, zero parts still
	 * print, and 59 s gives "0 mins".
	 */
	public static String formatDateInterval(long value) {
		String result = null;

		try {
			long seconds = value;
			long minutes = seconds / 60;
			long hours = minutes / 60;
			long days = hours / 24;

			minutes = minutes % 60;
			hours = hours % 24;

			if (days > 0) {
				result = String.format("%d days %d hrs %d mins", days, hours, minutes);
			} else if (hours > 0) {
				result = String.format("%d hrs %d mins", hours, minutes);
			} else {
				result = String.format("%d mins", minutes);
			}
		} catch (Exception x) {
			LogToSystem(x);
		}

		if (result == null) {
			result = "";
		}

		return result;
	}


	/**
	 * Clock-style text: 3725 s gives hours 1, mins 2, secs 5, printed as "01:02:05". 125 s gives
	 * "02:05", or "00:02:05" when forceHours is true. Hours are not wrapped into days.
	 */
	public static String formatTimeInterval(long value, Boolean forceHours) {
		String result;

		try {
			long seconds = value;
			long minutes = seconds / 60;
			int hours = (int)(minutes / 60);
			int secs = (int)(seconds % 60);
			int mins = (int)(minutes % 60);

			if (hours > 0 || forceHours) {
				result = String.format("%02d:%02d:%02d", hours, mins, secs);
			} else {
				result = String.format("%02d:%02d", mins, secs);
			}
		} catch (Exception x) {
			LogToSystem(x);
			result = "";
		}

		return result;
	}


	/**
	 * Spoken-style duration with singular or plural units. 3900 s gives 65 minutes, then 1 hr and
	 * 5 mins, printed as "1 hr 5 mins". Zero parts are left out, so any value under 60 s, like a
	 * negative one, gives "".
	 */
	public static String formatTimeInterval1(long secs) {

		String result = "";

		if (secs < 0) {
			result = "";
		} else {

			long mins = secs / 60;
			long hours = mins / 60;

			mins = mins - hours*60;

			if (0 < hours) {
				result += (result.length() > 0 ? " " : "") + hours + " " + (hours == 1 ? "hr" : "hrs");
			}

			if (0 < mins) {
				result += (result.length() > 0 ? " " : "") + mins + " " + (mins == 1 ? "min" : "mins");
			}
		}

		return result;
	}


	/**
	 * Compact form without a space between number and unit: 3900 gives "1hr 5mins" and 3600 gives
	 * "1hr". The cast to int applies to value before the division, so value must fit in an int.
	 */
	public static String formatScheduleDuration(long value) {
		String result = "";

		try {
			int mins = (int) value / 60;

			int hours = mins / 60;
			mins = mins - hours * 60;

			if (hours > 0) {

				if (result.length() > 0) {
					result = result + " ";
				}

				result = result + String.format("%d%s", hours, hours == 1 ? "hr" : "hrs");
			}

			if (mins > 0) {
				if (result.length() > 0) {
					result = result + " ";
				}

				result = result + String.format("%d%s", mins, mins == 1 ? "min" : "mins");
			}
		} catch (Exception x) {

			LogToSystem(x);
		}

		return result;
	}


	/**
	 * Returns null unless both the season and the episode number are positive.
	 */
	public static String formatEpisodeSeason(int episode_season, int episode_number) {
		String result = null;

		if ((episode_season > 0) && (episode_number > 0)) {
			result = String.format("Season %d, Episode %d", episode_season, episode_number);
		}

		return result;
	}


	/**
	 * Fallback chain: the given title whenever it is non-null, even if empty; otherwise "Season N,
	 * Episode M" when both numbers are positive; otherwise the original air date as MM/dd/yyyy;
	 * otherwise the airing display date; otherwise null.
	 */
	public static String formatEpisodeTitle(String episode_title, int episode_season, int episode_number, Date orig_air_date, Date airing_date_time) {
		String result = episode_title;

		if (result == null) {

			if ((episode_season > 0) && (episode_number > 0)) {
				result = String.format("Season %d, Episode %d", episode_season, episode_number);
			} else if (orig_air_date != null) {
				result = formatOriginalAirDate(orig_air_date);
			} else if (airing_date_time != null) {
				result = formatScheduleDisplayDate(airing_date_time);
			}
		}

		return result;
	}


	public static String formatStartedStatusString(Date start_date_time) {
		return formatStartedStatusString(start_date_time, null);
	}


	/**
	 * Measures the time since the start against now_date_time, or against new Date() when that is
	 * null. A null start or a start in the future gives "", and under two minutes gives "Just
	 * started". 3900 s gives 1 hour and 5 minutes, printed as "Started 1 hour 5 minutes ago";
	 * exactly two hours gives "Started 2 hours ago" because zero minutes are left out.
	 */
	public static String formatStartedStatusString(Date start_date_time, Date now_date_time) {
		String result = "";

		if (start_date_time == null) {
			result = "";
		} else {

			Date compare_time_date = (now_date_time != null ? now_date_time : new Date());

			long secs = (compare_time_date.getTime() - start_date_time.getTime()) / 1000l;
			if (secs < 0) {
				result = "";
			} else {

				long mins = secs / 60;
				if (mins < 2) {
					result = "Just started";
				} else {

					long hrs = mins / 60;
					mins = mins - hrs * 60;

					String time_string = "";
					if (0 < hrs) {
						time_string += (time_string.length() > 0 ? " " : "") + hrs + " " + (hrs == 1 ? "hour" : "hours");
					}

					if (0 < mins) {
						time_string += (time_string.length() > 0 ? " " : "") + mins + " " + (mins == 1 ? "minute" : "minutes");
					}

					if (time_string.length() > 0) {
						result = String.format("Started %s ago", time_string);
					} else {
						result = "";
					}
				}
			}
		}

		return result;
	}

	public static String stringValue(String[] list) {
		return stringValue(list, null);
	}

	/**
	 * Returns the first element that is neither null nor empty, scanning in order, or
	 * default_value if there is none; list itself must be non-null.
	 */
	public static String stringValue(String[] list, String default_value) {

		String value = null;

		for (String s: list) {
			if ((s != null) && (s.length() > 0)) {
				value = s;
				break;
			}
		}

		return (value != null ? value : default_value);
	}


	/**
	 * A negative index means no blocking. Otherwise the ratings from that index to the end are
	 * joined with ", ": ["A", "B", "C"] at index 1 gives "BLOCK SHOWS RATED: B, C".
	 */
	public static String formatTVRating(ArrayList<String> tv_ratings, int tv_rating_index) {
		String result = null;

		if (tv_rating_index < 0) {
			result = "DO NOT BLOCK ANY TV SHOWS BASED ON RATING";
		} else {
			result = String.format("BLOCK SHOWS RATED: %s",	formatStringList(tv_ratings, tv_rating_index));
		}

		return result;
	}


	/**
	 * Same rule as formatTVRating for the movie ratings list.
	 */
	public static String formatMovieRating(ArrayList<String> movie_ratings, int movie_rating_index) {
		String result = null;

		if (movie_rating_index < 0) {
			result = "DO NOT BLOCK ANY MOVIES BASED ON RATING";
		} else {
			result = String.format("BLOCK MOVIES RATED: %s",	formatStringList(movie_ratings, movie_rating_index));
		}

		return result;
	}


	/**
	 * Drops the alpha byte and writes lower-case hex: 0xFF336699 gives "#336699".
	 */
	public static String formatHtmlColor(int color) {
		
		int r = (color & 0xff0000) >> 16;
		int g = (color & 0xff00) >> 8;
		int b = (color & 0xff);

		return String.format("#%02x%02x%02x", r, g, b);
	}


	/**
	 * Cuts the text into pieces of maxLineLenght characters, the last one possibly shorter:
	 * "abcdefg" with 3 gives ["abc", "def", "g"]. A length of 0 returns null, and null or empty
	 * text returns an empty array.
	 */
	public static String[] splitString(String text, int maxLineLenght) {
		String line[] = null;

		if (maxLineLenght == 0) {
			line = null;

		} else {
			int textLength = (text != null ? text.length() : 0);
			int nLines = textLength / maxLineLenght;
			// Rounds the line count up: 7 characters at 3 per line gives 7 / 3 = 2 with remainder
			// 1, so 3 lines.
			if (0 < textLength % maxLineLenght) {
				nLines += 1;
			}

			line = new String[nLines];
				
			int textPos = 0;
			int iLine = 0;
			while ((textPos < textLength) && (iLine < nLines)) {
				int lineLen = Math.min(maxLineLenght, textLength - textPos);
				line[iLine] = text.substring(textPos, textPos + lineLen);
				textPos += lineLen;
				iLine += 1;
			}
		}

		return line;
	}


	/**
	 * Uppercases a letter only when it comes first or follows whitespace; any other non-letter
	 * clears the flag, so "o'neil 3d" becomes "O'neil 3d". Other letters keep their case, and str
	 * must be non-null.
	 */
	public static String capitalizeString(String str) {
		char[] chars = str.toCharArray();
		boolean found = true;
		for (int i = 0; i < chars.length; i++) {
			if (Character.isLetter(chars[i])) {
				if(found) {
					found = false;
					chars[i] = Character.toUpperCase(chars[i]);
				} 
			} else {
				found = Character.isWhitespace(chars[i]);
			}
		}
		return new String(chars);
	}


	// Format a list of strings into a single comma separated string.
	public static String formatStringList(ArrayList<String> list) {
		return formatStringList(list, 0, ", ");
	}

	public static String formatStringList(ArrayList<String> list, int first_index) {
		return formatStringList(list, first_index, ", ");
	}

	public static String formatStringList(ArrayList<String> list, String sep) {
		return formatStringList(list, 0, sep);
	}

	/**
	 * Skips null and empty elements and puts sep only between kept ones: ["a", "", "b"] with ", "
	 * gives "a, b". A null list returns null, while an empty list or a first_index past the end
	 * returns "".
	 */
	public static String formatStringList(ArrayList<String> list, int first_index, String sep) {

		String result = null;

		if (list != null) {

			result = "";

			for (int index=first_index; index<list.size(); ++index)
			{
				String element = list.get(index);

				if ((element != null) && (element.length() > 0)) {
					result += ((result.length() > 0 ? sep : "") + element);
				}
			}
		}

		return result;
	}


	public static ArrayList<String> parseStringList(String list) {
		return parseStringList(list, ",");
	}


	/**
	 * Splits on the literal separator text, trims each piece and keeps empty pieces. A final piece
	 * is always added after the last separator: "a, b,,c" gives ["a", "b", "", "c"], "a," gives
	 * ["a", ""], and "" gives [""]. A null list or sep returns null.
	 */
	public static ArrayList<String> parseStringList(String list, String sep) {

		ArrayList<String> result = null;

		if ((list != null) && (sep != null)) {
			result = new ArrayList<String>();

			try {
				int list_len = list.length();
				int sep_len = sep.length();

				int start = 0;

				while (start < list_len) {
					// When no further separator exists indexOf returns -1, the loop breaks, and
					// the block below adds the remaining text as the last piece.
					int end = list.indexOf(sep, start);
					if (start <= end) {
						String item_string = "";
						if (start < end) {
							item_string = list.substring(start, end);
						}
						result.add(item_string.trim());
					} else {
						break;
					}

					start = end + sep_len;
				}

				{
					String item_string = "";
					if (start < list_len) {
						item_string = list.substring(start, list_len);
					}
					result.add(item_string.trim());
				}
			} catch (Exception x) {
			}
		}

		return result;
	}


	/**
	 * Trims every element and drops those left empty; a null list returns null.
	 */
	public static ArrayList<String> trimStringList(ArrayList<String> list) {

		ArrayList<String> result = null;

		if (list != null) {

			result = new ArrayList<String>();

			for (String string: list) {
				String trimmed_string = string.trim();

				if (trimmed_string.length() > 0) {
					result.add(trimmed_string);
				}
			}
		}

		return result;
	}


	/**
	 * Case-sensitive exact match using compareTo; a null element never matches and gives -1, and
	 * list must be non-null.
	 */
	public static int stringListElementIndex(ArrayList<String> list, String element) {

		int result = -1;

		for (int index=0; index<list.size(); ++index) {
			String list_element = list.get(index);

			if ((list_element != null) && (element != null) && (list_element.compareTo(element) == 0)) {
				result = index;
				break;
			}
		}

		return result;
	}


	public static boolean stringListContains(ArrayList<String> list, String element) {

		return stringListElementIndex(list, element) >= 0;
	}


	/**
	 * Each call returns a new calendar in the default zone whose time comes from the player
	 * control's getUtcTime rather than the device clock, so every "now" in this class follows that
	 * source.
	 */
	public static GregorianCalendar getCurrentCalendar() {
		
		GregorianCalendar cal = new GregorianCalendar();

        MovePlayerControl mpc = SherbetPlayerControl.getInstance();
        cal.setTimeInMillis(mpc.getUtcTime());

		return cal;
	}


	public enum DayType {
		Today, Yesterday, Tomorrow, Other
	}


	/**
	 * Yesterday means the date falls in [yesterday midnight, today midnight), Today means [today
	 * midnight, tomorrow midnight), Tomorrow means [tomorrow midnight, the next midnight);
	 * anything else is Other. With now at 22:00, a date at 01:00 the next day is Tomorrow.
	 */
	public static DayType dateDayType(Date _date) {
		DayType result = DayType.Other;

		GregorianCalendar date = getCurrentCalendar();
		date.setTime(_date);

		GregorianCalendar now = getCurrentCalendar();

		// The six-argument constructor with zero time gives the same midnight as the
		// three-argument ones below.
		GregorianCalendar today = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

		GregorianCalendar yesterday = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		// Moving by Calendar.DATE keeps the result at midnight, so a day can span 23 or 25 hours
		// across a daylight-saving change.
		yesterday.add(Calendar.DATE, -1);

		GregorianCalendar tomorrow = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		tomorrow.add(Calendar.DATE, 1);

		GregorianCalendar tomorrow2 = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		tomorrow2.add(Calendar.DATE, 2);

		if ((yesterday.compareTo(date) <= 0) && (date.before(today))) {
			result = DayType.Yesterday;
		} else if ((today.compareTo(date) <= 0) && (date.before(tomorrow))) {
			result = DayType.Today;
		} else if ((tomorrow.compareTo(date) <= 0) && (date.before(tomorrow2))) {
			result = DayType.Tomorrow;
		}

		return result;
	}


	/**
	 * The calendar from getCurrentCalendar only supplies the default zone for reading the date's
	 * fields; the midnight is then built in a new default-zone calendar.
	 */
	public static Date midnightDate(Date date) {

		GregorianCalendar date_cal = getCurrentCalendar();
		date_cal.setTime(date);

		GregorianCalendar midnight_date_cal = new GregorianCalendar(date_cal.get(Calendar.YEAR), date_cal.get(Calendar.MONTH), date_cal.get(Calendar.DAY_OF_MONTH));

		return midnight_date_cal.getTime();
	}


	/**
	 * Reads the year, month and day in the given calendar's own zone but builds the midnight in
	 * the default zone.
	 */
	public static Date midnightDate(Calendar calendar) {

		GregorianCalendar midnight_date_cal = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		return midnight_date_cal.getTime();
	}


	/**
	 * secs is cast to int before Calendar.add, so it must fit in an int; add carries overflow into
	 * minutes, hours and days.
	 */
	public static Date dateWithTimeInterval(Date date, long secs) {

		GregorianCalendar date_cal = getCurrentCalendar();
		date_cal.setTime(date);
		date_cal.add(Calendar.SECOND, (int)secs);

		return date_cal.getTime();
	}


	/**
	 * Moves back to midnight of the locale's first day of the week.
	 */
	public static Date weekStartDate(Date date) {

		GregorianCalendar date_cal = getCurrentCalendar();
		date_cal.setTime(date);

		GregorianCalendar midnight_date_cal = new GregorianCalendar(date_cal.get(Calendar.YEAR), date_cal.get(Calendar.MONTH), date_cal.get(Calendar.DAY_OF_MONTH));
		int day = midnight_date_cal.get(Calendar.DAY_OF_WEEK);
		int first_day = midnight_date_cal.getFirstDayOfWeek();

		// The +7 keeps the value non-negative. Thursday (5) with Sunday (1) first gives (5+7-1)%7
		// = 4 days back; with Monday (2) first it gives 3, and Sunday with Monday first gives
		// (1+7-2)%7 = 6.
		int delta_days = (day + 7 - first_day) % 7;
		midnight_date_cal.add(Calendar.DATE, -delta_days);

		return midnight_date_cal.getTime();
	}


	public static TextView createLabel(ViewGroup parent, CharSequence title, int textSize, int textColor) {
		return createLabel(parent, title, textSize, textColor, Font.Style.Regular);
	}

	public static TextView createLabel(ViewGroup parent, CharSequence title, int textSize, int textColor, int fontStyle) {
		return createLabel(parent, title, textSize, textColor, fontStyle, true);
	}

	/**
	 * Builds the label with the Context overload and then attaches it to parent.
	 */
	public static TextView createLabel(ViewGroup parent, CharSequence title, int textSize, int textColor, int fontStyle, boolean singleline) {
		TextView label = createLabel(parent.getContext(), title, textSize, textColor, fontStyle, singleline);
		parent.addView(label);
		return label;
	}

	/**
	 * Returns a label that is not attached to any parent.
	 */
	public static TextView createLabel(Context context, CharSequence title, int textSize, int textColor, int fontStyle, boolean singleline) {
		TextView label = new TextView(context);
		initLabel(label, textSize, textColor, fontStyle, singleline);
		label.setText(title);
		return label;
	}

	public static void initLabel(TextView label, int textSize, int textColor, int fontStyle) {
		initLabel(label, textSize, textColor, fontStyle, true);
	}

	public static void initLabel(TextView label, int textSize, int textColor, int fontStyle, boolean singleline) {
		// Sets the size in raw pixels (COMPLEX_UNIT_PX) from the value Screen.ddpY returns.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.ddpY(textSize));
		setLabelFontStyle(label, fontStyle);
		setLabelSingleline(label, singleline);
		label.setTextColor(textColor);
		label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Replaces the right padding with the left padding and the bottom padding with the top
		// padding, so each pair is symmetric.
		label.setPadding(label.getPaddingLeft(), label.getPaddingTop(), label.getPaddingLeft(), label.getPaddingTop());
	}

	public static void setLabelSingleline(TextView label, boolean singleline) {
		label.setSingleLine(singleline);
		// Ellipsizes at the end only when single-line; a null value turns ellipsizing off for
		// multi-line labels.
		label.setEllipsize(singleline ? TextUtils.TruncateAt.END : null);
	}

	public static void setLabelFontStyle(TextView label, int fontStyle) {
		label.setTypeface(Font.create(fontStyle));
	}


	public static EditText createEdit(ViewGroup parent, CharSequence title, int textSize, int textColor) {
		return createEdit(parent, title, textSize, textColor, Font.Style.Regular);
	}

	public static EditText createEdit(ViewGroup parent, CharSequence title, int textSize, int textColor, int fontStyle) {
		EditText edit = new EditText(parent.getContext());
		initEdit(edit, title, textSize, textColor, fontStyle);
		parent.addView(edit);
		return edit;
	}

	/**
	 * setTextSize(float) uses scaled-pixel units here, unlike initLabel's raw pixels. Input is
	 * single-line text that scrolls horizontally on a white background.
	 */
	public static void initEdit(EditText edit, CharSequence title, int textSize, int textColor, int fontStyle) {
		edit.setText(title);
		edit.setTextSize(textSize);
		edit.setTypeface(Font.create(fontStyle));
		edit.setTextColor(textColor);
		edit.setBackgroundColor(Color.WHITE);
		edit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		edit.setInputType(InputType.TYPE_CLASS_TEXT);
		edit.setHorizontallyScrolling(true);
	}


	public static ImageView createImageView(ViewGroup parent) {
		ImageView imageView = new ImageView(parent.getContext());
		parent.addView(imageView);
		return imageView;
	}


	public static ImageView createImageView(ViewGroup parent, int resourceId) {
		return createImageView(parent, resourceId, true);
	}


	public static ImageView createImageView(ViewGroup parent, int resourceId, boolean visible) {
		ImageView imageView = new ImageView(parent.getContext());
		imageView.setImageResource(resourceId);
		// GONE rather than INVISIBLE, so a hidden image takes no layout space.
		imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
		parent.addView(imageView);
		return imageView;
	}


	/**
	 * Color overloads wrap bgColor in a ColorDrawable, gradient overloads build a left-to-right
	 * GradientDrawable from bgColors, and all of them end in the Drawable overload.
	 */
	public static Button createButton(ViewGroup parent, CharSequence title, int bgColor, int textSize, int textColor) {
		return createButton(parent, title, new ColorDrawable(bgColor), textSize, textColor, Font.Style.Regular);
	}


	public static Button createButton(ViewGroup parent, CharSequence title, int bgColor, int textSize, int textColor, int fontStyle) {
		return createButton(parent, title, new ColorDrawable(bgColor), textSize, textColor, fontStyle);
	}


	public static Button createButton(ViewGroup parent, CharSequence title, int[] bgColors, int textSize, int textColor) {
		return createButton(parent, title, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, bgColors), textSize, textColor, Font.Style.Regular);
	}


	public static Button createButton(ViewGroup parent, CharSequence title, int[] bgColors, int textSize, int textColor, int fontStyle) {
		return createButton(parent, title, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, bgColors), textSize, textColor, fontStyle);
	}


	public static Button createButton(ViewGroup parent, CharSequence title, Drawable bgDrawable, int textSize, int textColor) {
		return createButton(parent, title, bgDrawable, textSize, textColor, Font.Style.Regular);
	}


	public static Button createButton(ViewGroup parent, CharSequence title, Drawable bgDrawable, int textSize, int textColor, int fontStyle) {
		Button button = new Button(parent.getContext());
		initButton(button, title, bgDrawable, textSize, textColor, fontStyle);
		parent.addView(button);
		return button;
	}


	/**
	 * Text size uses scaled-pixel units and the text is centered on both axes.
	 */
	public static void initButton(Button button, CharSequence title, Drawable bgDrawable, int textSize, int textColor, int fontStyle) {
		button.setText(title);
		button.setTextSize(textSize);
		button.setTypeface(Font.create(fontStyle));
		button.setTextColor(textColor);
		button.setBackgroundDrawable(bgDrawable);
		button.setGravity(Gravity.CENTER);
	}


	public static ProgressBar createProgressBar(ViewGroup parent) {
		return createProgressBar(parent, android.R.attr.progressBarStyleSmall);
	}

	/**
	 * style goes in as the default style attribute. The bar starts GONE, so callers must make it
	 * visible themselves.
	 */
	public static ProgressBar createProgressBar(ViewGroup parent, int style) {

		ProgressBar progressBar = null;

		progressBar = new ProgressBar(parent.getContext(), null, style);
		progressBar.setVisibility(View.GONE);
		parent.addView(progressBar);

		return progressBar;
	}


	/**
	 * Pads a LinearLayout so that a small spinner sits centered in a width by height area.
	 * measure(0, 0) asks for the spinner's unconstrained size. With width 100 and a spinner 16
	 * wide, each horizontal gutter is (100-16)/2 = 42, and an area smaller than the spinner gives
	 * a gutter of 0.
	 */
	public static View createCenteredProgress(Context context, int width, int height) {
	
		View result = null;
	
		LinearLayout layout = new LinearLayout(context);
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
	
		progress.measure(0, 0);
		int gutter_x = Math.max((width - progress.getMeasuredWidth()) / 2, 0);
		int gutter_y = Math.max((height - progress.getMeasuredHeight()) / 2, 0);
		layout.setPadding(gutter_x, gutter_y, gutter_x, gutter_y);
	
		layout.addView(progress);
		result = layout;
	
		return result;
	}


	/**
	 * Adds each delta to the current padding; negative deltas shrink it.
	 */
	public static void updatePadding(View view, int delta_left, int delta_top, int delta_right, int delta_bottom) {
		view.setPadding(view.getPaddingLeft() + delta_left, view.getPaddingTop() + delta_top,
				view.getPaddingRight() + delta_right, view.getPaddingBottom() + delta_bottom);
	}


	/**
	 * Maps timeStatus -1, 1 and 0 to fixed packed ARGB colors; any other value gives white.
	 */
	public static int scheduleTimeStatusColor(int timeStatus) {

		int textColor = Color.WHITE;

		switch (timeStatus) {
		case -1:
			textColor = -11827031;
			break;

		case 1:
			textColor = -2105377;
			break;

		case 0:
			textColor = -10698497;
			break;
		}

		return textColor;
	}


	/**
	 * Only -1 and 1 have colors of their own; 0 and every other value give white.
	 */
	public static int recordingTimeStatusColor(int timeStatus) {

		int textColor = Color.WHITE;

		switch (timeStatus) {
		case -1:
			textColor = -530913;
			break;

		case 1:
			textColor = -2105377;
			break;
		}

		return textColor;
	}


	/**
	 * The accessors below return fixed packed ARGB ints. scheduleTextColor equals the status-0
	 * color of scheduleTimeStatusColor, and recordingTextColor equals the status -1 color of
	 * recordingTimeStatusColor.
	 */
	public static int scheduleTextColor() {
		return -10698497;
	}


	public static int recordingTextColor() {
		return -530913;
	}


	public static int vodTextColor() {
		return -916614;
	}


	public static int neutralTimeStatusColor() {
		return -5526613;
	}


	public static int scheduleAvailableProgressColor() {
		return -11683661;
	}


	public static int recordingAvailableProgressColor() {
		return -1000136;
	}


	public static int vodAvailableProgressColor() {
		return -1048474;
	}


	public static int neutralAvailableProgressColor() {
		return -2171170;
	}


	public static int restrictedChannelColor() {
		return -7566196;
	}


	public static int restrictedChannelOrangeColor() {
		return -1542909;
	}


	/**
	 * Two-color pairs used for gradient backgrounds; the search, settings and neutral pairs hold
	 * the same values. The accessors return these shared arrays themselves, so writing into one
	 * changes it for every later caller.
	 */
	public static final int[] m_ScheduleGradientColors = new int[] {-15557399, -9571861};
	public static final int[] m_RecordingGradientColors = new int[] {-1575933, -350697};
	public static final int[] m_VODGradientColors = new int[] {-173382, -318378};
	public static final int[] m_SearchGradientColors = new int[] {-9408400, -7303024};
	public static final int[] m_SettingsGradientColors = new int[] {-9408400, -7303024};
	public static final int[] m_NeutralGradientColors = new int[] {-9408400, -7303024};
	public static final int[] m_PreviewGradientColors = new int[] {-11816448, -7879168};

	public static int[] scheduleGradientColors() {
		return m_ScheduleGradientColors;
	}


	public static int[] recordingGradientColors() {
		return m_RecordingGradientColors;
	}


	public static int[] vodGradientColors() {
		return m_VODGradientColors;
	}


	public static int[] searchGradientColors() {
		return m_SearchGradientColors;
	}


	public static int[] settingsGradientColors() {
		return m_SettingsGradientColors;
	}


	public static int[] neutralGradientColors() {
		return m_NeutralGradientColors;
	}


	public static int[] previewGradientColors() {
		return m_PreviewGradientColors;
	}




	/**
	 * A null view gives a null context, which the next overload turns into a no-op.
	 */
	public static void runOnUiThread(View view, Runnable runnable) {

		Context context = (view != null ? view.getContext() : null);
		runOnUiThread(context, runnable);
	}


	/**
	 * Only a context that is itself an Activity can post; any other context, or null, ends with
	 * the runnable never running.
	 */
	public static void runOnUiThread(Context context, Runnable runnable) {

		Activity activity = null;
		try {
			activity = (context != null ? (context instanceof Activity ? (Activity)context : null) : null);
		} catch (Exception x) {
			activity = null;
		}

		runOnUiThread(activity, runnable);
	}


	/**
	 * Activity.runOnUiThread runs the runnable at once when already on the UI thread and otherwise
	 * posts it; a null activity or runnable does nothing.
	 */
	public static void runOnUiThread(Activity activity, Runnable runnable) {

		if ((activity != null) && (runnable != null)) {
			activity.runOnUiThread(runnable);
		}
	}


	public static Size scaleToFit(Size inputSize, Size boundSize) {
		return scaleToFit(inputSize.width(), inputSize.height(), boundSize.width(), boundSize.height());
	}

	/**
	 * Keeps the input's aspect ratio and fills one bound exactly. The dimension whose ratio is
	 * smaller is recomputed and rounded up. 400x200 into 100x100 gives dW 4.0 and dH 2.0, so
	 * height = ceil(200*100/400) = 50 and the result is 100x50. It also scales up: 50x25 into
	 * 100x100 gives 100x50 too. Equal ratios return the bound unchanged.
	 */
	public static Size scaleToFit(int inputWidth, int inputHeight, int boundWidth, int boundHeight) {

		int width = boundWidth;
		int height = boundHeight;

		double dW = (boundWidth > 0 ? (double)inputWidth/(double)boundWidth : 0.0);
		double dH = (boundHeight > 0 ? (double)inputHeight/(double)boundHeight : 0.0);

		if (dW < dH) {
			width = (inputHeight > 0 ? (int)Math.ceil((double)(inputWidth * boundHeight)/(double)inputHeight) : boundWidth);
		} else if (dH < dW) {
			height = (inputWidth > 0 ? (int)Math.ceil((double)(inputHeight * boundWidth)/(double)inputWidth) : boundHeight);
		}

		return new Size(width, height);
	}


	public static Size shrinkToFit(Size inputSize, Size boundSize) {
		return shrinkToFit(inputSize.width(), inputSize.height(), boundSize.width(), boundSize.height());
	}

	/**
	 * Returns the input size unchanged when it already fits inside the bound, so this never
	 * enlarges; otherwise it defers to scaleToFit.
	 */
	public static Size shrinkToFit(int inputWidth, int inputHeight, int boundWidth, int boundHeight) {

		if ((boundWidth >= inputWidth) && (boundHeight >= inputHeight)) {
			return new Size(inputWidth, inputHeight);
		} else {
			return scaleToFit(inputWidth, inputHeight, boundWidth, boundHeight);
		}
	}


	/**
	 * Side codes for the pointer in CreateIndicatorDrawable; any other value draws no pointer.
	 */
	public static class Indicator {
		public static final int None = 0;
		public static final int Up = 1;
		public static final int Down = 2;
		public static final int Left = 3;
		public static final int Right = 4;
	}


	public static Drawable CreateIndicatorDrawable(int width, int height, int radius, int strokeColor) {
		return CreateIndicatorDrawable(width, height, radius, strokeColor, 0, 0, 0, 0);
	}


	/**
	 * Builds a rounded rectangle path, optionally with a triangular pointer on one side, within
	 * width by height. The pointer's depth is indicatorHeight and its base width is
	 * indicatorWidth. The path runs clockwise from the top middle, through each corner and side,
	 * to the top left corner. When strokesize is positive, the solid shape sits strokesize pixels
	 * inside a translucent copy of itself.
	 */
	public static Drawable CreateIndicatorDrawable(int width, int height, int radius, int strokeColor, int indicatorWidth, int indicatorHeight, int indicator, int strokesize) {

		RectF rect = new RectF();

		Path path = new Path();
		int border = 0;
		float x = 0.0f;
		float y = 0.0f;
		float w = width;
		float h = height;

		// A pointer with no width or no depth is dropped, so the body keeps the full size.
		if ((indicatorWidth <= 0) || (indicatorHeight <= 0)) {
			indicator = Indicator.None;
		}

		// Up falls through into Down and Left into Right. Up moves the body down and also shortens
		// it, while Down only shortens it: height 100 with indicatorHeight 10 and Up gives y 10
		// and h 90. Left and Right do the same horizontally, again using indicatorHeight as the
		// depth.
		switch (indicator) {
		default:
			break;

		case Indicator.Up:
			y += indicatorHeight;

		case Indicator.Down:
			h -= indicatorHeight;
			break;

		case Indicator.Left:
			x += indicatorHeight;

		case Indicator.Right:
			w -= indicatorHeight;
			break;

		}

		if (indicator == Indicator.Up) {
			// The pointer's tip reaches y - indicatorHeight, the top of the drawable, and its base
			// is centered on the top edge.
			path.moveTo(x + (w - indicatorWidth)/2, y + border);
			path.lineTo(x + w/2, y + border - indicatorHeight);
			path.lineTo(x + (indicatorWidth + w)/2, y + border);
		} else {
			path.moveTo(x + w/2, y + border);
		}

		// arcTo adds a straight line from the current point to the start of the arc, so each edge
		// before a rounded corner needs no explicit lineTo.
		if (radius > 0) {
			rect.set(x + w - radius, y + border, x + w, y + border + radius);
			path.arcTo(rect, 270, 90);
		} else {
			path.lineTo(x + w, y + border);
		}


		if (indicator == Indicator.Right) {
			path.lineTo(x + w, y + border + (h - indicatorWidth)/2);
			path.lineTo(x + w + indicatorHeight, y + border + h/2);
			path.lineTo(x + w, y + border + (indicatorWidth + h)/2);
		}

		if (radius > 0) {
			rect.set(x + w - radius, y + border + h - radius, x + w, y + border + h);
			path.arcTo(rect, 0, 90);
		} else {
			path.lineTo(x + w, y + border + h);
		}


		if (indicator == Indicator.Down) {
			path.lineTo(x + (indicatorWidth + w)/2, y + border + h);
			path.lineTo(x + w/2, y + border + h + indicatorHeight);
			path.lineTo(x + (w - indicatorWidth)/2, y + border + h);
		}

		if (radius > 0) {
			rect.set(x, y + border + h - radius, x + radius, y + border + h);
			path.arcTo(rect, 90, 90);
		} else {
			path.lineTo(x, y + border + h);
		}


		if (indicator == Indicator.Left) {
			path.lineTo(x, y + border + (h - indicatorWidth)/2);
			path.lineTo(x - indicatorHeight, y + border + h/2);
			path.lineTo(x, y + border + (indicatorWidth + h)/2);
		}

		if (radius > 0) {
			rect.set(x, y + border, x + radius, y + border + radius);
			path.arcTo(rect, 180, 90);
		} else {
			path.lineTo(x, y + border);
		}

		path.close();


		Drawable result;
		// PathShape scales the path from its width by height coordinate space to whatever bounds
		// the drawable is given.
		ShapeDrawable shape = new ShapeDrawable(new PathShape(path, width, height));
		shape.getPaint().setColor(strokeColor);

		if (strokesize > 0) {

			ShapeDrawable fillDrawable = new ShapeDrawable(new PathShape(path, width, height));
			// Replaces the color's alpha with 0x60 while keeping its RGB, giving a translucent
			// copy of the same color.
			fillDrawable.getPaint().setColor(0x60000000 + (0xFFFFFF & strokeColor));

			LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {fillDrawable, shape});
			// Insets only layer 1, the solid shape, so a rim strokesize pixels wide of the
			// translucent layer shows around it; both layers share the same Path.
			layerDrawable.setLayerInset(1, strokesize, strokesize, strokesize, strokesize);

			result = layerDrawable;
		} else {
			result = shape;
		}

		return result;
	}


	public static boolean isTabletDevice(Context context) {

		boolean result = false;

		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Physical size per axis is pixels divided by dots per inch: 1080 px at 420 dpi is
			// about 2.57 inches. Any exception, such as from a null context, leaves the result
			// false.
			float screenWidth  = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			if (size >= 6) {

				// Screen diagonal of at least 6 inches counts as a tablet

				result =  true;

			}
		} catch (Exception x) {
		}

		return result;
	}


	/**
	 * Maps null, JSONObject.NULL and the text "null" in any letter case to null; other strings are
	 * returned as they are, and numbers, booleans or nested JSON go through toString.
	 */
	public static String jsonToString(Object value) {

		String result;

		if ((value == null) || (value == JSONObject.NULL) || ((value instanceof String) && isNullValue((String)value))) {
			result = null;
		} else if (value instanceof String) {
			result = (String)value;
		} else {
			result = value.toString();
		}

		return result;
	}


	private static boolean isNullValue(String value) {
		return value.toLowerCase().equals("null");
	}


	/**
	 * opt returns null for a missing key, and any exception is swallowed, so the result is null in
	 * those cases as well as for null data or name.
	 */
	public static String jsonString(JSONObject data, String name) {

		String result = null;

		if ((data != null) && (name != null)) {
			try {
				result = jsonToString(data.opt(name));
			} catch (Exception x) {
			}
		}

		return result;
	}


	public static int jsonInt(JSONObject data, String name) {
		return jsonInt(data, name, 0);
	}

	public static int jsonInt(JSONObject data, String name, int default_value) {
		// optInt converts numeric strings and doubles, and returns default_value for a missing or
		// unconvertible value or for null data or name; the long, double and boolean readers below
		// follow the same rule.
		return ((data != null && (name != null) ? data.optInt(name, default_value) : default_value));
	}


	public static long jsonLong(JSONObject data, String name) {
		return jsonLong(data, name, 0);
	}

	public static long jsonLong(JSONObject data, String name, long default_value) {
		return ((data != null && (name != null) ? data.optLong(name, default_value) : default_value));
	}


	public static double jsonDouble(JSONObject data, String name) {
		return jsonDouble(data, name, 0.0);
	}

	public static double jsonDouble(JSONObject data, String name, double default_value) {
		return ((data != null && (name != null) ? data.optDouble(name, default_value) : default_value));
	}


	public static boolean jsonBoolean(JSONObject data, String name) {
		return jsonBoolean(data, name, false);
	}

	public static boolean jsonBoolean(JSONObject data, String name, boolean default_value) {
		return ((data != null && (name != null) ? data.optBoolean(name, default_value) : default_value));
	}


	/**
	 * The string goes through the lenient DateParse path, so a missing or null-valued key gives a
	 * null date.
	 */
	public static Date jsonISODate(JSONObject data, String name) {
		return Utils.parseISODate(Utils.jsonString(data, name));
	}

	/**
	 * Parses with the given pattern in the fixed zone; a missing key or a failed parse gives null.
	 */
	public static Date jsonISODate(JSONObject data, String name, String format) {
		return Utils.parseISODate(Utils.jsonString(data, name), format);
	}


	public static ArrayList<String> jsonStringList(JSONObject data, String name) {
		return jsonStringList(data, name, false);
	}


	private static boolean isEmpty(JSONArray array) {

		return ((array == null) || (array != null && array.length() == 1 && jsonToString(array.opt(0)).toLowerCase().equals("null")));
	}


	/**
	 * Returns null for null data or name, a missing or non-array key, or any exception. Otherwise
	 * it returns each element's jsonToString value, trimmed when trim is set, and drops nulls and
	 * empty strings: [" a ", null, ""] with trim gives ["a"]. An empty array gives an empty list,
	 * not null.
	 */
	public static ArrayList<String> jsonStringList(JSONObject data, String name, boolean trim) {

		ArrayList<String> result = null;

		if ((data != null) && (name != null)) {
			ArrayList<String> stringlist = null;
			JSONArray list = null;
			try {
				Object list_value = data.opt(name);
				// opt gives null for a missing key and JSONObject.NULL for an explicit null;
				// anything that is not an array leaves list null, so the method returns null.
				if (list_value != null && list_value != JSONObject.NULL && list_value instanceof JSONArray) {
					// A list holding a single "null" element counts as empty.
					JSONArray _list = (JSONArray)list_value;
					if (!isEmpty(_list)) {
						list = _list;
					}
				}
				if (list != null) {
					stringlist = new ArrayList<String>();
					for (int i = 0; i < list.length(); i++) {
						String s = jsonToString(list.opt(i));
						if (s != null && trim) {
							s = s.trim();
						}
						if (s != null && s.length() > 0) {
							stringlist.add(s);
						}
					}
				}
			} catch (Exception x) {
			}

			result = stringlist;
		}

		return result;
	}


	public static String[] jsonStringArray(JSONObject data, String name) {
		return jsonStringArray(data, name, false);
	}


	/**
	 * Same nulls as jsonStringList, copied into an array of the same size and order.
	 */
	public static String[] jsonStringArray(JSONObject data, String name, boolean trim) {

		String[] result = null;
		ArrayList<String> list = jsonStringList(data, name, trim);

		if (list != null) {
			result = new String[list.size()];

			for (int index=0; index<list.size(); ++index) {
				result[index] = list.get(index);
			}
		}

		return result;
	}


	/**
	 * getJSONArray throws for a missing or non-array key and a null data throws too; both are
	 * caught and give null. Each element that getInt cannot turn into an int is skipped on its
	 * own, so the list may be shorter than the array.
	 */
	public static ArrayList<Integer> jsonIntegerList(JSONObject data, String key) {
		ArrayList<Integer> result = null;

		try {
			JSONArray list = data.getJSONArray(key);
			if (list != null) {
				result = new ArrayList<Integer>();
				for(int i = 0;i < list.length();i++) {
					try {
						result.add(list.getInt(i));
					}
					catch (Exception sx) {
					}
				}
			}
		}
		catch (Exception x) {
		}

		return result;
	}


	/**
	 * The flash lasts 100 ms by default.
	 */
	static public void flashBackground(View view, int color) {
		flashBackground(view, color, 100);
	}

	static public void flashBackground(View view, int color, long delay) {
		flashBackground(view, new ColorDrawable(color), delay);
	}

	static public void flashBackground(View view, int[] gradientColors) {
		flashBackground(view, gradientColors, 100);
	}

	/**
	 * The flash gradient runs right to left, the reverse of createButton's gradients.
	 */
	static public void flashBackground(View view, int[] gradientColors, long delay) {
		flashBackground(view, new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, gradientColors), delay);
    }

	static public void flashBackground(View view, Drawable drawable) {
		flashBackground(view, drawable, 100);
	}

	/**
	 * Runs the task once after the delay on a timer of its own. The timer is cancelled as the task
	 * starts, so its thread ends instead of waiting for more work.
	 */
	public static void scheduleOnce(final TimerTask task, long delay) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				task.run();
			}
		}, delay);
	}

	@SuppressWarnings("deprecation")
	static public void flashBackground(View view, Drawable drawable, long delay) {
		if ((view != null) && (drawable != null)) {
			scheduleOnce(new Task(new SetDrawable(view, view.getBackground()), view), delay);
			view.setBackgroundDrawable(drawable);
        }
	}
 
	/**
	 * Puts back the background captured at construction; a null captured drawable leaves the view
	 * with no background.
	 */
	public static class SetDrawable implements Runnable {

		Drawable drawable;
		View view;

		SetDrawable(View view, Drawable drawable) {
			this.drawable = drawable;
			this.view = view;
		}

		@SuppressWarnings("deprecation")
		public void run() {
			view.setBackgroundDrawable(drawable);
		}
	};
 
	/**
	 * Timer thread task that forwards its runnable to runOnUiThread, so the runnable runs only
	 * when the view's context is an Activity.
	 */
	public static class Task extends TimerTask {

		Task(Runnable runnable, View view) {
			this.runnable = runnable;
			this.view = view;
		}

		public void run() {
			Utils.runOnUiThread(view, runnable);
		}

		Runnable runnable;
		View view;
	};

	public static class Image {

		/**
		 * Trims fully transparent columns and rows from the edges. Each side is binary searched
		 * from the edge up to the center, which assumes clear margins run unbroken from the edge.
		 * Columns are found first, and rows are then tested only between the chosen columns. A
		 * null source returns null, and an unchanged size returns source itself rather than a new
		 * bitmap.
		 */
		public static Bitmap cropTransparent(Bitmap source) {

			Bitmap result = null;

			if (source == null) {

				result = null;
			} else {
				int width = source.getWidth();
				int height = source.getHeight();

				int left_x = 0;
				int right_x = width - 1;
				int top_y = 0;
				int bottom_y = height - 1;

				int center_x = width / 2;
				int center_y = height / 2;

				{
					int lo = left_x;
					int hi = center_x;

					while (lo + 1 < hi) {
						// Probes the upper middle: a clear column moves lo past it, an opaque one
						// pulls hi down to it.
						int x = (lo + hi + 1) / 2;

						if (transparentVLine(source, x, top_y, bottom_y)) {
							lo = x + 1;
						} else {
							hi = x;
						}
					}

					// Width 10 with columns 0 to 2 clear: center 5, probe 3 is opaque so hi is 3,
					// probe 2 is clear so lo is 3, and the loop stops with left_x = hi = 3. If lo
					// never moved, the left edge stays at 0.
					left_x = (left_x < lo ? hi : left_x);
				}

				{
					int lo = center_x;
					int hi = right_x;

					while (lo + 1 < hi) {
						int x = (lo + hi + 1) / 2;

						if (transparentVLine(source, x, top_y, bottom_y)) {
							hi = x - 1;
						} else {
							lo = x;
						}
					}

					// Mirror of the left search: a clear column pulls hi below it, an opaque one
					// moves lo up to it, and right_x stays at the last column when hi never moved.
					right_x = (hi < right_x ? lo : right_x);
				}


				{
					int lo = top_y;
					int hi = center_y;

					while (lo + 1 < hi) {
						int y = (lo + hi + 1) / 2;

						if (transparentHLine(source, y, left_x, right_x)) {
							lo = y + 1;
						} else {
							hi = y;
						}
					}

					// Same choice as for left_x, applied to rows between the chosen columns.
					top_y = (top_y < lo ? hi : top_y);
				}


				{
					int lo = center_y;
					int hi = bottom_y;

					while (lo + 1 < hi) {
						int y = (lo + hi + 1) / 2;

						if (transparentHLine(source, y, left_x, right_x)) {
							hi = y - 1;
						} else {
							lo = y;
						}
					}

					bottom_y = (hi < bottom_y ? lo : bottom_y);
				}


				// Bounds are inclusive, hence the +1: left 3 and right 9 give a width of 7.
				int crop_width = (right_x - left_x) + 1;
				int crop_height = (bottom_y - top_y) + 1;

				result = ((crop_width != width) || (crop_height != height) ? Bitmap.createBitmap(source, left_x, top_y, crop_width, crop_height) : source);
			}

			return result;
		}


		public static boolean transparentVLine(Bitmap bitmap, int x, int top_y, int bottom_y) {

			boolean result = false;

			int mid_y = (bottom_y - top_y + 1) / 2;

			// One pixel is tested first; only if its alpha is zero is the whole column scanned,
			// and the first pixel with any alpha ends the scan with false.
			if ((bitmap.getPixel(x, mid_y) & 0xFF000000) == 0) {
				for (int y=top_y; y<=bottom_y; ++y) {
					if ((bitmap.getPixel(x, y) & 0xFF000000) != 0) {
						return false;
					}
				}

				result = true;
			}

			return result;
		}


		public static boolean transparentHLine(Bitmap bitmap, int y, int left_x, int right_x) {

			boolean result = false;

			int mid_x = (right_x - left_x + 1) / 2;

			// Same one-pixel test followed by a full scan as in transparentVLine, done along a
			// row.
			if ((bitmap.getPixel(mid_x, y) & 0xFF000000) == 0) {
				for (int x=left_x; x<=right_x; ++x) {
					if ((bitmap.getPixel(x, y) & 0xFF000000) != 0) {
						return false;
					}
				}

				result = true;
			}

			return result;
		}


		/**
		 * Fills a width by height ARGB_8888 bitmap with one color; a product of zero or less, or
		 * any exception while building, gives null.
		 */
		public static Bitmap createBitmap(int width, int height, int colour) {
			Bitmap result = null;

			int pixels_count = width * height;

			if (pixels_count > 0) {
				try {
					int[] pixels = new int[pixels_count];
					Arrays.fill(pixels, colour);

					// converting int[] array to bitmap
					result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
				} catch (Exception x) {
				}
			}

			return result;
		}
	}


	/**
	 * Puts the delimiter only between entries: appending "b" to a builder holding "a", with "&",
	 * gives "a&b", while an empty builder gets just "b".
	 */
	public static void appendToParams(StringBuilder params, String encodeName, String delimeter) {
		if (params.length() > 0) {
			params.append(delimeter);
		}
		params.append(encodeName);
	}


	/**
	 * Lenient date reader: up to six digit runs fill year, month, day, hour, minute and second in
	 * order, and any non-digit characters separate them. A zone suffix follows. The calendar
	 * starts in GMT and is cleared, so missing fields keep their cleared defaults and text without
	 * a zone is read as GMT.
	 */
	private static class DateParse {

		private final int[] m_Fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
		private Calendar m_Calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		private int m_Offset;
		private String m_Value;

		public DateParse () {
		}

		public DateParse (String value) {
			this();
			parse(value);
		}

		/**
		 * Fields must be read before the zone, because parseTimeZone starts reading where the last
		 * digit run ended.
		 */
		public DateParse parse (String value) {
			m_Value = value;
			parseFields();
			parseTimeZone();
			return this;
		}

		/**
		 * Skips non-digits up to the next digit run, returns its value and leaves m_Offset on the
		 * first character after it. It returns -1 when the text ends first. A '-' is skipped like
		 * any separator, so no value is ever negative.
		 */
		private int next() {
			int value = -1;
			while (m_Offset < m_Value.length()) {
				int c = m_Value.charAt(m_Offset);
				if (c >= '0' && c <= '9') {
					if (value < 0) {
						value = c - '0';
					} else {
						value *= 10;
						value += c - '0';
					}
					m_Offset ++;
				} else if (value >= 0) {
					break;
				} else {
					m_Offset ++;
				}
			}
			return value;
		}

		/**
		 * clear() wipes any earlier parse, and each call restarts from offset 0. A field whose
		 * digit run is missing (-1) is left unset.
		 */
		private void parseFields() {
			m_Calendar.clear();
			m_Offset = 0;
			for (int index = 0; index < m_Fields.length; index ++) {
				int value = next();
				if (value >= 0) {
					int field = m_Fields[index];
					if (field == Calendar.MONTH) {
						// Text months count from 1 while Calendar.MONTH counts from 0, so 03
						// becomes 2.
						value --;
					}
					m_Calendar.set(field, value);
				}
			}
		}

		/**
		 * The suffix is looked for exactly where the seconds' digits ended. A Z is consumed first,
		 * then UT or GMT, then an optional signed offset; a numeric offset wins over the UTC
		 * markers.
		 */
		private void parseTimeZone() {
			boolean utc = false;

			if (m_Offset < m_Value.length() && m_Value.charAt(m_Offset) == 'Z') {
				utc = true;
			}

			if (utc) {
				m_Offset ++;
			}

			// regionMatches returns false rather than throwing past the end of the text. "UTC"
			// matches "UT" and leaves a C that is not a sign, so the zone ends up GMT.
			if (m_Value.regionMatches(m_Offset, "UT", 0, 2)) {
				utc = true;
				m_Offset += 2;
			} else if (m_Value.regionMatches(m_Offset, "GMT", 0, 3)) {
				utc = true;
				m_Offset += 3;
			}

			if (m_Offset < m_Value.length()) {
				char z = m_Value.charAt(m_Offset);

				if (z == '+' || z == '-') {
					m_Offset ++;

					int tzh = next();
					// The hour part is turned into milliseconds: 5 gives 18,000,000.
					int tz = tzh * 3600 * 1000;

					// After the hours the offset sits on the colon; next() skips it and reads the
					// minutes, so "+05:30" adds 30 * 60,000 to give 19,800,000 ms.
					if (m_Offset < m_Value.length() && m_Value.charAt(m_Offset) == ':') {
						int tzm = next();
						if (tzm >= 0) {
							tz += tzm * 60 * 1000;
						}
					} else if (tzh >= 24) {
						// Offset written as hhmm without a colon
						tz = tzh / 100 * 3600 * 1000 + tzh % 100 * 60 * 1000;
					}

					// The sign applies to the whole offset, so "-05:30" gives -19,800,000 ms.
					if (z == '-') {
						tz = -tz;
					}

					// A raw offset with no daylight-saving rules. The early return skips the UTC
					// branch below.
					m_Calendar.setTimeZone(new SimpleTimeZone (tz, ""));
					return;
				}

			}

			// Reached only for Z, UT or GMT without a numeric offset; it sets GMT explicitly.
			if (utc) {
				m_Calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			}
		}

		/**
		 * The calendar computes the instant from the fields it holds, in the zone it was given.
		 */
		Date getTime()
		{
			return m_Calendar.getTime();
		}
	}
}
