package tq.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

import tq.objects.BaseLessonTextObject;
import tq.parser.TypeQuickParser;
import tq.utils.ManagePassword;

/** The skill evaluator's stimulus and response rules that the marking rests on. */
public class SKUtilTest
{
  private File fPart;

  @After
  public void tearDown()
  {
    // bOneSpace is static; it is reset to true so that the next test starts from the usual
    // setting.
    BaseLessonTextObject.bOneSpace = true;
    if (fPart != null)
      fPart.delete();
  }

  /** A test part whose <text> items hold these lines encoded, loaded as the test card loads it. */
  private SKUtil load(String... saLines) throws Exception
  {
    ManagePassword mp = new ManagePassword();
    StringBuilder sb = new StringBuilder("<lesson keyboard=\"none\">");
    for (String s : saLines)
      sb.append("<text>").append(mp.Encode(s)).append("</text>");
    fPart = File.createTempFile("skepart", ".tq");
    Files.write(fPart.toPath(), sb.append("</lesson>").toString().getBytes("UTF-8"));
    // The base directory is passed with a trailing slash.
    TypeQuickParser tqp = new TypeQuickParser(fPart.getParent() + "/", fPart.getPath());
    assertTrue(tqp.parse());
    SKUtil sk = new SKUtil(null);
    // 0 means the stimulus text loaded without error.
    assertEquals(0, sk.loadStimulusText(tqp));
    return sk;
  }

  @Test
  public void stimulusIsDecodedWithSentenceGapsAndEntities() throws Exception
  {
    // The leading byte-order mark is dropped. "@" and the spaces after it become one space when
    // bOneSpace is set and two when it is not.
    SKUtil sk = load("\uFEFFOne two.@  Three", "It&apos;s &quot;four&quot;");
    assertEquals(2, sk.NumStimulusLines);
    assertEquals("One two. Three", sk.Stimulus[0]);
    assertEquals("It's \"four\"", sk.Stimulus[1]);
    // two empty lines follow the text
    assertEquals("", sk.Stimulus[2]);
    assertArrayEquals(new String[] {"One", "two.", "Three"}, sk.StimulusWords[0]);
    assertFalse(sk.NoSpaces);

    BaseLessonTextObject.bOneSpace = false;
    assertEquals("One two.  Three", load("One two.@Three").Stimulus[0]);
  }

  @Test
  public void linesWithoutSpacesAreMarkedByCharacters() throws Exception
  {
    assertTrue(load("abcdef", "ghijkl").NoSpaces);
  }

  @Test
  public void wordsAndTheSpacesAfterThem() throws Exception
  {
    SKUtil sk = new SKUtil(null);
    assertArrayEquals(new String[] {"a", "b", "c"}, sk.splitIntoWords("  a  b c"));
    // The spaces after each word: two after a, one after b, none after c.
    assertArrayEquals(new int[] {2, 1, 0}, sk.splitIntoSpaces("a  b c"));
    // A line of spaces alone gives null, not an empty array.
    assertNull(sk.splitIntoWords("   "));
  }

  @Test
  public void responseDropsStrayShortLines() throws Exception
  {
    SKUtil sk = new SKUtil(null);
    // The one-character line "x" is dropped as stray.
    JTextArea ta = new JTextArea("one two\r\nx\r\nthree four");
    assertEquals(0, sk.processRawResponse(ta));
    assertEquals(2, sk.NumResponseLines);
    assertEquals("one two", sk.Response[0]);
    assertEquals("three four", sk.Response[1]);
    // the CR/LF of each line end is taken off
    assertEquals(ta.getText().length() - 2 * 2, sk.NumCharsTyped);
  }

  @Test
  public void lineScoreCountsWordsMatchedInOrder() throws Exception
  {
    SKUtil sk = load("the quick brown fox jumps");
    sk.processRawResponse(new JTextArea("the quick fox jumps\r\nthe quick extra brown fox jumps\r\nbrown the quick"));
    // a skipped word
    assertEquals(4, sk.matchLinePair(0, 0, null));
    // an inserted word
    assertEquals(5, sk.matchLinePair(0, 1, null));
    // a word out of order is not counted
    assertEquals(2, sk.matchLinePair(0, 2, null));
  }

  @Test
  public void extraAndMisplacedWordsAreMarked() throws Exception
  {
    SKUtil sk = load("village keeps a record of each flood in a book at the town hall");
    sk.processRawResponse(new JTextArea("a village keeps a xyz record of each flood in a book at the hall\r\n"
                                        + "keeps a record of each flood in a book at xyz the town hall town\r\nthe end"));
    // a word put in twice, one more word, and a word left out
    SKUtil.LineMarkingResult lmr = sk.new LineMarkingResult();
    assertEquals(13, sk.matchLinePair(0, 0, lmr));
    assertEquals(3, lmr.BetweenWordErrors);
    // the first word left out, one word put in, and a word typed again after the end
    lmr = sk.new LineMarkingResult();
    assertEquals(14, sk.matchLinePair(0, 1, lmr));
    assertEquals(2, lmr.BetweenWordErrors);
  }

  @Test
  public void noSpaceLineTypedPastItsEndIsMarked() throws Exception
  {
    SKUtil sk = load("abcdef", "ghijkl");
    // The response runs two characters past the end of its six-character stimulus line.
    sk.processRawResponse(new JTextArea("abcdefgh"));
    SKUtil.LineMarkingResult lmr = sk.new LineMarkingResult();
    assertEquals(6, sk.matchNoSpaceLinePair(0, 0, lmr));
    assertEquals(1, lmr.InWordErrors);
    // Six spaces for the six matched characters, then one E for the overrun, which counts as a
    // single error.
    assertEquals("      E", lmr.ResultLine);
  }
}
