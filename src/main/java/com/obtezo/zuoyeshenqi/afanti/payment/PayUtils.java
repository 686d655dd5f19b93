/*
 * Converts between yuan written as decimal text and integer fen, where one yuan is 100 fen.
 * parseYuanToFen collects the digits without the dot, then pads or cuts the fraction to two digits
 * before parsing. formatFenToYuan reverses this with a sign and a zero-padded two-digit fraction.
 */
package com.obtezo.zuoyeshenqi.afanti.payment;

public class PayUtils {
	
	/**
	 * Accepts digits with at most one dot, which may come first (".5" gives 50); a sign, an inner
	 * space or a second dot throws IllegalArgumentException.
	 */
	public static int parseYuanToFen(String coinInput){
		if(coinInput == null){
			throw new NullPointerException("Input is null");
		}else{
			coinInput = coinInput.trim();
			if(coinInput.equals("")){
				throw new IllegalArgumentException("Input is empty");
			}else{
				int len = coinInput.length();
				StringBuilder coinNumbers = new StringBuilder();
				int dotPos = -1;
				//支持.xx的格式
				int startIndex = 0;
				if (coinInput.charAt(0) == '.') {
					startIndex = 1;
					dotPos = 0;
				}
				for(int index = startIndex; index < len; ++index){
					char c = coinInput.charAt(index);
					if(c >= '0' && c <= '9'){
						coinNumbers.append(c);
					}else if(c == '.' ){
						if(dotPos == -1){
							dotPos = index;
						}else{
							throw new IllegalArgumentException("Input is not a number");
						}
					}else{
						throw new IllegalArgumentException("Input is not a number");
					}
				}
				// dotPos equals the count of digits before the dot, because the dot is never
				// appended; "12" becomes "1200", "1." becomes "100", "1.5" becomes "150", and
				// "1.234" gives delete(3, 4), leaving "123", so extra fraction digits are cut
				// without rounding.
				if(dotPos == -1){
					coinNumbers.append("00");
				}else if(dotPos >= len - 2){
					coinNumbers.append(dotPos == len - 1 ? "00" : "0");
				}else if(dotPos <= len - 4){
					coinNumbers.delete(dotPos + 2, len - 1);
				}
				// Ten or more digits not starting with '0' throw; "100000000" yuan gives eleven
				// digits and is rejected.
				if(coinNumbers.charAt(0) != '0' && coinNumbers.length() >= 10){
					throw new InputTooLargeException("Input is too large");
				}else{
					return Integer.parseInt(coinNumbers.toString());
				}
			}
		}
	}
	
	public static String formatFenToYuan(int fenNumber){
		StringBuilder builder = new StringBuilder();
		if (fenNumber < 0) {
			builder.append("-");
			// The expression equals negation, so -5 becomes 5 and the method returns "-0.05".
			fenNumber = fenNumber - fenNumber - fenNumber;
		}
		int yuanNumber = fenNumber / 100;
		builder.append(yuanNumber).append(".");
		int decimalNuber = fenNumber - yuanNumber * 100;
		builder.append(decimalNuber >= 10 ? decimalNuber : "0" + decimalNuber);
		return builder.toString();
	}
	
	public static class InputTooLargeException extends IllegalArgumentException{
		private static final long serialVersionUID = -4844453971785893878L;

		public InputTooLargeException(String detailMessage) {
			super(detailMessage);
		}
	}

}
