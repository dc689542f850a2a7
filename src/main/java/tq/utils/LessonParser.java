package tq.utils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a lesson's lesson.xml into the parts of a LessonItem. Format (booleans "true"/"false",
 * default false):
 * <pre>
 * &lt;lesson&gt;
 *   &lt;part id="3" name="Home keys" selectable="true" autoNext="false" report="false"
 *         dance="false" extension="false" revision="false" demo="true"&gt;
 *     &lt;file&gt;part1.tq&lt;/file&gt;        (one or more, run in this order)
 *   &lt;/part&gt;
 * &lt;/lesson&gt;
 * </pre>
 * id is the course-wide part number (1-based, consecutive through the course's lessons) and is
 * also the part's short name. Files are relative to the folder of lesson.xml. Parts run in
 * file order, then the next lesson of lessons.xml starts at its first part.
 */
public class LessonParser
{
  private String sFileName;
  private LessonItem liTarget;

  /** @param sFileName URL string of lesson.xml; liTarget the lesson to fill. */
  public LessonParser(String sFileName, LessonItem liTarget)
  {
    this.sFileName = sFileName;
    this.liTarget = liTarget;
  }

  /** Fills the lesson's parts; false when the file is missing, invalid or has no parts. */
  public boolean parse()
  {
    Element eLesson = LessonsParser.readRoot(sFileName, "lesson");
    if (eLesson == null)
    {
      return false;
    }
    ArrayList<LessonPartItem> alParts = new ArrayList<LessonPartItem>();
    // getElementsByTagName finds parts at any depth, in document order, which is the run order.
    NodeList nlParts = eLesson.getElementsByTagName("part");
    for (int i = 0; i < nlParts.getLength(); i++)
    {
      Element ePart = (Element) nlParts.item(i);
      LessonPartItem lpiPart = new LessonPartItem();
      try
      {
        // A missing id reads as "", which fails parseInt and rejects the whole file.
        lpiPart.iPartID = Integer.parseInt(ePart.getAttribute("id").trim());
      }
      catch (NumberFormatException e)
      {
        TQDebug.TQLogger.severe("Part without a numeric id in " + sFileName);
        return false;
      }
      lpiPart.sShortName = String.valueOf(lpiPart.iPartID);
      lpiPart.sDisplayName = LessonsParser.text(ePart, "name");
      lpiPart.bSelectable = LessonsParser.flag(ePart, "selectable");
      lpiPart.bAutoNext = LessonsParser.flag(ePart, "autoNext");
      lpiPart.bIsReport = LessonsParser.flag(ePart, "report");
      lpiPart.bIsDance = LessonsParser.flag(ePart, "dance");
      lpiPart.bIsExtension = LessonsParser.flag(ePart, "extension");
      lpiPart.bRevision = LessonsParser.flag(ePart, "revision");
      lpiPart.bSupportsDemoMode = LessonsParser.flag(ePart, "demo");
      // Only file elements inside this part are found, in document order.
      NodeList nlFiles = ePart.getElementsByTagName("file");
      for (int j = 0; j < nlFiles.getLength(); j++)
      {
        String sFile = nlFiles.item(j).getTextContent().trim();
        if (sFile.length() > 0)
        {
          lpiPart.alFiles.add(sFile);
        }
      }
      // At least one file is required, because currentFile indexes alFiles without a size check.
      if (lpiPart.alFiles.isEmpty())
      {
        TQDebug.TQLogger.severe("Part " + lpiPart.iPartID + " without a file in " + sFileName);
        return false;
      }
      // reset leaves the part on its first file with no file started.
      lpiPart.reset();
      alParts.add(lpiPart);
    }
    // The id values are not checked for order or gaps here.
    if (alParts.isEmpty())
    {
      TQDebug.TQLogger.severe("No parts in " + sFileName);
      return false;
    }
    // The lesson's parts change only when the whole file was read, so a failed parse leaves the
    // earlier parts in place.
    liTarget.alLessonParts.clear();
    liTarget.alLessonParts.addAll(alParts);
    return true;
  }
}
