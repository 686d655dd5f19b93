/*
 * Serializable wrapper holding a list of report records.
 */
package com.obtezo.zuoyeshenqi.afanti.diagnosis.pojo;

import java.io.Serializable;
import java.util.List;

public class ReportResultPojo implements Serializable {

    public List<ReportPojo> reports;
}
