/*
 * Holds one parsed multiple-choice question and the user's answer state, which clearUserSelection
 * resets so the question can be retried.
 */
package solvoLix.base;

import java.util.ArrayList;

class DataMCQ {
	final ArrayList<Integer> userSelection = new ArrayList<Integer>();
	/**
	 * Holds the indices of the correct entries in options, e.g. [1] when the second option is
	 * correct.
	 */
	final ArrayList<Integer> isCorrects;
	final ArrayList<String> options;
	final int qNo;
	boolean isCorrect = true, isAnswered = false;
	final String description, explanation;

	public DataMCQ(int qNo, String description, ArrayList<String> options,
			ArrayList<Integer> isCorrects, String explanation) {
		this.qNo = qNo;
		this.isCorrects = isCorrects;
		this.options = options;
		this.description = description;
		this.explanation = explanation;
	}

	public void clearUserSelection() {
		isCorrect = true;
		isAnswered = false;
		userSelection.clear();
	}
}
