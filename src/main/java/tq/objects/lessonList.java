package tq.objects;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tq.client.LessonPanel;
import tq.inpdev.KeyBoard;
import tq.inpdev.keyInfo;
import tq.inpdev.keyItem;
import tq.utils.BaseObject;
import tq.utils.BaseParseObject;
import tq.utils.ConfigFile;
import tq.utils.FontInfo;
import tq.utils.TQDebug;
import tq.utils.UnixNames;

/**
 * The items of one lesson part and the state of its run: the timeline, the typed text, the
 * keystroke counts and the drawing of the lesson's text. Keys and paint come on the event thread,
 * time slices on the scene thread, so the shared state is guarded by this object's lock.
 */
public class lessonList
{
  /** Input-method language of the lesson, or null. Set by the parse. */
  public static Locale localeIME = null;
  /** The lesson shows a trail map. Set by the parse. */
  public static boolean bTrailMap = false;
  /** Trail-map items must be redrawn. */
  public static boolean bUpdateTrailMap = false;
  /** The progress display changed and has not been drawn yet. */
  public static boolean bChangedProgress = false;
  /** The student quit from inside the lesson; nothing is saved. */
  public static boolean bStudentAborted = false;
  /** The lesson keeps a score. Set by the parse. */
  public static boolean bUsesScoring = false;
  /** Long (true) or short course length. */
  public static boolean bLongLessons = true;
  /** The student's audience code. */
  public static int iTargetAudience = BaseParseObject.AUDIENCE_ADULT;
  /** Beep on a rejected key. */
  public static boolean bErrorBeep = false;
  /** Rejected keystrokes in this run. */
  public static int iKeyErrors = 0;
  /** Accepted keystrokes in this run. */
  public static int iKeysEntered = 0;

  /** Title, progress bar and text window in design coordinates (640 x 480). */
  private static final Rectangle R_TITLE = new Rectangle(20, 8, 600, 30);
  private static final Rectangle R_PROGRESS = new Rectangle(20, 44, 600, 8);
  private static final Rectangle R_TEXT = new Rectangle(20, 64, 600, 180);
  /** The same regions on screen, set by scaleDrawRegions. */
  static Rectangle rTitle = null, rProgress = null, rText = null;
  /** Current scale from design to screen. */
  static float fScale = 1.0f;
  private static String sTitleText = "";
  private static boolean bVerbose = false;

  /** All lesson items in file order. */
  public ArrayList alLessonItems = new ArrayList();
  /** The lesson maps typed keys to lesson characters. */
  public boolean bMapKeys = false;
  /** The lesson speaks hints (no lesson of this engine does). */
  public boolean bSayHints = false;
  /** Running course score. */
  public int iTotalScore = 0;
  /** Target speed in WPM. */
  public int iTargetText = 30;

  private KeyBoard kbBoard = null;
  private ArrayList alKeyMappings = null;
  private layoutList llLayers = null;
  String sResourcesRoot = "";
  private int iTimeSlice = 25;
  private int iKeyboardState = 1;
  private String sLearntKeys = null;
  private int iShortCount = 0, iLongCount = 0;

  private FontInfo fiLesson = null, fiStatus = null, fiAnimation = null;
  private Font fLesson = null, fStatus = null, fAnimation = null;

  private int iCurrent = -1;
  private BaseLessonTextObject btoShown = null;
  private boolean bRunning = false;
  private boolean bFinished = false;
  private boolean bFullRedraw = true;
  private boolean bStatusChanged = false;
  private boolean bError = false;
  private int iTyped = 0;
  private long lActiveTime = 0;
  private long lLastKeyTime = -1;

