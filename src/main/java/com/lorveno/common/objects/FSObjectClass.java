package com.lorveno.common.objects;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.lorveno.common.utilities.FSUtil;

import java.io.IOException;
import java.util.Date;

/**
 * Root of the objects and responses. The JSON constructor reads one object and hands each key to
 * getJsonAttribute, which subclasses override (calling super first); keys nobody takes are
 * skipped. writeMessage writes the object back through writeJsonAttributes.
 *
 * getJsonAttribute runs before the subclass constructor bodies, so subclass fields must not have
 * initializers.
 */
public class FSObjectClass {

	public FSObjectClass() {
	}

	public FSObjectClass(JsonReader reader) throws IOException {
		// A JSON null is consumed and leaves every field at its default, like FSResponse_Metadata
		if (reader.peek() == JsonToken.NULL) {
			reader.skipValue();
			return;
		}
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (!getJsonAttribute(reader, name)) {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Returns true when the value of name was read, false to have it skipped.
	 */
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		return false;
	}

	public void writeJsonAttributes(JsonWriter writer) throws IOException {
	}

	public void writeMessage(JsonWriter writer) throws IOException {
		writer.beginObject();
		writeJsonAttributes(writer);
		writer.endObject();
	}


	//
	// Value readers: each consumes exactly one value, whatever its type
	//

	/**
	 * Strings and numbers as text, booleans as "true"/"false", null as null.
	 */
	protected static String stringFromReader(JsonReader reader) throws IOException {
		JsonToken token = reader.peek();
		if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
			return reader.nextString();
		} else if (token == JsonToken.BOOLEAN) {
			return reader.nextBoolean() ? "true" : "false";
		} else if (token == JsonToken.NULL) {
			reader.nextNull();
		} else {
			reader.skipValue();
		}
		return null;
	}

	/**
	 * Numbers and numeric strings ("12", "12.0"), booleans as 1/0; null or anything else gives 0.
	 */
	protected static int intFromReader(JsonReader reader) throws IOException {
		JsonToken token = reader.peek();
		if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
			String text = reader.nextString().trim();
			try {
				return Integer.parseInt(text);
			} catch (NumberFormatException e) {
				try {
					return (int) Double.parseDouble(text);
				} catch (NumberFormatException e2) {
					return 0;
				}
			}
		} else if (token == JsonToken.BOOLEAN) {
			return reader.nextBoolean() ? 1 : 0;
		} else if (token == JsonToken.NULL) {
			reader.nextNull();
		} else {
			reader.skipValue();
		}
		return 0;
	}

	/**
	 * Booleans; numbers other than 0; the strings "true", "t" and "1". Null or anything else gives
	 * false.
	 */
	protected static boolean booleanFromReader(JsonReader reader) throws IOException {
		JsonToken token = reader.peek();
		if (token == JsonToken.BOOLEAN) {
			return reader.nextBoolean();
		} else if (token == JsonToken.NUMBER) {
			try {
				return Double.parseDouble(reader.nextString()) != 0;
			} catch (NumberFormatException e) {
				return false;
			}
		} else if (token == JsonToken.STRING) {
			String text = reader.nextString().trim();
			return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("t") || text.equals("1");
		} else if (token == JsonToken.NULL) {
			reader.nextNull();
		} else {
			reader.skipValue();
		}
		return false;
	}

	/**
	 * Numbers and numeric strings; null or anything else gives 0.
	 */
	protected static double doubleFromReader(JsonReader reader) throws IOException {
		JsonToken token = reader.peek();
		if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
			try {
				return Double.parseDouble(reader.nextString().trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		} else if (token == JsonToken.NULL) {
			reader.nextNull();
		} else {
			reader.skipValue();
		}
		return 0;
	}


	//
	// Dates: the one wire format of FSUtil (ISO-8601 in UTC)
	//

	protected static Date dateFromString(String string) {
		return FSUtil.dateFromString(string);
	}

	protected static String stringFromDate(Date date) {
		return FSUtil.stringFromDate(date);
	}
}
