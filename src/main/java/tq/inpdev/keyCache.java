package tq.inpdev;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.util.ArrayList;

import tq.objects.lessonList;
import tq.utils.TQDebug;
import tq.utils.UnixNames;

/**
 * Store of the pictures a keyboard needs: the two hands and any picture the layout names, all
 * found under the product's keyboards\images folder.
 */
public class keyCache
{
    /** Hand pictures, fixed names under keyboards\images. */
    static final String LEFT_HAND = "lefthand.gif", RIGHT_HAND = "righthand.gif";

    /**
     * Names are appended straight to this, so it must end in a separator.
     */
    private String sProductRoot;
    private Image imLeftHand, imRightHand;
    private ArrayList<Image> alImages = new ArrayList<Image>();

    /**
     * @param sProductRoot URL string of the product folder, ending in a separator
     */
    public keyCache(String sProductRoot)
    {
        this.sProductRoot = sProductRoot;
    }

    /** Starts creating the hand pictures; a missing picture just stays blank. */
    public void prepareMiniHands()
    {
        // Toolkit.getImage returns at once and loads later. A missing file still gives an image,
        // just a blank one; null comes only when the URL cannot be formed.
        imLeftHand = getImage(LEFT_HAND);
        imRightHand = getImage(RIGHT_HAND);
    }

    /**
     * Adds every picture held to the tracker with IDs 0..n-1.
     * @return n
     */
    public int loadImages(MediaTracker mt)
    {
        // IDs are consecutive from 0. A null hand takes no ID, so later IDs shift down.
        int iCount = 0;
        if (imLeftHand != null)
            mt.addImage(imLeftHand, iCount++);
        if (imRightHand != null)
            mt.addImage(imRightHand, iCount++);
        for (Image im : alImages)
            mt.addImage(im, iCount++);
        return iCount;
    }

    public Image getLeftMiniHands()
    {
        return imLeftHand;
    }

    public Image getRightMiniHands()
    {
        return imRightHand;
    }

    /** Registers a picture named by the layout, for loadImages. */
    Image addImage(String sName)
    {
        Image im = getImage(sName);
        // Only non-null pictures are kept, so loadImages never adds null to the tracker.
        if (im != null)
            alImages.add(im);
        return im;
    }

    private Image getImage(String sName)
    {
        // The path is built with backslashes and passed through UnixNames.localString before
        // becoming a URL.
        String sPath = UnixNames.localString(sProductRoot + "keyboards\\images\\" + sName);
        try
        {
            return Toolkit.getDefaultToolkit().getImage(lessonList.toURL(sPath));
        }
        catch (Exception e)
        {
            // Only a failure to form the URL lands here; a picture that does not exist is not
            // detected.
            TQDebug.TQLogger.warning("Keyboard picture not available: " + sPath);
            return null;
        }
    }
}
