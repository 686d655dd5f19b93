/*
 * Holds one PeriodsInfo value and a report flag. Each is read and written through a plain getter
 * and setter pair, and report starts false.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class PeriodsInfoBody implements Serializable{
	private PeriodsInfo periods;
	private boolean report;

	public PeriodsInfo getPeriods() {
		return periods;
	}

	public void setPeriods(PeriodsInfo periods) {
		this.periods = periods;
	}

	public boolean isReport() {
		return report;
	}

	public void setReport(boolean report) {
		this.report = report;
	}

}
