/*
 * Reports the outcome of one use: cash and points spent and left, as int fields, plus a type code
 * for the kind of result.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class UseHelpResultInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int money_cost;//账户现金花费
	public int money_balance;//账户现金余额
	public int credit_cost;//账户积分花费
	public int credit_balance;//账户积分余额
	public int type;   //使用结果类型
}
