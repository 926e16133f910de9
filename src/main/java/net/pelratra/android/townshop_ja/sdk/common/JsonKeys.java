package net.pelratra.android.townshop_ja.sdk.common;

/**
 * Keys of the server's JSON: each names a model's root entry and, inside a model, one field.
 */
public class JsonKeys {
	public static final String LOG_TAG = "townshop";
	public static final String DEFAULT_LANGUAGE = "zh";

	public static final String FIRST_KEY = "a";
	public static final String SECOND_KEY = "b";
	public static final String THIRD_KEY = "c";
	public static final String FOURTH_KEY = "d";
	public static final String FIFTH_KEY = "e";
	public static final String SIXTH_KEY = "f";
	public static final String SEVENTH_KEY = "g";
	public static final String EIGHTH_KEY = "h";
	public static final String NINTH_KEY = "i";
	public static final String TENTH_KEY = "j";
	public static final String ELEVENTH_KEY = "k";
	public static final String TWELFTH_KEY = "l";
	public static final String THIRTEENTH_KEY = "m";
	public static final String FOURTEENTH_KEY = "n";
	public static final String FIFTEENTH_KEY = "o";
	public static final String SIXTEENTH_KEY = "p";
	public static final String SEVENTEENTH_KEY = "q";
	public static final String EIGHTEENTH_KEY = "r";
	public static final String NINETEENTH_KEY = "s";
	public static final String TWENTIETH_KEY = "t";
	public static final String TWENTY_FIRST_KEY = "u";
	public static final String TWENTY_SECOND_KEY = "v";
	public static final String TWENTY_THIRD_KEY = "w";
	public static final String TWENTY_FOURTH_KEY = "x";
}
