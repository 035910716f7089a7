/*
 * serialize writes an object with Java serialization and encodes the bytes as Base64 on one line;
 * deserialize undoes both steps with the same NO_WRAP flag.
 */
package au.net.jalrimex.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns serializable objects into strings that SharedPreferences can hold, and back.
 */
public class ObjectSerializer {

	private ObjectSerializer() {
	}

	public static String serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static Object deserialize(String str) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			// An unknown class becomes an IOException, so callers handle only one exception type.
			throw new IOException(e);
		} finally {
			// Closes the stream whether the read succeeds or fails.
			in.close();
		}
	}
}
