package tq.inpdev;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import tq.objects.lessonList;
import tq.utils.TQDebug;

/**
 * Reads a key mapping file: java.util.Properties text in UTF-8, one typed=lesson pair a line,
 * exactly one character on each side (Properties escapes such as "\ " and "\=" apply).
 */
public class MappingsParser
{
    private URL urlMappings;
    private ArrayList<keyInfo> alMappings;

    /**
     * @param sFileName URL string (or file name) of the mapping file
     */
    public MappingsParser(String sFileName) throws MalformedURLException
    {
        urlMappings = lessonList.toURL(sFileName);
    }

    /**
     * @return false, after logging the reason, for a missing file or a pair that is not one
     *         character on each side
     */
    public boolean parse()
    {
        // Cleared first, so after a failed parse getMappings returns null.
        alMappings = null;
        Properties pMap = new Properties();
        try (Reader r = new InputStreamReader(urlMappings.openStream(), StandardCharsets.UTF_8))
        {
            pMap.load(r);
        }
        catch (Exception e)
        {
            TQDebug.TQLogger.severe("Key mappings not readable: " + urlMappings + " (" + e.getMessage() + ")");
            return false;
        }
        ArrayList<keyInfo> alPairs = new ArrayList<keyInfo>();
        // Properties keeps one value per key, so a repeated typed character keeps its last line.
        // The list's order does not follow the file.
        for (String sTyped : pMap.stringPropertyNames())
        {
            String sLesson = pMap.getProperty(sTyped);
            // One bad pair rejects the whole file. Length is in chars, so a character outside the
            // Basic Multilingual Plane is refused.
            if (sTyped.length() != 1 || sLesson.length() != 1)
            {
                TQDebug.TQLogger.severe("Key mappings " + urlMappings + ": bad pair " + sTyped + "=" + sLesson);
                return false;
            }
            // The lesson character is the key name and the typed character the type name.
            alPairs.add(new keyInfo(sLesson, sTyped));
        }
        alMappings = alPairs;
        return true;
    }

    /**
     * The pairs of the last successful parse, as keyInfo with sTypeName the character typed and
     * sKeyName the character the lesson sees.
     */
    public ArrayList getMappings()
    {
        return alMappings;
    }
}
