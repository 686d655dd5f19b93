/*
 * Names a color with an integer id and alpha, red, green and blue channels, given either as
 * separate numbers or as a six-digit hex string.
 */
package unnamed;

public class ColorValue {

	public String name;
	public int id;
	public int alpha;
	public int red;
	public int green;
	public int blue;
	
	/**
	 * Stores the channels as given, with no 0 to 255 range check.
	 */
	public ColorValue(String name, int id, int alpha, int red, int green, int blue) {
		this.name = name;
		this.id = id;
		this.alpha=alpha;
		this.red=red;
		this.green=green;
		this.blue=blue;
	}
	
	private int parseRed(String hex) {
		if(hex.length()==6) {	
			return Integer.parseInt(hex.substring(0, 2), 16);
		}
		return 255;
	}
	
	private int parseGreen(String hex) {
		if(hex.length()==6) {	
			return Integer.parseInt(hex.substring(2, 4), 16);
		}
		return 255;
	}
	
	private int parseBlue(String hex) {
		if(hex.length()==6) {	
			return Integer.parseInt(hex.substring(4, 6), 16);
		}
		return 255;
	}
	
	/**
	 * Hex must be exactly six hex digits with no leading '#'; e.g. "FF8000" gives red 255, green
	 * 128, blue 0, any other length gives 255 on every channel, and a non-hex digit throws
	 * NumberFormatException. Alpha is always 255 here.
	 */
	public ColorValue(String name, int id, String hex) {
		this.name = name;
		this.id = id;
		this.alpha=255;
		this.red=parseRed(hex);
		this.green=parseGreen(hex);
		this.blue=parseBlue(hex);
	}
}