  /**
   * Build the items from a parsed lesson file.
   * @param eLesson the &lt;lesson&gt; element.
   * @param llImages the layers that receive the &lt;image&gt; elements.
   * @param sRoot the lesson folder (URL string) that resource names are relative to.
   * @param iSlice milliseconds per time slice.
   * @return false when an element or value is not understood.
   */
  public boolean readLesson(Element eLesson, layoutList llImages, String sRoot, int iSlice)
  {
    // Parse-set statics are cleared first, so values from the previous lesson file don't carry
    // over when this one omits them.
    localeIME = null;
    bTrailMap = false;
    bUsesScoring = false;
    bUpdateTrailMap = false;
    bChangedProgress = false;

    llLayers = llImages;
    sResourcesRoot = sRoot;
    iTimeSlice = iSlice;
    iTargetText = intValue(eLesson, "target", 30);
    bMapKeys = "true".equals(eLesson.getAttribute("mapkeys"));
    bUsesScoring = "true".equals(eLesson.getAttribute("scoring"));
    if (eLesson.hasAttribute("ime"))
      localeIME = Locale.forLanguageTag(eLesson.getAttribute("ime"));
    if (eLesson.hasAttribute("learnt"))
      sLearntKeys = eLesson.getAttribute("learnt");
    String sKeyboard = eLesson.hasAttribute("keyboard") ? eLesson.getAttribute("keyboard") : "mini";
    // Only "mini" (the default) and "none" are accepted; they become keyboard state 1 and 0.
    if (!sKeyboard.equals("mini") && !sKeyboard.equals("none"))
      return badValue("keyboard", sKeyboard);
    iKeyboardState = sKeyboard.equals("mini") ? 1 : 0;
    if (iTargetText <= 0)
      return badValue("target", eLesson.getAttribute("target"));

    // One random source for the whole file, so every mix element of this parse draws from the same
    // sequence.
    Random rnd = new Random();
    for (Node n = eLesson.getFirstChild(); null != n; n = n.getNextSibling())
    {
      if (Node.ELEMENT_NODE != n.getNodeType())
        continue;
      Element e = (Element) n;
      String sName = e.getTagName();
      BaseLessonObject bo;

      if (sName.equals("image"))
      {
        // "a.png, b.png" gives two frames. Image elements become layers, not timeline items, so
        // they take no long or audience attributes.
        imageList il = new imageList(e.getAttribute("src").split("\\s*,\\s*"), intValue(e, "x", 0),
                                     intValue(e, "y", 0), intValue(e, "delay", 0));
        llImages.alLayers.add(il);
        continue;
      }
      else if (sName.equals("text") || sName.equals("mix"))
      {
        lessonTextTest ltt = new lessonTextTest();
        if (sName.equals("text"))
          ltt.sRawText = e.getTextContent();
        else
        {
          ltt.sRawText = TextMixer.mix(e.getAttribute("source"), intValue(e, "size", 3),
                                       intValue(e, "count", 6), intValue(e, "lines", 2), rnd);
          ltt.bMixed = true;
        }
        // 0 is the default; only 0 to 2 are valid.
        ltt.iDefaultSpaces = intValue(e, "spaces", 0);
        if (ltt.iDefaultSpaces < 0 || ltt.iDefaultSpaces > 2)
          return badValue("spaces", e.getAttribute("spaces"));
        bo = ltt;
      }
      else if (sName.equals("caption"))
        bo = new imageTextLine(e.getTextContent().trim(), intValue(e, "x", 0), intValue(e, "y", 0));
      else if (sName.equals("scroll"))
        bo = new scrollObject(new String[] { e.getAttribute("fast"), e.getAttribute("slow"),
                                             e.getAttribute("accurate"), e.getAttribute("inaccurate"),
                                             e.getAttribute("lost") },
                              intValue(e, "x", 0), intValue(e, "y", 0));
      else if (sName.equals("audio"))
        bo = new audioObject(e.getAttribute("src"), "true".equals(e.getAttribute("wait")));
      else if (sName.equals("autorun"))
        bo = new lessonAutoRun(intValue(e, "speed", 0), intValue(e, "accuracy", 100),
                               "true".equals(e.getAttribute("speedtest")));
      else if (sName.equals("score"))
        bo = new lessonScore(intValue(e, "points", 0), intValue(e, "opponent", 0));
      else if (sName.equals("wait"))
        bo = new lessonWait(intValue(e, "seconds", 0) * 1000);
      else
        return badValue("element", sName);

      bo.bLongOnly = "true".equals(e.getAttribute("long"));
      if (e.hasAttribute("audience"))
        bo.iAudience = BaseParseObject.convertAudience(e.getAttribute("audience").toLowerCase());
      alLessonItems.add(bo);
    }
    // A file with only image elements has nothing to run and is rejected.
    if (alLessonItems.isEmpty())
      return badValue("items", "none");
    return true;
  }

