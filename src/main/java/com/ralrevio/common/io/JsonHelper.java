/*
 * Reads JSON text from files and streams into org.json objects, writes JSONObject or JSONArray
 * trees back to plain or gzip files, and looks up nested values by colon-separated paths. Plain
 * writes stream the tree recursively through writeToJsonWriter, while the gzip path serializes the
 * whole tree with toString first. All readers get their text from StreamHelper.fromStream and then
 * parse it. The typed query methods call query and keep only values of the expected type, with
 * overloads substituting a default for null. Failures are logged and turned into null or false
 * rather than thrown.
 */
package com.ralrevio.common.io;

import android.util.JsonWriter;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	private static final Logger L = new Logger("JsonHelper");

	/**
	 * The Z pattern letter takes an offset without a colon, such as +0000, which is why
	 * queryISO8601Date rewrites its input before parsing; one instance is shared by every caller.
	 */
	private static final DateFormat ISO8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Returns defaultValue when the key is absent. A Boolean is used as is, and an Integer counts
	 * as true only when positive, so 1 gives true while 0 or -3 give false. Any other type,
	 * including the string "true" and JSONObject.NULL, is logged and yields defaultValue.
	 */
	public static boolean bool(JSONObject jsonObject, String key, boolean defaultValue) {
		Object obj = jsonObject.opt(key);

		boolean value = defaultValue;

		if (obj != null) {
			if (obj instanceof Boolean) {
				value = (Boolean) obj;
			} else if (obj instanceof Integer) {
				value = ((Integer) obj).intValue() > 0;
			} else {
				L.es("Unexpected type for " + key + " " + obj.getClass().getSimpleName());
			}
		}

		return value;
	}

	public static boolean writeToFile(JSONArray jsonArray, File file) {
		return writeToFileInternal(jsonArray, file);
	}

	public static boolean writeToFile(JSONObject jsonObject, File file) {
		return writeToFileInternal(jsonObject, file);
	}

	/**
	 * The guard keeps writeToJsonWriter's top-level call on a container. FileWriter truncates the
	 * target first, so on any IOException or JSONException the partly written file is deleted
	 * rather than left as broken JSON; a failure during close is only logged and does not change
	 * the result.
	 */
	private static boolean writeToFileInternal(Object jsonObject, File file) {
		if ((jsonObject instanceof JSONArray) || (jsonObject instanceof JSONObject)) {
		} else {
			throw new IllegalArgumentException(jsonObject.getClass().getSimpleName());
		}

		boolean write_ok = true;
		JsonWriter writer = null;
		try {
			writer = new JsonWriter(new BufferedWriter(new FileWriter(file)));
			writeToJsonWriter(writer, null, jsonObject);

		} catch (IOException e) {
			L.e("writeToFileInternal IOException", e);
			e.printStackTrace();
			write_ok = false;

		} catch (JSONException e) {
			L.e("writeToFileInternal JSONException", e);
			e.printStackTrace();
			write_ok = false;

		} finally {
			// Closing the JsonWriter flushes the text still held by the BufferedWriter and closes
			// the FileWriter beneath it.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					L.e("writeToFileInternal (close)", e);
					e.printStackTrace();
				}
			}
		}

		if (!write_ok) {
			boolean deleted = file.delete();
			L.ie(deleted, "writeToFileInternal delete", ToString.ok(deleted));
		}

		return write_ok;
	}

	/**
	 * Emits src recursively into w, writing key as the member name first when src sits inside an
	 * object, and passing null for array elements and the root. JSONObject.NULL and any unhandled
	 * type reach the last branch and are written as JSON null. Integer is tested before Number so
	 * it goes through the long overload, while Long, Double and other Number types use
	 * value(Number).
	 */
	private static void writeToJsonWriter(JsonWriter w, String key, Object src) throws IOException, JSONException {
		if (key != null) {
			w.name(key);
		}

		if (src instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) src;

			w.beginObject();
			Iterator<String> keys = jsonObject.keys();
			if (keys != null) {
				while (keys.hasNext()) {
					String memberKey = keys.next();

					Object memberSrc = jsonObject.get(memberKey);
					if (memberSrc != null) {
						writeToJsonWriter(w, memberKey, memberSrc);
					}
				}
			}
			w.endObject();

		} else if (src instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) src;

			w.beginArray();
			for (int ii = 0; ii < jsonArray.length(); ii++) {
				Object element = jsonArray.get(ii);
				if (element != null) {
					writeToJsonWriter(w, null, element);
				}
			}
			w.endArray();

		} else if (src instanceof String) {
			w.value((String) src);

		} else if (src instanceof Integer) {
			w.value((Integer) src);

		} else if (src instanceof Number) {
			w.value((Number) src);

		} else if (src instanceof Boolean) {
			w.value((Boolean) src);

		} else {
			w.nullValue();
		}
	}

	/**
	 * Unlike writeToFile, this accepts any Object and returns false for a non-container instead of
	 * throwing. The tree becomes one compact string via toString, which is encoded as UTF-8 and
	 * gzip-compressed.
	 */
	public static boolean writeToGZipFile(Object jsonObject, File file) {
		if ((jsonObject instanceof JSONArray) || (jsonObject instanceof JSONObject)) {
		} else {
			L.e("writeToFile not a JSONArry or JSONObject");
			return false;
		}

		boolean write_ok = true;
		FileOutputStream fos = null;
		OutputStreamWriter outputStreamWriter = null;
		try {
			fos = new FileOutputStream(file);

			outputStreamWriter = new OutputStreamWriter(new GZIPOutputStream(fos), "UTF-8");
			try {
				outputStreamWriter.write(jsonObject.toString());
			} finally {
				// Closing the writer finishes the gzip stream and closes fos; the separate
				// fos.close below covers failures before the writer existed, such as the
				// GZIPOutputStream constructor failing to write its header.
				outputStreamWriter.close();
			}
		} catch (UnsupportedEncodingException e) {
			L.e("writeToFile UnsupportedEncodingException", e.getMessage());
			e.printStackTrace();
			write_ok = false;

		} catch (FileNotFoundException e) {
			L.e("writeToFile FileNotFoundException", e.getMessage());
			e.printStackTrace();
			write_ok = false;

		} catch (IOException e) {
			L.e("writeToFile IOException", e.getMessage());
			e.printStackTrace();
			write_ok = false;
		}

		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				L.e("writeToFile failed to close output", e.getMessage());
				e.printStackTrace();
			}
		}

		return write_ok;
	}

	/**
	 * Create a JSONObject from a File.
	 * 
	 * @return JSONObject or null.
	 */
	public static JSONObject fromFile(File file) {
		// Passing true makes fromStream close the FileInputStream; a missing file gives null.
		try {
			return fromStream(new FileInputStream(file), true);

		} catch (FileNotFoundException e) {
			L.e("fromStream FileNotFoundException", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when the stream is null or cannot be read, or when the text is not a JSON
	 * object, for example a top-level array.
	 */
	public static JSONObject fromStream(InputStream is, boolean close_is) {
		String s = StreamHelper.fromStream(is, close_is);
		if (s == null) {
			L.e("fromStream StreamHelper.fromStream() return null");
			return null;
		}

		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			L.e("fromStream JSONException", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same flow as fromStream, but the text must be a top-level JSON array.
	 */
	public static JSONArray arrayFromStream(InputStream is, boolean close_is) {
		String s = StreamHelper.fromStream(is, close_is);
		if (s == null) {
			L.e("fromStream StreamHelper.fromStream() return null");
			return null;
		}

		try {
			return new JSONArray(s);
		} catch (JSONException e) {
			L.e("fromStream JSONException", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	public static Object jsonFromStream(InputStream is, boolean close_is) {
		String s = StreamHelper.fromStream(is, close_is);
		if (s == null) {
			L.e("fromStream StreamHelper.fromStream() return null");
			return null;
		}

		try {
			// Picks the parser from the first non-space character: "  [1,2]" gives a JSONArray,
			// while a tab or newline before [ sends the text to the object parser, which fails and
			// returns null. (?s) lets . span line breaks, though fromStream has already removed
			// them.
			boolean is_array = s.matches("(?s)^ *?\\[.*");
			if (is_array) {
				return new JSONArray(s);
			} else {
				return new JSONObject(s);
			}

		} catch (JSONException e) {
			L.e("fromStream JSONException", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Parse failures are swallowed without logging and return null.
	 */
	public static JSONObject newJSONObject(String str) {
		try {
			return new JSONObject(str);

		} catch (JSONException e) {
			return null;
		}
	}

	// =================================================================================================
	// Query
	// =================================================================================================

	public static Object query(JSONObject jsonObject, String path) {
		return query(jsonObject, path, false);
	}

	/**
	 * Each colon-separated part indexes the current value: a key for a JSONObject, a parsed
	 * integer for a JSONArray. For "items:0:name" the items array is read, then element 0, then
	 * its name member. A missing key, an out-of-range or non-numeric index, or reaching a
	 * non-container before the path ends throws, and every such exception is logged and turned
	 * into null. JSONObject.NULL is returned as is.
	 */
	public static Object query(JSONObject jsonObject, String path, boolean debug) {
		Object query = jsonObject;
		try {
			String[] parts = path.split(":");
			for (String part : parts) {
				if (query instanceof JSONObject) {
					query = ((JSONObject) query).get(part);

				} else if (query instanceof JSONArray) {
					// assume integer index
					int index = Integer.parseInt(part);
					query = ((JSONArray) query).get(index);
				} else {
					throw new JSONException("No value for " + part);
				}
			}

			// Because of this, the default-taking overloads such as queryString return their
			// default for "".
			if (query != null && (query instanceof String)) {
				if (query.toString().isEmpty()) { // empty strings are treated as missing
					query = null;
				}
			}

			return query;

		} catch (Exception e) {
			L.e("query", path, "FAILED", e);
			return null;
		}
	}

	public static Integer queryInt(JSONObject jsonObject, String path) {
		return queryInt(jsonObject, path, false);
	}

	public static int queryInt(JSONObject jsonObject, String path, int defaultValue) {
		Integer intValue = queryInt(jsonObject, path);
		if (intValue != null) {
			return intValue;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Only an Integer is returned; a number org.json stored as Long or Double, such as 3000000000
	 * or 2.5, gives null.
	 */
	public static Integer queryInt(JSONObject jsonObject, String path, boolean debug) {
		Object obj = query(jsonObject, path, debug);

		if (obj != null && (obj instanceof Integer)) {
			return (Integer) obj;
		} else {
			return null;
		}
	}

	/**
	 * Unlike bool, an Integer such as 1 gives null here; only a real Boolean is returned.
	 */
	public static Boolean queryBool(JSONObject jsonObject, String path) {
		Object obj = query(jsonObject, path);

		if (obj instanceof Boolean) {
			return (Boolean) obj;
		} else {
			return null;
		}
	}

	public static Double queryDouble(JSONObject jsonObject, String path) {
		return queryDouble(jsonObject, path, false);
	}

	public static double queryDouble(JSONObject jsonObject, String path, double defaultValue) {
		Double doubleValue = queryDouble(jsonObject, path);
		if (doubleValue != null) {
			return doubleValue;
		} else {
			return defaultValue;
		}
	}

	/**
	 * A Double is returned as is and an Integer is widened, so 5 becomes 5.0; Long and other types
	 * give null.
	 */
	public static Double queryDouble(JSONObject jsonObject, String path, boolean debug) {
		Object obj = query(jsonObject, path, debug);

		if (obj != null && (obj instanceof Double)) {
			return (Double) obj;
		} else if (obj != null && (obj instanceof Integer)) {
			int i = ((Integer) obj).intValue();
			return (double) i;
		} else {
			return null;
		}
	}

	public static String queryString(JSONObject jsonObject, String path) {
		return queryString(jsonObject, path, false);
	}

	public static String queryString(JSONObject jsonObject, String path, String defaultValue) {
		String stringValue = queryString(jsonObject, path);
		if (stringValue != null) {
			return stringValue;
		} else {
			return defaultValue;
		}
	}

	public static String queryString(JSONObject jsonObject, String path, boolean debug) {
		Object obj = query(jsonObject, path, debug);

		if (obj != null && (obj instanceof String)) {
			return (String) obj;
		} else {
			return null;
		}
	}

	public static Date queryISO8601Date(JSONObject jsonObject, String path) {
		return queryISO8601Date(jsonObject, path, false);
	}

	public static Date queryISO8601Date(JSONObject jsonObject, String path, boolean debug) {
		Object obj = query(jsonObject, path, debug);

		if (obj != null && (obj instanceof String)) {
			try {
				String dateStr = (String) obj;
				// For "2014-05-14T12:43:54Z" the replace gives "...+00:00"; substring(0, 22) keeps
				// up to "+00" and substring(23) appends "00", dropping the colon at index 22 to
				// form "+0000" for the Z pattern. The cut assumes this exact shape: fractional
				// seconds shift it, and strings shorter than 23 characters throw and return null.
				dateStr = dateStr.replace("Z", "+00:00");
				// After trimming the above string should look something like 2014-05-14T12:43:54+00:00
				dateStr = dateStr.substring(0, 22) + dateStr.substring(23);
				// Full format: "yyyy-MM-dd'T'HH:mm:ssZ"
				return ISO8601_FORMAT.parse(dateStr);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}
}
