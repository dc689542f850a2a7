package tq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import tq.utils.RES;

/** Start-up: the code base, the config file name and the resources from the shipped install/. */
public class PrepareCodebaseTest
{
  @Test
  public void readsTheShippedInstallation()
  {
    // the tests run in install/, as the program does
    assertTrue(new File("tqinstall.properties").exists());
    // With null arguments the settings are read from tqinstall.properties in the current
    // directory.
    ClientPanel.prepareCodebase(null);

    assertEquals("file:./", ClientPanel.sCodeBase);
    assertEquals("file:./tq.properties", ClientPanel.sConfigFileName);
    assertEquals("./", ClientPanel.sVolatileDataFolder);
    assertEquals("false", ClientPanel.sSingleMachine);
    // a missing entry gives its key back; a shipped one its text
    assertEquals("no such resource key", RES.s("no such resource key"));
    // A shipped key can hold just a space.
    assertEquals(" ", RES.s("honorific"));
  }
}
