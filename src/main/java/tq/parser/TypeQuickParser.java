package tq.parser;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import tq.objects.layoutList;
import tq.objects.lessonList;
import tq.utils.TQDebug;

/**
 * Reads a lesson part file (XML, root element &lt;lesson&gt;, or &lt;html&gt; for a web page) into a lesson list and its image
 * layers. The root's attribute timeslice (ms, default 25) is read here; everything else by
 * lessonList.readLesson.
 */
public class TypeQuickParser
{
  private String sLessonRoot;
  private String sSourceFile;
  private lessonList llLesson = null;
  private layoutList llLayers = null;
  private int iTimeSlice = 25;

  /**
   * @param sLessonRoot lesson folder (URL string) that names in the file are relative to.
   * @param sSourceFile the part file (URL string, or a plain path).
   */
  public TypeQuickParser(String sLessonRoot, String sSourceFile)
  {
    this.sLessonRoot = sLessonRoot;
    this.sSourceFile = sSourceFile;
  }

  /**
   * Read the file.
   * @return false when it cannot be read, is not a lesson or holds something not understood.
   */
  public boolean parse()
  {
    try
    {
      URL uFile = lessonList.toURL(sSourceFile);
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      Element eLesson;
      // The stream is closed even when the XML parse throws.
      try (InputStream is = uFile.openStream())
      {
        eLesson = dbf.newDocumentBuilder().parse(is).getDocumentElement();
      }
      // An html course part is a web page (XHTML) that HTMLPanel shows: it is read as an empty lesson
      boolean bPage = "html".equals(eLesson.getTagName());
      if (!bPage && !"lesson".equals(eLesson.getTagName()))
      {
        TQDebug.TQLogger.warning("Not a lesson file: " + sSourceFile);
        return false;
      }
      // A non-numeric timeslice makes parseInt throw, which the catch below turns into false.
      int iSlice = eLesson.hasAttribute("timeslice") ? Integer.parseInt(eLesson.getAttribute("timeslice").trim()) : 25;
      if (iSlice <= 0)
      {
        TQDebug.TQLogger.warning("Bad timeslice in " + sSourceFile);
        return false;
      }
      layoutList llNewLayers = new layoutList(sLessonRoot);
      lessonList llNewLesson = new lessonList();
      // A page skips readLesson, so it succeeds with an empty lesson and no layers read.
      if (!bPage && !llNewLesson.readLesson(eLesson, llNewLayers, sLessonRoot, iSlice))
      {
        TQDebug.TQLogger.warning("Lesson file not understood: " + sSourceFile);
        return false;
      }
      // Fields change only after everything has been read, so a failed parse leaves the previous
      // lesson, layers and slice in place.
      iTimeSlice = iSlice;
      llLayers = llNewLayers;
      llLesson = llNewLesson;
      return true;
    }
    catch (Exception e)
    {
      // Read, XML and number errors all end here: logged and reported as false.
      TQDebug.TQLogger.warning("Cannot read lesson " + sSourceFile + ": " + e);
      return false;
    }
  }

  /**
   * @return the image layers of the last successful parse.
   */
  public layoutList getLayers()
  {
    return llLayers;
  }

  /**
   * @return the lesson list of the last successful parse.
   */
  public lessonList getLesson()
  {
    return llLesson;
  }

  /**
   * @return characters to type in the short lesson.
   */
  public int getShortCharacterCount()
  {
    // Needs a successful parse first, as llLesson is null before one.
    return llLesson.getCharacterCount(false);
  }

  /**
   * @return characters to type in the long lesson.
   */
  public int getLongCharacterCount()
  {
    // Needs a successful parse first, as llLesson is null before one.
    return llLesson.getCharacterCount(true);
  }

  /**
   * @return milliseconds per time slice.
   */
  public int getTimeSlice()
  {
    return iTimeSlice;
  }
}
