/*
 * Reads name/value property rows from a TQServerConnection into public fields: auto-login,
 * password and USB flags, a sync server address and port, and up to three levels, each with a name
 * and up to MAXLEVELVALUES values. loadProperties must run before those fields hold server data.
 * Each call clears the name, value and level-value lists first. It returns false after showing an
 * error dialog, either when the server reports an error or when the two returned lists differ in
 * length.
 */
package tq.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

public class ServerProperties
{
    private TQServerConnection TQServer;
    /**
     * Parallel lists filled by GetTQServerProperties: the name at index i pairs with the value at
     * index i.
     */
    ArrayList propertyNames = new ArrayList(10);
    ArrayList propertyValues = new ArrayList(10);
    private StringBuffer sbSQLError = new StringBuffer(500);
    public boolean bAutoLoginEnabled = false;
    public boolean bIsTQUSB = false;
    public int iNumberOfLevels;
    public String [] LevelNames = new String[3];
    public static final int MAXLEVELVALUES = 50;
    /**
     * Its rows are the Level1Values..Level3Values arrays themselves, so slots beyond the loaded
     * count read as null.
     */
    public String [] [] LevelValues;
    public String [] Level1Values = new String[MAXLEVELVALUES];
    public String [] Level2Values = new String[MAXLEVELVALUES];
    public String [] Level3Values = new String[MAXLEVELVALUES];
    public boolean bRequiresPassword = false;
    public String SynchServerIPAddress;
    public int SynchServerPort;

    public ServerProperties(TQServerConnection TQServer)
    {
        this.TQServer = TQServer;
    }

