package tq.client;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class ScrollThread extends Thread {
  // The pane we are scrolling
  private JScrollPane m_Pane;

  // the text area we are scrolling
  private JTextArea m_Area;

  // The direction we are scrolling
  private int m_dir;

  private int m_ScrollCount;

  public ScrollThread(JScrollPane fp_Pane, JTextArea fp_Area, int fp_dir) {
    m_Pane = fp_Pane;
    m_Area = fp_Area;
    m_dir = fp_dir;
  }
  
  /**
   * The loop runs on this thread, but each one-pixel move is posted to the Swing event thread,
   * which alone may touch the viewport; the 20 ms sleep between posts paces the moves.
   */
  public void run() {
    final JViewport vp = m_Pane.getViewport();
    final Point p = vp.getViewPosition();
    Font f = m_Area.getFont();
    FontMetrics fm = m_Area.getFontMetrics(f);
    int h = fm.getHeight();
    
    // scroll one pixel at a time for 2 line heights
    m_ScrollCount = (2 * h);
    
    // With a 16-pixel line height this is 32 steps, about 0.64 s.
    for (int i=0; i<m_ScrollCount; i++) {
      
      // scroll down
      if (m_dir>0) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // Every posted task moves the same shared Point, so each one builds on the previous
            // move.
            p.setLocation(p.getX(), p.getY()+1);
            vp.setViewPosition(p);
          }
        });
      } else {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            p.setLocation(p.getX(), p.getY()-1);
            vp.setViewPosition(p);
          }
        });
      }
      
      // sleep a bit
      try {
 				Thread.sleep(20);
  		}catch(InterruptedException e) {}
    }
  }
}
