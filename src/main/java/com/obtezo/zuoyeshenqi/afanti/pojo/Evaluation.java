/*
 * Serializable evaluation that pairs a list of EvaluateTag entries with an int star value.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

public class Evaluation implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public List<EvaluateTag> tags; //标签
	
	public int star;	//满意度

}