    /**
     * Reloads all properties from the server; returns false only when the query reports an error or
     * the names and values it returns do not pair up.
     */
    public boolean loadProperties()
    {
        // The counters are local, so each load refills the level arrays from index 0.
        int Level1Count = 0, Level2Count = 0, Level3Count = 0;

        //clear any previously loaded properties
        propertyNames.clear();
        propertyValues.clear();
        // Nulling the arrays stops entries from an earlier, longer load from surviving a reload
        // with fewer values.
        Arrays.fill(Level1Values, null);
        Arrays.fill(Level2Values, null);
        Arrays.fill(Level3Values, null);
        ArrayList propertyNamePatterns = new ArrayList(1);
        propertyNamePatterns.add("%%");
        int iRowCount = TQServer.GetTQServerProperties(propertyNamePatterns, propertyNames, propertyValues, sbSQLError);
        // A negative row count signals a server-side error. The dialog includes the SQL error text
        // only when the buffer holds any.
        if (iRowCount < 0)
        {
            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                TQDebug.TQLogger.severe("SQL Error: " + sbSQLError.toString());

            if (sbSQLError.length() != 0)
                TQOptionPane.showError(RES.s("Bad server properties") +
                        "\nSQL Error: " + sbSQLError.toString(), RES.s("TQClient"));
            else
                TQOptionPane.showError(RES.s("Bad server properties"), RES.s("TQClient"));
            return false;
        }
        else if (propertyNames.size() != propertyValues.size())
        {
            // The loop below advances both iterators together, so lists of unequal length are
            // rejected here before any pairing is tried.
            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                TQDebug.TQLogger.severe("Bad server properties. "
                + "The number of property names in table TQServerProperties does not match the number of property values");

            TQOptionPane.showError(
                    RES.s("Bad server properties. \nThe number of property names does not match the number of property values"),
                    RES.s("TQClient"));
            return false;
        }
        else if (iRowCount == 0)
        {
            //no properties found
            iNumberOfLevels = 0;
            // With no rows, only the level count and the two login flags are reset. LevelValues,
            // LevelNames and the other fields keep what an earlier load set.
            bAutoLoginEnabled = false;
            bRequiresPassword = false;
            return true;
        }

        String stPropertyName;
        String stPropertyValue;
        Iterator itNames = propertyNames.iterator();
        Iterator itValues = propertyValues.iterator();

        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
            TQDebug.TQLogger.finest("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!TQServerProperties!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Names match case-insensitively, and unknown names are skipped. A repeated scalar name
        // overwrites the earlier value, while each repeated LevelNValue adds one entry.
        // Boolean.valueOf yields true only for "true" in any case. Integer.parseInt throws
        // NumberFormatException on a non-numeric port or level count, and nothing here catches it.
        while (itNames.hasNext())
        {
            stPropertyName = (String) itNames.next();
            stPropertyValue = (String) itValues.next();
            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
                TQDebug.TQLogger.finest(stPropertyName + " == " + stPropertyValue);
            if (stPropertyName.equalsIgnoreCase("EnableAutoLogin"))
                bAutoLoginEnabled  = Boolean.valueOf(stPropertyValue).booleanValue();
            else if (stPropertyName.equalsIgnoreCase("IsTQUSB"))
                bIsTQUSB  = Boolean.valueOf(stPropertyValue).booleanValue();
            else if (stPropertyName.equalsIgnoreCase("SynchServerIPAddress"))
                SynchServerIPAddress  = stPropertyValue;
            else if (stPropertyName.equalsIgnoreCase("SynchServerPort"))
                SynchServerPort  = Integer.parseInt(stPropertyValue);
            else if (stPropertyName.equalsIgnoreCase("NumberOfLevels"))
                iNumberOfLevels = Integer.parseInt(stPropertyValue);
            else if (stPropertyName.equalsIgnoreCase("Level1Name"))
                LevelNames[0] = stPropertyValue;
            else if (stPropertyName.equalsIgnoreCase("Level2Name"))
                LevelNames[1] = stPropertyValue;
            else if (stPropertyName.equalsIgnoreCase("Level3Name"))
                LevelNames[2] = stPropertyValue;
            else if (stPropertyName.equalsIgnoreCase("Level1Value"))
            {
                // Only the first 50 Level1Value rows are kept; a 51st is logged and dropped.
                // Levels 2 and 3 follow the same rule.
                if ( Level1Count < MAXLEVELVALUES)
                {
                    Level1Values[Level1Count++] = stPropertyValue;
                }
                else
                {
                    TQDebug.TQLogger.severe("Too many level 1 items, ignoring: " + stPropertyValue);
                }
            }
            else if (stPropertyName.equalsIgnoreCase("Level2Value"))
            {
                if ( Level2Count < MAXLEVELVALUES)
                {
                    Level2Values[Level2Count++] = stPropertyValue;
                }
                else
                {
                    TQDebug.TQLogger.severe("Too many level 2 items, ignoring: " + stPropertyValue);
                }
            }
            else if (stPropertyName.equalsIgnoreCase("Level3Value"))
            {
                if ( Level3Count < MAXLEVELVALUES)
                {
                    Level3Values[Level3Count++] = stPropertyValue;
                }
                else
                {
                    TQDebug.TQLogger.severe("Too many level 3 items, ignoring: " + stPropertyValue);
                }
            }
            else if (stPropertyName.equalsIgnoreCase("RequirePassword"))
                bRequiresPassword = stPropertyValue.equalsIgnoreCase("true");
        }
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
            TQDebug.TQLogger.finest("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!TQServerProperties!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // LevelValues gets one row per level. With NumberOfLevels 2 it holds Level1Values and
        // Level2Values, and with a count above 3 the rows from index 3 stay null.
        if (iNumberOfLevels != 0)
        {
            LevelValues = new String[iNumberOfLevels][];
            LevelValues[0] = Level1Values;//never 0 levels
            if (1 < iNumberOfLevels)
            {
                LevelValues[1] = Level2Values;
            }
            if (2 < iNumberOfLevels)
            {
                LevelValues[2] = Level3Values;
            }
        }
        else
        {
            // Callers see null rather than an empty array when no levels are configured.
            LevelValues = null;
        }
        return true;
    }
}