  private static int intValue(Element e, String sName, int iDefault)
  {
    // A present attribute is trimmed and parsed as an integer; a missing one gives the default.
    return e.hasAttribute(sName) ? Integer.parseInt(e.getAttribute(sName).trim()) : iDefault;
  }

  private static boolean badValue(String sWhat, String sValue)
  {
    TQDebug.TQLogger.warning("Lesson file: bad " + sWhat + " '" + sValue + "'");
    return false;
  }

  /**
   * Characters to type in the short or long version of the lesson.
   * @param bLong count long-only items too.
   * @return the number of characters, Enter not counted.
   */
  public int getCharacterCount(boolean bLong)
  {
    int iCount = 0;

    for (int i = 0; i < alLessonItems.size(); i++)
    {
      BaseLessonObject bo = (BaseLessonObject) alLessonItems.get(i);
      // Long-only items count only when bLong is set; items for other audiences never count.
      if ((bo instanceof BaseLessonTextObject) && bo.applies(bLong))
        iCount += ((BaseLessonTextObject) bo).getCharacterCount();
    }
    return iCount;
  }

  /**
   * A resource as a URL: a URL string is used as it is, anything else as a file path.
   * @param sName root plus relative name.
   * @return the URL.
   * @throws java.net.MalformedURLException for a bad URL.
   */
  public static URL toURL(String sName) throws java.net.MalformedURLException
  {
    String s = UnixNames.localString(sName);

    // A scheme needs at least two characters, so "C:\lessons\a.png" is taken as a file path, while
    // text starting "http:" or "file:" becomes a URL.
    if (s.matches("^[A-Za-z][A-Za-z0-9+.-]+:.*"))
      return new URL(s);
    return new File(s).toURI().toURL();
  }

  /**
   * Keep the keyboard that records the per-key results.
   * @param kb the keyboard, may be null.
   */
  public synchronized void setKeyboard(KeyBoard kb)
  {
    kbBoard = kb;
  }

  /**
   * The keyboard's rows of keys.
   * @return the current keyboard's key matrix, or an empty list without a keyboard.
   */
  public synchronized ArrayList getKeyboardList()
  {
    return (null == kbBoard) ? new ArrayList() : kbBoard.getKeyboardList();
  }

  /**
   * Keep the fonts for typed text, status and captions.
   * @param fiLesson typed text.
   * @param fiStatus title and progress.
   * @param fiAnimation captions and scrolls.
   * @param g unused; may be null.
   */
  public synchronized void loadFonts(FontInfo fiLesson, FontInfo fiStatus, FontInfo fiAnimation, Graphics g)
  {
    this.fiLesson = fiLesson;
    this.fiStatus = fiStatus;
    this.fiAnimation = fiAnimation;
    textScale(g, fScale);
  }

  /**
   * Derive the fonts for the current scale.
   * @param gOff the off-screen graphics (unused: metrics are taken when drawing).
   * @param f the scale factor.
   */
  public synchronized void textScale(Graphics gOff, float f)
  {
    if (null == fiLesson || f <= 0)
      return;
    // Sizes stay at least 1 point, so a tiny scale still gives a usable font.
    fLesson = fiLesson.fFont.deriveFont(Math.max(1f, fiLesson.fFont.getSize2D() * f));
    fStatus = fiStatus.fFont.deriveFont(Math.max(1f, fiStatus.fFont.getSize2D() * f));
    fAnimation = fiAnimation.fFont.deriveFont(Math.max(1f, fiAnimation.fFont.getSize2D() * f));
    bFullRedraw = true;
  }

