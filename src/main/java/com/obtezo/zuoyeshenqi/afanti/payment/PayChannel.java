/*
 * Maps payment channels to fixed integer codes and Chinese display labels, with a reverse lookup
 * from a code back to a channel.
 */
package com.obtezo.zuoyeshenqi.afanti.payment;

public enum PayChannel {
	
	ALIPAY(1),
	WECHAT(2), 
	UNIONPAY(3),
	OBTEZO(4), 
	WPAY(5), 
	CMB(6), 
	QQPAY(7), 
	HUAWEI(18),
	UNKOWN(-1);
	private int intValue;
	
	private PayChannel(int val){
		this.intValue = val;
	}
	
	/**
	 * CMB and UNKOWN fall through to the default branch and return an empty string; UNIONPAY and
	 * WPAY return the same label.
	 */
	public String getStringValue(){
		String stringValue = "";
		switch(this){
		case ALIPAY:
			stringValue = "支付宝支付";
			break;
		case WECHAT:
			stringValue = "微信支付";
			break;
		case UNIONPAY:
			stringValue = "银行卡支付";
			break;
		case OBTEZO:
			stringValue = "充值卡支付";
			break;
		case WPAY:
			stringValue = "银行卡支付";
			break;
		case QQPAY:
			stringValue = "QQ钱包支付";
			break;
		case HUAWEI:
			stringValue = "华为支付";
			break;
			default:;	
		}
		return stringValue;
	}
	
	public int getIntValue(){
		return this.intValue;
	}
	
	/**
	 * Scans values() in declaration order; any code without a match, such as 8, returns UNKOWN
	 * rather than null, and -1 also matches UNKOWN.
	 */
	public static PayChannel mapIntValue2PayChannel(int value){
		for(PayChannel pc : PayChannel.values()){
			if(pc.getIntValue() == value){
				return pc;
			}
		}
		return PayChannel.UNKOWN;
	}

}
