package tq.utils;

import java.awt.Frame;
import java.util.ArrayList;

/** One part of a lesson (a &lt;part&gt; of lesson.xml): its flags and its files in order. */
public class LessonPartItem
{
  /** Course-wide part number, 1-based and consecutive in course order. */
  public int iPartID;

  /** Part ID stored in the database; unique in the course (the decimal iPartID). */
  public String sShortName;

  /** Display name. */
  public String sDisplayName;

  /** Listed in the part selector. */
  public boolean bSelectable;

  /** Moves on without asking (intro part). */
  public boolean bAutoNext;

  /** Report part: no results saved. */
  public boolean bIsReport;

  /** Reward animation: no results saved. */
  public boolean bIsDance;

  /** Extension exercise. */
  public boolean bIsExtension;

  /** Praise relative to the previous attempt. */
  public boolean bRevision;

  /** Runnable in evaluation (demo) mode. */
  public boolean bSupportsDemoMode;

  /** Highlight flag of the part selector. */
  public boolean bCurrentLesson;

  /** The file the part is on; null until currentFile() is called after creation or reset(). */
  public String sCurrentFile;

  /** The part's files, relative to the lesson folder, in order (at least one). */
  ArrayList<String> alFiles = new ArrayList<String>();

  /**
   * Always between 0 and alFiles.size() - 1. Only nextFile raises it and only reset lowers it.
   */
  private int iFileIndex;

  /** The current file name (relative to the lesson folder); sets sCurrentFile. */
  public String currentFile(Frame fParent, boolean bDemoMode, boolean bAutoYes)
  {
    // Throws when alFiles is empty; LessonParser never keeps a part without files.
    sCurrentFile = alFiles.get(iFileIndex);
    return sCurrentFile;
  }

  /** Moves to the part's next file and returns it; null (staying on the last file) at the end. */
  public String nextFile(Frame fParent, boolean bDemoMode, boolean bAutoYes)
  {
    // At the last file the index stays put, so currentFile still returns that file.
    if (iFileIndex + 1 >= alFiles.size())
    {
      return null;
    }
    iFileIndex++;
    return currentFile(fParent, bDemoMode, bAutoYes);
  }

  /** Back to the first file, with no file started. */
  public void reset()
  {
    // sCurrentFile is cleared so the part counts as not started until currentFile is called.
    iFileIndex = 0;
    sCurrentFile = null;
  }
}