  /**
   * Keep the characters to type, for the progress bar.
   * @param iShort in a short lesson.
   * @param iLong in a long lesson.
   */
  public synchronized void setCharacterCount(int iShort, int iLong)
  {
    iShortCount = iShort;
    iLongCount = iLong;
  }

  /**
   * Keep the key mappings used by translateKey.
   * @param al keyInfo pairs (typed sTypeName, lesson sKeyName), or null.
   */
  public synchronized void setKeyMappings(ArrayList al)
  {
    alKeyMappings = al;
  }

  /**
   * Keep the folder that sounds and images are loaded from.
   * @param sRoot URL string of the lesson folder.
   */
  public synchronized void setResourcesRoot(String sRoot)
  {
    sResourcesRoot = sRoot;
  }

  /**
   * Rewind every item and clear the typed text, counters and timers of the run.
   * @return true.
   */
  public synchronized boolean resetLesson()
  {
    for (int i = 0; i < alLessonItems.size(); i++)
    {
      BaseLessonObject bo = (BaseLessonObject) alLessonItems.get(i);
      // Stopped before reset, so sounds are closed before their state is cleared.
      bo.stop();
      bo.reset();
    }
    iCurrent = -1;
    btoShown = null;
    bRunning = false;
    bFinished = false;
    // These statics describe one run and are cleared with it.
    bStudentAborted = false;
    bError = false;
    iKeysEntered = 0;
    iKeyErrors = 0;
    iTyped = 0;
    lActiveTime = 0;
    lLastKeyTime = -1;
    bFullRedraw = true;
    bStatusChanged = true;
    return true;
  }

  /**
   * Start the first item and the clock.
   * @param lp the panel running the lesson (unused).
   * @param bNoPrompt run without prompting (unused: nothing in this engine prompts).
   */
  public synchronized void startLesson(LessonPanel lp, boolean bNoPrompt)
  {
    bRunning = true;
    // From 0 rather than -1, so the first key's gap is measured from the start of the lesson clock
    // instead of counting as zero.
    lLastKeyTime = 0;
    if (null != kbBoard && null != sLearntKeys)
      kbBoard.setLearntKeys(sLearntKeys);
    runItems();
    bFullRedraw = true;
  }

  /** Start the following items while the current one is done; finish after the last. */
  private void runItems()
  {
    // iCurrent -1 means nothing has started yet. Items that finish in start, and items skipped by
    // applies, let the loop go straight on, so one call may start several items.
    while (!bFinished && (iCurrent < 0 || ((BaseLessonObject) alLessonItems.get(iCurrent)).bDone))
    {
      iCurrent++;
      if (iCurrent >= alLessonItems.size())
      {
        bFinished = true;
        break;
      }
      BaseLessonObject bo = (BaseLessonObject) alLessonItems.get(iCurrent);
      if (!bo.applies(bLongLessons))
      {
        // Marked done so the item is never started.
        bo.bDone = true;
        continue;
      }
      if (bVerbose)
        TQDebug.TQLogger.info("Lesson item " + iCurrent + ": " + bo.getClass().getSimpleName());
      bo.start(this);
      // btoShown keeps the last started text, so a finished text stays on screen while later items
      // run.
      if (bo instanceof BaseLessonTextObject)
        btoShown = (BaseLessonTextObject) bo;
      bFullRedraw = true;
    }
    if (null != kbBoard && 0 != iKeyboardState)
      kbBoard.setStudentKey(nextKeyStroke());
  }

  private BaseLessonObject current()
  {
    // null both before the first item and after the last.
    return (bFinished || iCurrent < 0) ? null : (BaseLessonObject) alLessonItems.get(iCurrent);
  }

  private BaseLessonTextObject currentText()
  {
    BaseLessonObject bo = current();
    return (bo instanceof BaseLessonTextObject) ? (BaseLessonTextObject) bo : null;
  }

