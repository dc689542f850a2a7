package tq.client;

import java.awt.Frame;
import java.util.ArrayList;

import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

/**
 *
 * This class encapsulates one row of key data: keystroke counts and timings
 * for a single key of a student, and builds the SQL to store them.
 *
 */

public class KeyDataItem
{
      protected SqlColumn sLoginID = new SqlColumn("LoginID");
      protected SqlColumn sKeyValue = new SqlColumn("KeyValue");
      protected SqlColumn sUsageCount = new SqlColumn ("UsageCount");
      protected SqlColumn sErrorCount = new SqlColumn ("ErrorCount");
      protected SqlColumn sWPM = new SqlColumn("WPM");
      protected SqlColumn sKPM = new SqlColumn("KPM");
      protected SqlColumn sUsedInLastLesson = new SqlColumn ("UsedInLastLesson");
      protected SqlColumn sTotalUsageCount = new SqlColumn ("TotalUsageCount");
      protected SqlColumn sTotalErrorCount = new SqlColumn ("TotalErrorCount");
      protected SqlColumn sAverageWPM = new SqlColumn ("AverageWPM");
      protected SqlColumn sAverageKPM = new SqlColumn ("AverageKPM");

      // This value is not stored back to the DB. It is calculated in
      // insertString so it can be used in the UI.
      protected Double dErrorRate;

      /**
       * This order defines the column order for the constructor's value array, for validateRowList
       * and for insertString. All three must change together.
       */
      private SqlColumn[] scList = {sLoginID, sKeyValue, sUsageCount, sErrorCount, sWPM, sKPM, sUsedInLastLesson, sTotalUsageCount, sTotalErrorCount, sAverageWPM, sAverageKPM};

      /**
       * Expects at least 11 values in the same order as scList.
       */
      public KeyDataItem(String [] sValues)
      {
            sLoginID.setValue(sValues[0]);
            sKeyValue.setValue(sValues[1]);
            sUsageCount.setValue(sValues[2]);
            sErrorCount.setValue(sValues[3]);
            sWPM.setValue(sValues[4]);
            sKPM.setValue(sValues[5]);
            sUsedInLastLesson.setValue(sValues[6]);
            sTotalUsageCount.setValue(sValues[7]);
            sTotalErrorCount.setValue(sValues[8]);
            sAverageWPM.setValue(sValues[9]);
            sAverageKPM.setValue(sValues[10]);
      }

      /**
       * Validates that the table returned from a query contains expected names
       * @param ParentForUI - unused
       * @param ReturnedColumnNames- list of columns returned
       * @return - true if all expected columns are in final columns.
       */
      public boolean validateRowList(Frame ParentForUI, ArrayList ReturnedColumnNames)
      {
            boolean bResult = true;
            try
            {
                  // Names are compared by position, ignoring case and surrounding spaces. If fewer
                  // names were returned than expected, the exception is caught and reported as a
                  // bad format.
                  for(int iIndex = 0; iIndex < scList.length; iIndex++)
                  {
                  	
                        String sRowID = ((String)ReturnedColumnNames.get(iIndex)).trim();
    		            if (!(sRowID.equalsIgnoreCase(scList[iIndex].getName())))
                        {
                              throw new RuntimeException("Illegal Key Summary table format. Expected '" + scList[iIndex].getName() + "' for property " + (iIndex + 1) + ", not " + sRowID);
                        }
                  }
            }
            catch(Exception e)
            {
            	TQDebug.printStackTrace(e);
                  TQOptionPane.showError(RES.s("Bad KeySummary format"),RES.s("TQClient"));
                  bResult = false;
            }
            return bResult;
      }

      /**
       * Creates a string used for direct insert into the DB
       *
       * @param sTableName - name of the DB table to insert to
       * @param sLoginName - login name of the student
       * @return - String for DB insert
       */
      public String insertString(String sTableName, String sLoginName)
      {
            // The table name is inserted into the SQL text as given.
            String sQuery = "INSERT INTO " + sTableName + " (";
            String sKeyText = sKeyValue.getValue();
            sQuery += (scList[0].getName());
            for(int iIndex = 1; iIndex < scList.length; iIndex++)
            {
                  sQuery += ", " + (scList[iIndex].getName());
            }
            sQuery += ") VALUES (";
            // Quotes inside the literals are doubled
            sQuery += "'" + (sLoginName == null ? null : sLoginName.replace("'", "''")) + "', ";
            // sKeyText = a ' is a very special case...
            if(sKeyText.equals("'"))
            	sQuery += "''''" + ", ";
            else
            	sQuery += "'" + sKeyText.replace("'", "''") + "', ";

            // Decimal commas become points so that numbers from locales using commas parse in SQL.
            // For example, "12,5" becomes "12.5". The usage, total and count columns below are
            // left unconverted.
            sQuery += "'" + sUsageCount.getValue().replace(',', '.') + "', ";
            sQuery += "'" + sErrorCount.getValue().replace(',', '.') + "', ";
            sQuery += "'" + sWPM.getValue().replace(',', '.') + "', ";
            sQuery += "'" + sKPM.getValue().replace(',', '.') + "', ";
            sQuery += "'" + sUsedInLastLesson.getValue() + "', ";
            sQuery += "'" + sTotalUsageCount.getValue() + "', ";
            sQuery += "'" + sTotalErrorCount.getValue() + "', ";
            sQuery += "'" + sAverageWPM.getValue().replace(',', '.') + "', ";
            // last should not have a ', '
            sQuery += "'" + sAverageKPM.getValue().replace(',', '.') + "')";
            // Error rate as a percentage. For example, 3 errors out of 60 uses gives 5.0. A usage
            // count of 0 gives infinity, or NaN when the error count is also 0.
            float fErrorRate = (sErrorCount.getFloat()*100)/sUsageCount.getFloat();
            dErrorRate = new Double(fErrorRate);
            return sQuery;
      }

      /**
       * Gives the error rate based on the error and keystroke count
       *
       * @return - double value of the error rate for this key
       */
      public Double getErrorRate()
      {
            // Recomputed on each call, so this is independent of whether insertString has run.
            float fErrorRate = (sErrorCount.getFloat()*100)/sUsageCount.getFloat();
            return new Double (fErrorRate);
      }

	 /**
	  * Static method: looks for a Key definition in the ArrayList and
	  * returns it if found.
	  *
	  * @param alDataList - The list to search
	  * @param sKeyName - The key we are looking for
	  *
	  * @return - the KeyDataItem that contains the key
	  */

	 public static KeyDataItem findKeyData(ArrayList alDataList, String sKeyName)
	 {
		 KeyDataItem kdItem;

		 for (int iIndex = 0; iIndex < alDataList.size(); iIndex++)
		 {
			 kdItem = (KeyDataItem) alDataList.get(iIndex);
			 // Exact, case-sensitive match. The first match wins, and null is returned when no
			 // item has this key.
			 if (sKeyName.compareTo(kdItem.sKeyValue.getValue()) ==0)
			 {
                 return kdItem;
             }
		 }

		 return null;
	 }
}
