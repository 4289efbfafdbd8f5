/*
 * Keeps the program's saved values in the properties file of the data folder. The file is loaded
 * once and written again at each change. Values are stored as text and read back in the type asked,
 * null for a key never saved.
 */
package ss;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PropertiesWorker {
	private final File file;
	private final Properties properties = new Properties();

	public PropertiesWorker(File dataFolder) {
		file = new File(dataFolder, Parameters.PROPERTIES_FILENAME);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public synchronized void save(String key, Object value) {
		properties.setProperty(key, String.valueOf(value));
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Boolean loadBoolean(String key) {
		String value = loadString(key);
		return value == null ? null : Boolean.valueOf(value);
	}

	public Float loadFloat(String key) {
		String value = loadString(key);
		return value == null ? null : Float.valueOf(value);
	}

	public Integer loadInteger(String key) {
		String value = loadString(key);
		return value == null ? null : Integer.valueOf(value);
	}

	public String loadString(String key) {
		return properties.getProperty(key);
	}
}