  /**
   * The clock tick: advance animation and the current item, start the next items.
   * @return true when images or animated text changed.
   */
  public synchronized boolean nextTimeSlice()
  {
    BaseLessonObject bo = current();

    if (!bRunning || null == bo)
      return false;
    boolean bChanged = (null != llLayers) && llLayers.nextTimeSlice();
    // Only time while an unfinished text is current counts, so waits, sounds and captions stay out
    // of typing time. With 25 ms slices, 40 slices add 1000 ms.
    if ((bo instanceof BaseLessonTextObject) && !bo.bDone)
      lActiveTime += iTimeSlice;
    bChanged |= bo.nextTimeSlice(this);
    // Called after the tick, so an item that finished in it hands over at once.
    runItems();
    return bChanged;
  }

  /**
   * Whether the lesson has ended.
   * @return true after the last item or requestFinish, until the next reset.
   */
  public synchronized boolean isFinished()
  {
    return bFinished;
  }

  /**
   * Stop sounds and autorun at the end of the run; the results stay readable.
   * @param bEnd always true.
   */
  public synchronized void stopLesson(boolean bEnd)
  {
    bRunning = false;
    for (int i = 0; i < alLessonItems.size(); i++)
    {
      BaseLessonObject bo = (BaseLessonObject) alLessonItems.get(i);
      if (bo.bStarted)
        bo.stop();
    }
    // Autorun and the speed test go back to the configured settings once the run ends.
    lessonAutoRun.loadDefaultValues();
  }

  /** Release sounds and images. */
  public synchronized void dispose()
  {
    stopKingAudio();
    if (null != llLayers)
      llLayers.dispose();
  }

  /**
   * The character the current text expects.
   * @return the character, '\n' for Enter, '\0' when nothing is expected.
   */
  public synchronized char nextKeyStroke()
  {
    BaseLessonTextObject bto = currentText();
    return (null == bto) ? '\0' : bto.nextKeyStroke();
  }

  /**
   * Map a typed character to the lesson's character through the key mappings.
   * @param ch the typed character.
   * @return the lesson character, or ch when nothing maps it.
   */
  public synchronized char translateKey(char ch)
  {
    if (bMapKeys && null != alKeyMappings)
    {
      for (int i = 0; i < alKeyMappings.size(); i++)
      {
        Object o = alKeyMappings.get(i);
        if (o instanceof keyInfo)
        {
          keyInfo ki = (keyInfo) o;
          // Only single-character pairs are used; the first pair whose typed character matches
          // wins.
          if (null != ki.sTypeName && null != ki.sKeyName && 1 == ki.sTypeName.length() &&
              1 == ki.sKeyName.length() && ch == ki.sTypeName.charAt(0))
            return ki.sKeyName.charAt(0);
        }
      }
    }
    return ch;
  }

  /**
   * A key the student typed. The expected character advances the text; any other is an error,
   * charged to the expected key. Wrong characters never enter the text, so backspace removes
   * nothing.
   * @param ch the (translated) character.
   * @return true if the character was accepted.
   */
  public synchronized boolean userText(char ch)
  {
    BaseLessonTextObject bto = currentText();
    char chExpected = (null == bto) ? '\0' : bto.nextKeyStroke();

    // Backspace is rejected without counting an error, as is any key while no text expects one.
    if ('\b' == ch || '\0' == chExpected)
      return false;
    if (ch == chExpected)
    {
      // accept returns false for Enter, so iTyped counts text characters only, the same measure as
      // getCharacterCount.
      if (bto.accept())
      {
        iTyped++;
        bStatusChanged = true;
        bChangedProgress = true;
      }
      bError = false;
      if (null != kbBoard && 0 != iKeyboardState)
        kbBoard.setStudentKey(nextKeyStroke());
      return true;
    }
    iKeyErrors++;
    // The error is charged to the key that was expected, not to the one typed.
    keyInfo ki = findKeyInfo(chExpected);
    if (null != ki)
      ki.iMissCount++;
    if (bErrorBeep)
      Toolkit.getDefaultToolkit().beep();
    if (bVerbose)
      TQDebug.TQLogger.info("Key '" + ch + "' typed, '" + chExpected + "' expected");
    bError = true;
    return false;
  }

