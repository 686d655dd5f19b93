package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;

/**
 * Holds a single question
 */
public class QuestionHolder {
	/**
	 * Public and mutable; null until a caller assigns it.
	 */
	public Question question;

}
