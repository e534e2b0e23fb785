package com.lorveno.common.utilities;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date and file helpers. One wire format serves the request parameters, the JSON dates of the objects and
 * the backend: ISO-8601 in UTC, e.g. "2026-12-16T14:05:00Z". The display strings use the device
 * time zone.
 */
public class FSUtil {

	private static final String kWireFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	// date, time, optional fraction, then Z or an offset such as +02:00 / -0500
	private static final Pattern kWirePattern = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})");

	private static final long kMinute = 60 * 1000L;
	private static final long kHour = 60 * kMinute;
	private static final long kDay = 24 * kHour;
	private static final long kWeek = 7 * kDay;

	/**
	 * Wire form of a date, or null for null.
	 */
	public static String stringFromDate(Date date) {
		if (date == null) return null;
		// SimpleDateFormat is not thread safe, and requests are built off the main thread too
		SimpleDateFormat format = new SimpleDateFormat(kWireFormat, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * Parses the wire form (also with fractional seconds or an offset instead of Z). Null or text
	 * in any other form gives null.
	 */
	public static Date dateFromString(String string) {
		if (string == null) return null;
		Matcher m = kWirePattern.matcher(string.trim());
		if (!m.matches()) return null;

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		calendar.clear();
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		long millis = calendar.getTimeInMillis();

		if (m.group(7) != null) {
			String fraction = (m.group(7).substring(1) + "00").substring(0, 3);
			millis += Integer.parseInt(fraction);
		}

		String zone = m.group(8);
		if (!zone.equals("Z")) {
			String digits = zone.substring(1).replace(":", "");
			long offset = Integer.parseInt(digits.substring(0, 2)) * kHour + Integer.parseInt(digits.substring(2, 4)) * kMinute;
			// local time = UTC + offset, so UTC = local time - offset
			millis -= zone.charAt(0) == '+' ? offset : -offset;
		}
		return new Date(millis);
	}

	/**
	 * Short age of a date: "just now", "5m ago", "3h ago", "2d ago", "3w ago"; older dates show
	 * as stringNormalFromDate. Null gives "".
	 */
	public static String relativeDateString(Date date) {
		if (date == null) return "";
		long age = System.currentTimeMillis() - date.getTime();

		// a date slightly in the future (clock skew) counts as now
		if (age < kMinute) return "just now";
		if (age < kHour) return (age / kMinute) + "m ago";
		if (age < kDay) return (age / kHour) + "h ago";
		if (age < kWeek) return (age / kDay) + "d ago";
		if (age < 5 * kWeek) return (age / kWeek) + "w ago";
		return stringNormalFromDate(date);
	}

	/**
	 * Date and time for display, e.g. "Dec 16, 2026 2:05 PM". Null gives "".
	 */
	public static String stringNormalFromDate(Date date) {
		if (date == null) return "";
		return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(date);
	}

	/**
	 * Month and year, shown after "Member since ", e.g. "December 2026". Null gives "".
	 */
	public static String stringSinceFromDate(Date date) {
		if (date == null) return "";
		return new SimpleDateFormat("MMMM yyyy", Locale.US).format(date);
	}

	/**
	 * Copies the image behind a picked or shared Uri into the given file of our own, where it can
	 * be decoded by path. Returns the file's path, or null when the Uri cannot be read.
	 */
	public static String copyToFile(Context context, Uri uri, File file) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			copy(in, new FileOutputStream(file));
			return file.getAbsolutePath();
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The bytes of a file, or null when it cannot be read.
	 */
	public static byte[] readFile(String path) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(new FileInputStream(path), out);
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Copies in to out and closes both.
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
