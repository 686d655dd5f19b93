/*
 * Pairs a list of RechargeCard package records with one PackageRemind. Both are public fields and
 * null until assigned.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

public class WhiteboardPackageRecords implements Serializable{
    private static final long serialVersionUID = 1L;
    public List<RechargeCard> records;
    public PackageRemind package_remind;
}