  /** The keyboard variant named ch, or null. */
  private keyInfo findKeyInfo(char ch)
  {
    keyItem kiKey = (null == kbBoard) ? null : kbBoard.findKey(ch);

    if (null == kiKey)
      return null;
    String sName = String.valueOf(ch);
    keyInfo[] kiaVariants = { kiKey.kiNormalKey, kiKey.kiShiftedKey, kiKey.kiCtrledKey, kiKey.kiAltedKey };
    for (int i = 0; i < kiaVariants.length; i++)
      if (null != kiaVariants[i] && sName.equals(kiaVariants[i].sKeyName))
        return kiaVariants[i];
    // When no variant is named after the character, the space bar still gets the charge on its
    // normal variant; any other key gives null.
    return kiKey.isSpaceBar ? kiKey.kiNormalKey : null;
  }

  /** The time that key gaps are measured on: the lesson clock while running, else the wall clock. */
  private long clock()
  {
    // While running, gaps use the lesson clock, so pauses between texts are not counted as press
    // time.
    return bRunning ? lActiveTime : System.currentTimeMillis();
  }

  /**
   * Record an accepted keystroke on its key: one press and the time since the previous one.
   * @param ch the character typed.
   * @param bPair true in a pair-typing test (not used by this engine).
   */
  public synchronized void hadKeyPress(char ch, boolean bPair)
  {
    long lNow = clock();
    // The first press after a reset adds no time. With the previous key at 1200 ms and this one at
    // 1500 ms, 300 ms is added to the key.
    long lGap = (lLastKeyTime < 0) ? 0 : lNow - lLastKeyTime;
    keyInfo ki = findKeyInfo(ch);

    iKeysEntered++;
    lLastKeyTime = lNow;
    if (null != ki)
    {
      ki.iPressCount++;
      ki.lPressTime += lGap;
      ki.bWasPressed = true;
    }
  }

  /** Restart the key gap timer after a correction. */
  public synchronized void resetKeyPress()
  {
    // The next press is measured from now, so time spent on the correction is not charged to any
    // key.
    lLastKeyTime = clock();
  }

  /** Clear the error mark of a rejected key. */
  public synchronized void clearErrorStatus()
  {
    bError = false;
  }

  /** Escape: skip the current item if it allows it. */
  public synchronized void requestFeatureSkip()
  {
    BaseLessonObject bo = current();
    if (null != bo && bo.canSkip())
    {
      bo.stop();
      bFullRedraw = true;
    }
  }

  /** Continue button: end the lesson. */
  public synchronized void requestFinish()
  {
    // Only the flag is set; items that are still playing keep going until stopLesson.
    bFinished = true;
  }

  /** Stop any sound that is playing. */
  public synchronized void stopKingAudio()
  {
    for (int i = 0; i < alLessonItems.size(); i++)
      if (alLessonItems.get(i) instanceof audioObject)
        ((audioObject) alLessonItems.get(i)).stop();
  }

  /** Nothing in this engine flashes: no pair typing. */
  public void toggleFlashState()
  {
  }

  /** Sounds play when their item starts; nothing is queued for playback. */
  public void checkForAudioPlayback()
  {
  }

  /**
   * Whether the mini keyboard is shown.
   * @return 0 for none, 1 for the mini keyboard.
   */
  public int showKeyboardState()
  {
    return iKeyboardState;
  }

  /**
   * Whether a full redraw is pending; the request stays.
   * @return true if pending.
   */
  public synchronized boolean checkFullScreenRedraw()
  {
    return bFullRedraw;
  }

  /**
   * Whether a full redraw is pending; the request is cleared.
   * @return true if pending.
   */
  public synchronized boolean needFullScreenRedraw()
  {
    boolean b = bFullRedraw;
    bFullRedraw = false;
    return b;
  }

  /**
   * Whether the progress must be drawn; the request is cleared.
   * @return true if the progress changed.
   */
  public synchronized boolean needStatusRedraw()
  {
    boolean b = bStatusChanged;
    bStatusChanged = false;
    return b;
  }

  /** @return false: no pair typing in this engine. */
  public boolean inPairTest()
  {
    return false;
  }

