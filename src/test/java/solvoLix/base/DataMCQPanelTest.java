/*
 * Loads the quiz data named quiz through DataMCQPanel and checks the parsed questions: their
 * numbers, text, options, right-answer indexes and optional explanation. It also checks what
 * happens when a file is missing and when an answer is cleared.
 */
package solvoLix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataMCQPanelTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void parsesNumberedQuestionsWithTheirRightAnswers() {
		ArrayList<DataMCQ> questions = new DataMCQPanel().loadData(context, "quiz");
		assertEquals(3, questions.size());
		DataMCQ first = questions.get(0);
		assertEquals(1, first.qNo);
		assertEquals("Which festival is known as the festival of lamps?", first.description);
		assertEquals(Arrays.asList("Holi", "Diwali", "Navratri"), first.options);
		// isCorrects holds zero-based option indexes, so Diwali, the second option, is 1.
		assertEquals(Arrays.asList(1), first.isCorrects);
		assertEquals("Rows of lamps are lit on the night of Diwali.", first.explanation);
		assertEquals(2, questions.get(1).qNo);
		assertEquals(Arrays.asList(0, 2), questions.get(1).isCorrects);
		assertEquals(3, questions.get(2).qNo);
		// The third question has no explanation, and the field is left null rather than empty.
		assertNull(questions.get(2).explanation);
	}

	@Test
	public void aMissingFileShowsAToastAndKeepsWhatWasLoaded() {
		DataMCQPanel panel = new DataMCQPanel();
		ArrayList<DataMCQ> loaded = panel.loadData(context, "quiz");
		// A failed load shows a toast and returns the same list object as the last successful
		// load, unchanged.
		assertSame(loaded, panel.loadData(context, "no_such_quiz"));
		assertEquals(3, loaded.size());
		assertEquals("Error File Loading the data. Sorry!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearingAQuestionResetsItsAnswer() {
		DataMCQ question = new DataMCQPanel().loadData(context, "quiz").get(0);
		question.userSelection.add(0);
		question.isAnswered = true;
		question.isCorrect = false;
		question.clearUserSelection();
		assertTrue(question.userSelection.isEmpty());
		assertFalse(question.isAnswered);
		// Clearing resets isCorrect to true and isAnswered to false, and empties the selection.
		assertTrue(question.isCorrect);
	}
}
