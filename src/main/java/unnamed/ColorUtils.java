/*
 * Converts between Android color strings and ints. A string that fails to parse gives black, and
 * the hex output keeps only the low six digits, so alpha is dropped.
 */
package unnamed;

import android.graphics.Color;

public class ColorUtils {

	/**
	 * 解析颜色字符串，解析失败时返回黑色
	 */
	public static int parseColor(String colorStr) {
		int value = Color.BLACK;
		try {
			value = Color.parseColor(colorStr);
		} catch (IllegalArgumentException e) {

		}
		return value;
	}

	public static String toHexColor(int colorValue) {
		
		String value = Integer.toHexString(colorValue);
		
		if (value.length() <= 6) {
			String prefix = "#";
			for (int i = value.length(); i < 6; i++) {
				prefix += "0";
			}
			return prefix + value;
		} else {
			return "#"+value.substring(value.length() - 6);
		}
	}
}
