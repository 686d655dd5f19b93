/*
 * Holds a display mode and a price text read from JSON, and answers whether the item should be
 * shown at all.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import org.json.JSONObject;

public class DisplayConfig {
	public static final int SHOW_TYPE_HIDDEN = 0;
	public static final int SHOW_TYPE_VISIBLE = 1;
	public static final int SHOW_TYPE_PRICE = 2;
	
	@JsonField(name = "show_type")
	private int showType;
	@JsonField(name = "price_show")
	private String priceShow;
	
	/**
	 * Leaves showType at 0, which equals SHOW_TYPE_HIDDEN, and leaves priceShow null until a
	 * setter or parseJson runs.
	 */
	public DisplayConfig() {
		
	}
	
	public DisplayConfig(JSONObject json) {
		this.parseJson(json);
	}
	
	/**
	 * A missing show_type reads as SHOW_TYPE_HIDDEN and a missing price_show as "". These keys
	 * must match the JsonField names above.
	 */
	public void parseJson(JSONObject json) {
		this.showType = ObtezoUtils.getJsonInt(json, "show_type", SHOW_TYPE_HIDDEN);
		this.priceShow = ObtezoUtils.getJsonString(json, "price_show", "");
	}
	
	public int getShowType() {
		return showType;
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}

	/**
	 * Any value other than 0 counts as visible, so SHOW_TYPE_PRICE and unknown codes such as 7 all
	 * return true.
	 */
	public boolean isVisible() {
		return showType != SHOW_TYPE_HIDDEN;		
	}

	public String getPriceShow() {
		return priceShow;
	}

	public void setPriceShow(String priceShow) {
		this.priceShow = priceShow;
	}
}