  /** @return false: no keyboard animation in this engine. */
  public boolean inAnimatedKeyboard()
  {
    return false;
  }

  /**
   * Whether a scroll is unrolling.
   * @return true while the current item is an unrolling scroll.
   */
  public synchronized boolean inAnimatedScroll()
  {
    BaseLessonObject bo = current();
    return (bo instanceof scrollObject) && !bo.bDone;
  }

  /**
   * The screen area of the typed text.
   * @return the text window, or null when no text is shown.
   */
  public synchronized Rectangle getTextRegion()
  {
    // A copy, so callers cannot move the shared rectangle.
    return (null == btoShown || null == rText) ? null : new Rectangle(rText);
  }

  /**
   * Draw the text window: background, then the lines of the current text.
   * @param g where to draw.
   * @param ioBackground the background image, or null to fill with the lesson background colour.
   * @param bAll unused: the whole window is drawn every time.
   */
  public synchronized void drawUserText(Graphics g, imageObject ioBackground, boolean bAll)
  {
    if (null == btoShown || null == rText || null == fLesson)
      return;
    // The font info's background colour is used only when it asks for one; black otherwise,
    // matching layoutList's restore.
    Color cBack = fiLesson.bShowBackground ? fiLesson.cBackground : Color.black;
    if (null == ioBackground || !ioBackground.drawClipped(g, rText))
    {
      g.setColor(cBack);
      g.fillRect(rText.x, rText.y, rText.width, rText.height);
    }
    g.setFont(fLesson);
    Color cFore = fiLesson.cForeground;
    // Typed text takes the midpoint of text and background colours: white on black gives (127,
    // 127, 127).
    Color cTyped = new Color((cFore.getRed() + cBack.getRed()) / 2, (cFore.getGreen() + cBack.getGreen()) / 2,
                             (cFore.getBlue() + cBack.getBlue()) / 2);
    btoShown.drawLines(g, rText, g.getFontMetrics(fLesson), cFore, cTyped, bError);
  }

  /**
   * Draw the title, the progress bar and the text of captions and scrolls.
   * @param g where to draw.
   * @param bAll unused: no trail map in this engine.
   */
  public synchronized void drawObjectText(Graphics g, boolean bAll)
  {
    if (null == fStatus || null == rTitle)
      return;
    g.setFont(fStatus);
    g.setColor(fiStatus.cForeground);
    g.drawString(sTitleText, rTitle.x, rTitle.y + g.getFontMetrics().getAscent());
    // The total matches the course length, so long-only text counts only in long lessons.
    int iTotal = bLongLessons ? iLongCount : iShortCount;
    if (iTotal > 0)
    {
      g.setColor(Color.black);
      // One pixel larger than the bar because drawRect covers width + 1 by height + 1 pixels; this
      // clears the previous fill and outline.
      g.fillRect(rProgress.x, rProgress.y, rProgress.width + 1, rProgress.height + 1);
      g.setColor(fiStatus.cForeground);
      g.drawRect(rProgress.x, rProgress.y, rProgress.width, rProgress.height);
      // The long product avoids int overflow, and typing past the total keeps a full bar. Width
      // 600 with 150 of 400 typed fills 225 pixels.
      g.fillRect(rProgress.x, rProgress.y, (int) ((long) rProgress.width * Math.min(iTyped, iTotal) / iTotal),
                 rProgress.height);
      bChangedProgress = false;
    }
    for (int i = 0; i < alLessonItems.size(); i++)
      ((BaseLessonObject) alLessonItems.get(i)).drawText(g, this);
  }

