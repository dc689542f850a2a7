package tq.client;

import java.lang.reflect.Field;
import org.junit.Test;

public class ZzProbeTest
{
  static String dump(Object o) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (Field f : o.getClass().getDeclaredFields())
    {
      if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) continue;
      f.setAccessible(true);
      Object v = f.get(o);
      if (true)
        sb.append(f.getName()).append('=').append(v).append(' ');
    }
    return sb.toString();
  }

  @Test
  public void probe() throws Exception
  {
    ClientHarness h = ClientHarness.start("STUDENT1", "student1", "Student One");
    try
    {
      System.out.println("FOCUS0 " + java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() + " / " + java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
      try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + new java.io.File(h.server.fDir, "tq.db"))) { c.createStatement().executeUpdate("UPDATE TQClientPreferences SET PropertyValue='16777215' WHERE PropertyName LIKE '%Foreground' AND PropertyName NOT LIKE '%Device%'"); }
      h.menu("Lesson", "Start Course");
      System.out.println("DLG1 " + waitText(h));
      h.click("OK");
      Thread.sleep(500);
      System.out.println("DLG2 " + waitText(h));
      h.click("Yes");
      ClientHarness.waitFor(() -> h.panel.tqPanel != null && h.panel.iCurrentPanel == 2, 10000);
      Thread.sleep(3000);
      System.out.println("PANEL " + dump(h.panel.tqPanel));
      System.out.println("LESSON " + dump(h.panel.tqPanel.getLesson()));
      System.out.println("FOCUS " + java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() + " / " + java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()+ " / " + java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
      System.out.println("BOUNDS " + h.panel.tqPanel.getBounds() + " showing=" + h.panel.tqPanel.isShowing());
      
      Thread.sleep(500);
      System.out.println("FOCUS-toFront " + java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
      for (String n : new String[]{"fiLesson","fiStatus","fiAnimation"}) { java.lang.reflect.Field f = tq.objects.lessonList.class.getDeclaredField(n); f.setAccessible(true); ((tq.utils.FontInfo)f.get(h.panel.tqPanel.getLesson())).cForeground = java.awt.Color.white; }
      h.panel.tqPanel.doFullScreenDraw();
      h.type("fff");
      Thread.sleep(1000);
      System.out.println("LESSON2 " + dump(h.panel.tqPanel.getLesson()));
      java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(h.frame.getWidth(), h.frame.getHeight(), 1);
      javax.swing.SwingUtilities.invokeAndWait(() -> h.frame.paint(bi.getGraphics()));
      javax.imageio.ImageIO.write(new java.awt.Robot().createScreenCapture(h.frame.getBounds()), "png", new java.io.File("/work/tmp/lessonrun-probe/shot.png"));
    }
    finally
    {
      h.stop();
    }
  }

  static String waitText(ClientHarness h)
  {
    ClientHarness.waitFor(() -> h.dialogText() != null, 10000);
    return h.dialogText();
  }
}
