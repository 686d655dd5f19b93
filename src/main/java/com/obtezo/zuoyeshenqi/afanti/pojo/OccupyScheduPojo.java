/*
 * Serializable wrapper around a private list of SchedulesPojo entries, reached only through
 * getItems and setItems, which pass the list reference through unchanged.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

public class OccupyScheduPojo implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<SchedulesPojo> items;
	
	public List<SchedulesPojo> getItems() {
		return items;
	}
	public void setItems(List<SchedulesPojo> items) {
		this.items = items;
	}

}
