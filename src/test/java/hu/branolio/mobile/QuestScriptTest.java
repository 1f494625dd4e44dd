/*
 * Unit tests for QuestScript.parse. They check how quest markup turns into plain text, answer
 * choices and item images, when the supported flag drops, and which answer closeAnswer picks.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuestScriptTest {
  static QuestScript p(String raw) { return QuestScript.parse(raw); }

  /**
   * A second question, a question mixed with NEXT, or an answer without a number makes the script
   * unsupported, while the text before the question is kept.
   */
  @Test public void aSecondQuestionOrMixedAnswersDropTheChoices() {
    QuestScript two = p("Kérdés[QUESTION 1;a][QUESTION 2;b]");
    assertFalse(two.supported);
    assertTrue(two.choices.isEmpty());
    assertEquals("Kérdés", two.text);
    assertFalse(p("[QUESTION 1;Igen][NEXT]").supported);
    assertFalse(p("[QUESTION ;Igen]").supported);
    // 251 answers in one question exceed the accepted count; the closeAnswer test shows 251 is
    // still taken.
    assertFalse(p("[QUESTION " + "1;a|".repeat(251) + "1;b]").supported);
  }

  @Test public void unknownOrUnclosedTagsKeepTheTextBefore() {
    QuestScript unknown = p("Szia[BOGUS][DONE]");
    assertFalse(unknown.supported);
    assertEquals("Szia", unknown.text);
    QuestScript open = p("Eleje [ENTER");
    assertFalse(open.supported);
    assertEquals("Eleje", open.text);
  }

  @Test public void clearLetterAndColoursShapeTheText() {
    // CLEAR drops the earlier text and question, the colour markers are stripped, and LETTER
    // contributes only its value field.
    QuestScript s = p("régi[QUESTION 1;x][CLEAR]|cFFFF0000Új|r [LETTER value;levél|x;y][WAIT][DONE]");
    assertTrue(s.supported);
    assertEquals("Új levél", s.text);
    assertTrue(s.choices.isEmpty());
  }

  @Test public void onlyWellFormedItemImagesAreKept() {
    QuestScript ok = p("[INSERT_IMAGE image_name;|image_type;item|idx;2000000|index;1|total;2|title;T|desc;D]");
    assertTrue(ok.supported);
    assertEquals(2_000_000, ok.images.get(0).item);
    // Rejected forms: an image file name, a trailing separator, idx outside 1 to 2,000,000, a
    // repeated key, a non-item type, an unknown key, an over-long index, and a title over 512
    // characters.
    String[] bad = {"image_name;a.tga|image_type;item|idx;7", "image_type;item|idx;7|", "image_type;item|idx;0",
        "image_type;item|idx;2000001", "image_type;item|idx;12345678", "image_type;item|idx;7|idx;8", "image_type;icon|idx;7",
        "image_type;item|idx;7|size;1", "image_type;item|idx;7|index;12345", "image_type;item|idx;7|title;" + "t".repeat(513)};
    for (String args : bad) assertFalse(args, p("[INSERT_IMAGE " + args + "]").supported);
    // 33 image tags in one script are too many.
    assertFalse(p("[INSERT_IMAGE image_type;item|idx;7]".repeat(33)).supported);
  }

  @Test public void closeAnswerIsDoneOrATrailingCloseChoice() {
    // DONE yields 256. A closing word as the last choice yields its zero-based position, matched
    // with trimming, case folding and a decomposed accent. A closing word earlier in the list does
    // not count.
    assertEquals(256, p("Vége[DONE]").closeAnswer());
    assertEquals(1, p("[QUESTION 1;Igen|2;  BEZÁRÁS ]").closeAnswer());
    assertEquals(1, p("[QUESTION 1;Igen|2;Me\u0301gse]").closeAnswer());
    assertEquals(250, p("[QUESTION " + "1;a|".repeat(250) + "9;Cancel]").closeAnswer());
    assertEquals(-1, p("[QUESTION 1;Mégsem|2;Igen]").closeAnswer());
    assertEquals(-1, p("[NEXT]").closeAnswer());
    assertEquals(-1, p("[INPUT]").closeAnswer());
    assertEquals(-1, p("[DONE][BOGUS]").closeAnswer());
  }
}
