/*
 * Holds constants that reach implementing types through interface inheritance: web addresses,
 * folder prefixes, the properties file name, the API version, a default color and length limits.
 */
package ss;

public interface Parameters {

	public final static String WEBSITE_URL = "http://project.example";
	public final static String WEBSITE_SECURE_URL = "https://project.example";
	public final static String WEBSITE_ONLINEHELP_URL = "https://project.example/viewtopic.php?f=3&t=175";
	/**
	 * Each folder name ends in a slash, so a file name can be appended directly.
	 */
	public final static String SCRIPT_FOLDER = "scripts/";
	public final static String IMAGE_FOLDER = "images/";
	public final static String VIDEO_FOLDER = "videos/";
	public final static String SOUND_FOLDER = "sounds/";
	public final static String PROPERTIES_FILENAME = "data.properties";
	public final static String BACKGROUND_IMAGE_FILENAME = "images/background.png";

	public final static int API_VERSION = 7;

	/**
	 * Packed as an RGB integer, the same form changeColor takes.
	 */
	public final static int DEFAULT_COLOR = 0xFFEEEE;

	public static final int SSCA_KEY_LIMIT_LENGTH = 1000;

	public static final int SSCA_VALUE_LIMIT_LENGTH = 10000;
}
