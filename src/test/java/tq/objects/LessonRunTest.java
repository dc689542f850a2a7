/*
 * Drives whole lessons through lessonList the way the lesson panel does. Each lesson XML is
 * written to a temporary folder, parsed by TypeQuickParser and bound to the US qwerty keyboard. It
 * is then fed characters through translateKey, userText and hadKeyPress, and advanced with
 * nextTimeSlice. Many settings are static fields on lessonList, lessonTextTest, imageTextLine,
 * scrollObject and lessonAutoRun, so setUp resets the ones tests change, and some tests restore
 * others at their end. The checks cover per-key error counting, speed and accuracy figures, report
 * text expansion, autorun, mixed text and media loading.
 */
package tq.objects;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.sound.sampled.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tq.inpdev.*;
import tq.parser.TypeQuickParser;

public class LessonRunTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Parsed again in setUp before each test. Each lesson is bound to it, and the tests read its
   * per-key counters.
   */
  private KeyBoard kb;

  @Before
  public void setUp() throws Exception
  {
    // Resets the static settings the tests change, so each test starts from the same values
    // whatever ran before it.
    lessonList.bLongLessons = true;
    lessonTextTest.iSpacesToUse = 0;
    lessonTextTest.bEnterKeyEnds = true;
    imageTextLine.itScript = null;
    // The relative paths assume the tests run from the directory that holds ttut. The cache root
    // URI gets a trailing '/' appended.
    KbdParser kp = new KbdParser(new File("ttut/keyboards/layouts/qwerty/us.kbd").toURI().toString(),
                                 new keyCache(new File("ttut").toURI().toString() + "/"));
    assertTrue(kp.parse());
    kb = kp.getKeyboard();
  }

  private TypeQuickParser parse(String sItems) throws Exception
  {
    File f = tmp.newFile();
    // Wraps the items in a lesson element, so callers pass only the inner XML. The temp folder
    // root is given as the parser's root, beside the file itself.
    Files.write(f.toPath(), ("<lesson>" + sItems + "</lesson>").getBytes("UTF-8"));
    TypeQuickParser p = new TypeQuickParser(tmp.getRoot().toURI().toString(), f.toURI().toString());
    assertTrue(p.parse());
    return p;
  }

  private lessonList start(String sItems) throws Exception
  {
    // Runs the setup in the order parse, setKeyboard, setCharacterCount, resetLesson, startLesson,
    // and checks that the lesson is not already finished before it starts.
    TypeQuickParser p = parse(sItems);
    lessonList ll = p.getLesson();
    ll.setKeyboard(kb);
    ll.setCharacterCount(p.getShortCharacterCount(), p.getLongCharacterCount());
    ll.resetLesson();
    assertFalse(ll.isFinished());
    ll.startLesson(null, false);
    return ll;
  }

  /** Types as LessonPanel.keyPress does; returns what was accepted. */
  private static String type(lessonList ll, String s)
  {
    String sAccepted = "";
    // A character is accepted only when userText returns true for its translated key. Only then is
    // hadKeyPress called and the character appended, so rejected keys leave no trace in the
    // returned string.
    for (char ch : s.toCharArray())
      if (ll.userText(ll.translateKey(ch)))
      {
        ll.hadKeyPress(ch, false);
        sAccepted += ch;
      }
    return sAccepted;
  }

  /**
   * Advances the lesson n time slices. In the speed test, f's time of 200 after 8 slices and J's
   * 100 after 4 more fit 25 per slice.
   */
  private static void tick(lessonList ll, int n)
  {
    for (int i = 0; i < n; i++)
      ll.nextTimeSlice();
  }

  @Test
  public void errorsAreCountedOnTheExpectedKey() throws Exception
  {
    lessonList ll = start("<text>fj\nk</text>");

    assertEquals("f", type(ll, "xf"));
    // Backspace is refused rather than used to undo.
    assertFalse(ll.userText('\b'));
    assertEquals("j\n", type(ll, "j\n"));
    assertEquals("", type(ll, "jj"));
    assertEquals("k\n", type(ll, "k\n"));
    // One more time slice after the last key is needed before the lesson reports finished.
    tick(ll, 1);
    assertTrue(ll.isFinished());
    // The 5 accepted keys are f, j, Enter, k and Enter; the 3 rejected ones are x, j and j. Each
    // miss lands on the key that was expected, so f gets 1, k gets 2, and x itself has no presses.
    assertEquals(5, lessonList.iKeysEntered);
    assertEquals(3, lessonList.iKeyErrors);
    assertEquals(1, kb.findKey('f').kiNormalKey.iMissCount);
    assertEquals(2, kb.findKey('k').kiNormalKey.iMissCount);
    assertEquals(2, kb.findKey('\n').kiNormalKey.iPressCount);
    assertEquals(0, kb.findKey('x').kiNormalKey.iPressCount);
  }

  @Test
  public void speedAndAccuracyFromTheKeyCounters() throws Exception
  {
    // With bEnterKeyEnds false the text needs no closing Enter, so typing J completes it.
    lessonTextTest.bEnterKeyEnds = false;
    lessonList ll = start("<text>fJ</text>");
    tick(ll, 8);
    // The stray j is the one miss. f is then accepted after 8 slices, and J after 4 more.
    type(ll, "jf");
    tick(ll, 4);
    type(ll, "J");
    tick(ll, 3);
    assertTrue(ll.isFinished());
    assertEquals(300, ll.getTotalKeyTime());

    // J is counted on the shifted side of its key, f on the normal side.
    keyInfo kiF = kb.findKey('f').kiNormalKey, kiJ = kb.findKey('J').kiShiftedKey;
    assertEquals(200, kiF.lPressTime);
    assertEquals(100, kiJ.lPressTime);
    assertSame(kb.getKeyboardList(), ll.getKeyboardList());
    // KeyData's formulas: accuracy 50%, 400 KPM; mapped: 2 of 3 keys right
    int iPress = kiF.iPressCount + kiJ.iPressCount;
    // Two presses and one miss give (2 - 1) * 100 / 2 = 50.
    assertEquals(50, (iPress - kiF.iMissCount - kiJ.iMissCount) * 100 / iPress);
    // 60000 * 2 / (200 + 100) = 400, which treats the press times as milliseconds.
    assertEquals(400, 60000 * iPress / (kiF.lPressTime + kiJ.lPressTime));
    // Two keys entered and one error give 2 * 100 / 3 = 66 after integer division.
    assertEquals(66, lessonList.iKeysEntered * 100 / (lessonList.iKeysEntered + lessonList.iKeyErrors));
  }

  @Test
  public void gapsEnterAndLongItems() throws Exception
  {
    // With iSpacesToUse 2, the '@' gap takes two typed spaces and the line ends with Enter. The
    // display value still shows the '@'.
    lessonTextTest.iSpacesToUse = 2;
    lessonList ll = start("<text spaces='1'>a.@ b</text><text long='true'>z</text>");
    assertEquals("a.  b\n", type(ll, "a.  b\n"));
    assertEquals("a.@ b", ((lessonTextTest) ll.alLessonItems.get(0)).getDisplayValue());
    tick(ll, 1);
    // With long lessons on, the long='true' item follows, so 'z' is the next key expected.
    assertEquals('z', ll.nextKeyStroke());

    // With iSpacesToUse 0 and spaces='1', one space fills the gap. With bLongLessons false, the
    // long item is skipped and the lesson finishes after the short text.
    lessonTextTest.iSpacesToUse = 0;
    lessonTextTest.bEnterKeyEnds = false;
    lessonList.bLongLessons = false;
    ll = start("<text spaces='1'>a.@b</text><text long='true'>z</text>");
    assertEquals("a. b", type(ll, "a. b"));
    tick(ll, 1);
    assertTrue(ll.isFinished());
  }

  @Test
  public void reportTextUsesTheConversions() throws Exception
  {
    // Without a script, %S and %W expand to nothing but their surrounding spaces stay, and %%
    // gives a literal '%'.
    assertEquals("Speed  , 100%", imageTextLine.expand("Speed %S %W, 100%%"));
    imageTextScript its = new imageTextScript();
    for (char ch : "WSGUPCADLT".toCharArray())
      its.setConversion(ch, "<" + ch + ">");
    // A null conversion drops %G from the output, and a '%' at the very end is kept as is.
    its.setConversion('G', null);
    imageTextLine.itScript = its;
    assertEquals("<W><S><U><P><C><A><D><L><T> 5%", imageTextLine.expand("%W%S%G%U%P%C%A%D%L%T 5%"));

    // With iSpeed equal to iTargetSpeed (30 and 30), compose picks the fast text. bAccuracy false
    // adds the inaccurate text and bKingLost adds the lost text. %S in the fast text goes through
    // the script.
    scrollObject.iTargetSpeed = 30;
    scrollObject.iSpeed = 30;
    scrollObject.bAccuracy = false;
    scrollObject.bKingLost = true;
    lessonList ll = start("<scroll fast='Fast %S.' slow='Slow.' accurate='A' inaccurate='I' lost='L'/><wait/>");
    assertTrue(ll.inAnimatedScroll());
    assertEquals("Fast <S>. I L", ((scrollObject) ll.alLessonItems.get(0)).compose());
    // The scroll animation is over within 20 slices. The wait item then holds the lesson until
    // requestFinish.
    tick(ll, 20);
    assertFalse(ll.inAnimatedScroll());
    ll.requestFinish();
    assertTrue(ll.isFinished());
    // formatScore groups digits with the default locale's integer format and turns null into an
    // empty string.
    assertEquals(java.text.NumberFormat.getIntegerInstance().format(1234567L), lessonList.formatScore("1234567"));
    assertEquals("", lessonList.formatScore(null));
  }

  @Test
  public void autorunWaitAndScore() throws Exception
  {
    lessonAutoRun.bPropertiesAutoRun = true;
    // convertSpeed reads ' 6 ' as 6 and convertAccuracy brings 150 down to 100. loadDefaultValues
    // copies these property values into the live autorun fields.
    lessonAutoRun.iPropertiesSpeed = lessonAutoRun.convertSpeed(" 6 ");
    lessonAutoRun.iPropertiesAccuracy = lessonAutoRun.convertAccuracy("150");
    lessonAutoRun.loadDefaultValues();
    assertTrue(lessonAutoRun.bAutoRun);
    assertEquals(6, lessonAutoRun.iAutoRunSpeed);
    assertEquals(100, lessonAutoRun.iAutoRunAccuracy);

    // The autorun item replaces the speed with 3 and sets the speed-test flag. The score item with
    // points 50 and opponent 1 sets iTotalScore to 50 and sets lessonScore.bKewalaWon.
    lessonList ll = start("<autorun speed='3' accuracy='90' speedtest='true'/><score points='50' opponent='1'/><wait/>");
    assertEquals(3, lessonAutoRun.iAutoRunSpeed);
    assertTrue(lessonAutoRun.bSpeedTest);
    assertEquals(50, ll.iTotalScore);
    assertTrue(lessonScore.bKewalaWon);
    // The wait item has no seconds, so 100 slices do not end it; after requestFeatureSkip, one
    // more slice does.
    tick(ll, 100);
    assertFalse(ll.isFinished());
    ll.requestFeatureSkip();
    tick(ll, 1);
    assertTrue(ll.isFinished());
    // stopLesson(true) brings back the property speed of 6 that the lesson's autorun item had
    // replaced. Autorun is then switched off so later tests start without it.
    ll.stopLesson(true);
    assertEquals(6, lessonAutoRun.iAutoRunSpeed);
    lessonAutoRun.bPropertiesAutoRun = false;
    lessonAutoRun.loadDefaultValues();
  }

  @Test
  public void mixerAvoidsListedWords()
  {
    TextMixer.loadNaughtyWords("ijk, bcd");
    assertTrue(TextMixer.isAvoided("HIJ"));
    assertFalse(TextMixer.isAvoided("ijk"));
    // A seeded Random makes the mixed text repeatable, so its exact shape can be asserted.
    String s = TextMixer.mix("hij", 3, 400, 2, new Random(1));
    assertEquals(2, s.split("\n").length);
    assertFalse(s.contains("hij"));
    assertTrue(s.contains("hhh"));
    // Here the result is two sentences, each ending in '.', joined by the '@' gap marker.
    s = TextMixer.mix("abc,ox", 0, 7, 1, new Random(2));
    assertFalse(s.contains("abc"));
    assertTrue(s.matches("(ox ){4}ox\\.@ox ox\\."));
    // An empty list clears the static avoided words so other tests are unaffected.
    TextMixer.loadNaughtyWords("");
  }

  @Test
  public void soundsAndImagesNeverStopTheLesson() throws Exception
  {
    // 800 zero bytes at 8000 Hz, 8-bit mono, make a tenth of a second of WAV. A 4x2 PNG serves as
    // the real image.
    byte[] ba = new byte[800];
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(ba), new AudioFormat(8000, 8, 1, true, false), 800),
                      AudioFileFormat.Type.WAVE, tmp.newFile("beep.wav"));
    ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", tmp.newFile("bg.png"));
    // Missing image and sound files sit beside real ones. After 40 slices the lesson still reaches
    // its text and expects 'a'.
    String sItems = "<image src='bg.png'/><image src='none.png'/><audio src='beep.wav' wait='true'/><audio src='none.wav'/><text>a</text>";
    lessonList ll = start(sItems);
    tick(ll, 40);
    assertEquals('a', ll.nextKeyStroke());

    layoutList lay = parse(sItems).getLayers();
    MediaTracker mt = new MediaTracker(new Canvas());
    // The two image items give 2 from startObjectLoad.
    assertEquals(2, lay.startObjectLoad(mt, 0));
    mt.waitForAll();
    assertTrue(lay.loadSizes());
    // For a 320x400 area the scale is 0.5, and imageList.iDrawHeight is then 240.
    assertEquals(0.5f, lay.computeScaling(new Rectangle(0, 0, 320, 400)), 0.001f);
    assertEquals(240, imageList.iDrawHeight);
    assertEquals(1, lay.imageScale(0.5f, mt, 0));
  }
}