  /**
   * Draw caption text at a design position, wrapped at the right edge of the lesson area.
   * @param g where to draw.
   * @param sText the text.
   * @param x design x.
   * @param y design y of the first line's top.
   */
  void drawCaption(Graphics g, String sText, int x, int y)
  {
    if (null == fAnimation)
      return;
    g.setFont(fAnimation);
    g.setColor(fiAnimation.cForeground);
    FontMetrics fm = g.getFontMetrics();
    int iLeft = BaseObject.iXIndent + Math.round(x * fScale);
    // At least one 'W' wide, so a caption near the right edge still has room; a word wider than
    // the limit is drawn on its own line anyway.
    int iWidth = Math.max(fm.charWidth('W'), BaseObject.iXIndent + imageList.iDrawWidth - iLeft);
    int iY = BaseObject.iYIndent + Math.round(y * fScale) + fm.getAscent();
    String sLine = "";
    String[] saWords = sText.split(" ");

    for (int i = 0; i < saWords.length; i++)
    {
      String sNext = (0 == sLine.length()) ? saWords[i] : sLine + " " + saWords[i];
      // A line breaks only once it holds a word, so no empty line is drawn.
      if (fm.stringWidth(sNext) > iWidth && sLine.length() > 0)
      {
        g.drawString(sLine, iLeft, iY);
        iY += fm.getHeight();
        sNext = saWords[i];
      }
      sLine = sNext;
    }
    g.drawString(sLine, iLeft, iY);
  }

  /**
   * IME lessons: where the input field goes.
   * @return the text window, or null without an IME.
   */
  public Rectangle getTextInputRegion()
  {
    // Only lessons with an input-method language get an input field.
    return (null == localeIME) ? null : getTextRegion();
  }

  /**
   * IME lessons: the input field's font.
   * @return the lesson font.
   */
  public synchronized FontInfo getTextInputFont()
  {
    return fiLesson;
  }

  /**
   * Typing time of this run, pauses excluded.
   * @return milliseconds spent on the lesson's texts.
   */
  public synchronized long getTotalKeyTime()
  {
    return lActiveTime;
  }

  /**
   * Milliseconds per time slice.
   * @return the lesson's slice.
   */
  int getTimeSlice()
  {
    return iTimeSlice;
  }

  /**
   * This run's speed so far, for races.
   * @return accepted keys per minute.
   */
  synchronized int getRunKPM()
  {
    // 60000L keeps the product in long; 120 keys in 60000 ms give 120.
    return (0 == lActiveTime) ? 0 : (int) (60000L * iKeysEntered / lActiveTime);
  }

  /**
   * Lesson title shown at the top of the lesson.
   * @param s the lesson's display name.
   */
  public static void setTitleText(String s)
  {
    sTitleText = (null == s) ? "" : s;
  }

  /**
   * Move the title, progress and text regions to the screen for a new scale and indent.
   * @param f the scale factor.
   */
  public static void scaleDrawRegions(float f)
  {
    fScale = f;
    rTitle = scaleRegion(R_TITLE);
    rProgress = scaleRegion(R_PROGRESS);
    rText = scaleRegion(R_TEXT);
  }

  private static Rectangle scaleRegion(Rectangle r)
  {
    // At scale 1.5 the text window 20, 64, 600, 180 becomes 30, 96, 900, 270, then moved by the
    // indent.
    return new Rectangle(BaseObject.iXIndent + Math.round(r.x * fScale), BaseObject.iYIndent + Math.round(r.y * fScale),
                         Math.round(r.width * fScale), Math.round(r.height * fScale));
  }

  /**
   * The display form of a score.
   * @param s digits, "" or null.
   * @return the score with digit grouping, "" for null or empty.
   */
  public static String formatScore(String s)
  {
    if (null == s || 0 == s.trim().length())
      return "";
    try
    {
      // Grouped by the default locale: "1234567" gives "1,234,567" in English. Text that is not a
      // whole number is returned unchanged and untrimmed.
      return NumberFormat.getIntegerInstance().format(Long.parseLong(s.trim()));
    }
    catch (NumberFormatException e)
    {
      return s;
    }
  }

  /**
   * Read the debug settings: lesson.verbose=true logs item starts and rejected keys.
   * @param cf the configuration file.
   * @param bLogAll log everything.
   */
  public static void loadDebugPreferences(ConfigFile cf, boolean bLogAll)
  {
    // "true" in any case turns logging on; an absent or other value leaves it off unless bLogAll
    // is set.
    bVerbose = bLogAll || "true".equalsIgnoreCase(cf.getString("lesson.verbose"));
  }
}
