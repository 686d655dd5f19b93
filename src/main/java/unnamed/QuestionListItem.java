/*
 * Display state for one question row: status texts and an icon, a bubble visibility value, and a
 * solved flag that only the two mark methods change.
 */
package unnamed;

/**
 * 问答界面list item
 */
public class QuestionListItem {
	public String statusText;
	public String optionsText;
	/**
	 * Separate from solveStatus; neither mark method updates it.
	 */
	public int questionStatus;

	public static final int UNSOLVED = 0;
	public static final int SOLVED = 1;
	private int solveStatus = UNSOLVED;// 标识这个问题是否被解决，1是solved，0是unsolve
	private long search_result_question_id;// 标识这个问题对应的id
	private int visibility;// 气泡是否可见
	public int statusIconResource;

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	public int getVisibility() {
		return visibility;
	}
	
	/**
	 * 在问答界面，将该问题气泡设置为slove
	 */
	public void markThisQuestionAsSolved() {
		this.solveStatus = SOLVED;

	}
	
	/**
	 * 在问答界面，将该问题气泡设置unslove
	 */
	public void markThisQuestionAsUnsolved() {
		this.solveStatus = UNSOLVED;
	}

	public int getSolveStatus() {
		return solveStatus;
	}
}
