/*
 * Loads both JavaHelp sets from the class path and checks that each of them maps every page ID the
 * client opens. It also checks which command BrowserLauncher builds for each operating system
 * name.
 */
package tq.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.help.HelpSet;

import org.junit.Test;

public class TQHelpTest
{
  /**
   * Page IDs that each help set's map must contain.
   */
  private static final String[] IDS = {"typequick_client_program", "progress_reports", "synchronize_data",
      "test_results", "tp_choose_course", "tp_choose_lesson"};

  @Test
  public void helpSetsHoldEveryPageId() throws Exception
  {
    ClassLoader cl = TQHelpTest.class.getClassLoader();
    for (String sPrefix : new String[] {"TUT", "SKE"})
    {
      // findHelpSet locates the named help set resource on the class path, and HelpSet loads it.
      HelpSet hs = new HelpSet(cl, HelpSet.findHelpSet(cl, sPrefix + "TQClientHelp"));
      for (String sID : IDS)
        assertTrue(sPrefix + " " + sID, hs.getCombinedMap().isValidID(sID, hs));
      // The ID must also resolve to a page URL, not just be known to the map.
      assertNotNull(hs.getCombinedMap().getURLFromID(javax.help.Map.ID.create(IDS[0], hs)));
    }
  }

  @Test
  public void browserCommandPerPlatform()
  {
    String sURL = "http://localhost/";
    // browserCommand chooses the command from the operating system name alone.
    assertArrayEquals(new String[] {"xdg-open", sURL}, BrowserLauncher.browserCommand("Linux", sURL));
    assertArrayEquals(new String[] {"open", sURL}, BrowserLauncher.browserCommand("Mac OS X", sURL));
    assertArrayEquals(new String[] {"rundll32", "url.dll,FileProtocolHandler", sURL},
        BrowserLauncher.browserCommand("Windows 10", sURL));
  }
}
