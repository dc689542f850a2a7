/*
 * Marks a typed response against lesson text and fills a Results object with speeds, error counts
 * and an HTML table of the analysis. loadStimulusText must run first to fill the Stimulus arrays
 * and set NoSpaces. processRawResponse then fills the Response arrays from the text area, and
 * markResponse is called last. markResponse pairs response lines with stimulus lines and marks
 * each pair word by word through matchLinePair. While NoSpaces is true it passes instead to
 * markNoSpaceResponse, which marks by common character runs through matchNoSpaceLinePair and
 * FindLongestMatches. All of these read and write the shared line arrays and counts held in
 * fields.
 */
package tq.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import tq.objects.BaseLessonTextObject;
import tq.objects.lessonTextTest;
import tq.parser.TypeQuickParser;
import tq.utils.ManagePassword;
import tq.utils.RES;

public class SKUtil {

	// HTML delimiters for results analysis
	final static String PREAMBLE = "<BODY><P><TABLE align=center cellSpacing=0 cellPadding=0 width=" + '"' + "75%" + '"'
			+ " bgColor=#F3F98D border=0>";
	/**
	 * Closes the table that PREAMBLE opens; both mark methods start Analysis with PREAMBLE and
	 * append this as their last step.
	 */
	final static String POSTAMBLE = "</TABLE></P></BODY>";
	/**
	 * A table row is built as ...1, a label, ...2, a running error total or nothing, ...3a, a font
	 * name, ...3b, the text and LINEBREAK. Each ...3a ends just after the opening quote of the
	 * font face attribute and each ...3b starts with the closing quote, so the font name must go
	 * between them. STIM rows take the table's yellow background; RESP and MARK rows are white.
	 */
	final static String STIMLINE1 = "<TR><TD style=" + '"' + "WIDTH: 5%" + '"' + " noWrap width=" + '"' + "5%" + '"'+ ">";
	final static String STIMLINE2 = "</TD><TD style=" + '"' + "WIDTH: 2%" + '"' + " noWrap width=" + '"' + "2%" + '"'+ ">";
	final static String STIMLINE3a = "</TD><TD noWrap><font face=" + '"';
	final static String STIMLINE3b = '"' + "><pre>";
	final static String RESPLINE1 = "<TR><TD style=" + '"' + "WIDTH: 5%" + '"' + " noWrap width=" + '"' + "5%" + '"'+ " bgColor=#ffffff>";
	final static String RESPLINE2 = "</TD><TD style=" + '"' + "WIDTH: 2%" + '"' + " noWrap width=" + '"' + "2%" + '"'+ " bgColor=#ffffff>";
	final static String RESPLINE3a = "</TD><TD noWrap bgColor=#ffffff><font face=" + '"';
	final static String RESPLINE3b = '"' + "><pre>";
	final static String MARKLINE1 = "<TR><TD style=" + '"' + "WIDTH: 5%" + '"' + " noWrap width=" + '"' + "5%" + '"'+ " bgColor=#ffffff>";
	final static String MARKLINE2 = "</TD><TD style=" + '"' + "WIDTH: 2%" + '"' + " noWrap width=" + '"' + "2%" + '"'+ " bgColor=#ffffff>";
	final static String MARKLINE3a = "</TD><TD noWrap bgColor=#ffffff><font face=" + '"';
	/**
	 * The only fragment that sets a red font colour, so marks lines built with it show their
	 * letters in red, while rows closed with RESPLINE3b show their text uncoloured.
	 */
	final static String MARKLINE3b = '"' + " color=" + '"' + "#ff0000" + '"' + "><pre>";
	/**
	 * Closes pre, font, cell and row, in the reverse of the order the ...3a and ...3b fragments
	 * open them.
	 */
	final static String LINEBREAK = "</pre></font></TD></TR>";

	final static int MAXERRORSINLINE = 100000;


	/**
	 * These values are distinct powers of two, so they can be combined with bitwise OR and tested
	 * with AND.
	 */
	final static int MATCHEDWORD = 1;
	final static int EXTRAWORD = 2;
	final static int MISSINGWORD = 4;
	final static int MISSPELLED = 8;
	final static int TRANSPOSEDWORD = 16;
	/**
	 * Source of padding for marks lines: substring(0, n) gives n spaces, so each mark letter lines
	 * up under the response character it refers to. A width below zero or longer than this string
	 * makes substring throw StringIndexOutOfBoundsException.
	 */
	final static String Spaces = "                                                         ";
	/**
	 * Filled by loadStimulusText with NumStimulusLines decoded lines followed by two empty
	 * strings, so code may look one or two lines past the last real one.
	 */
	public String[] Stimulus;
	public int NumStimulusLines = 0;

	/**
	 * Words of each Stimulus line, split on single spaces; null for a blank line, which includes
	 * the two trailing empty slots.
	 */
	String[][] StimulusWords;
	/**
	 * Parallel to StimulusWords: entry k counts the spaces after word k, so the last word of a
	 * line has 0.
	 */
	int[][] StimulusSpaces;

	/**
	 * Number of filled Response slots; markNoSpaceResponse lowers it to NumStimulusLines when the
	 * response has more lines.
	 */
	int NumResponseLines = 0;
	/**
	 * Trimmed response lines longer than two characters, in typed order, from processRawResponse;
	 * the slots after the last one are null.
	 */
	String[] Response;

	String[][] ResponseWords;
	int[][] ResponseSpaces;	

	/**
	 * Copied from the TestTime argument of the mark methods and used as the divisor for keystrokes
	 * per minute.
	 */
	int TestPeriod = 0;  // in Seconds
	/**
	 * Used as the numerator of kpm and as the base of PercentAccuracy; a value of 5 or less makes
	 * both mark methods return 1 without marking.
	 */
	int NumCharsTyped = 0; // Length of Response - CR/LFs
	/**
	 * Starts true and is only cleared by loadStimulusText, when some stimulus line has two or more
	 * words; while it is true, markResponse uses character-run marking instead of word marking.
	 */
	boolean NoSpaces = true;

	/**
	 * Supplies the font preference and the two-spaces-after-stop setting from skillevaluatorPanel,
	 * and the keyboard whose key misses FirstMismatch records.
	 */
	ClientPanel Parent;
	/**
	 * Created anew by each loadStimulusText call and used to decode each lesson line's display
	 * value.
	 */
	private ManagePassword PasswordInstance;
	/**
	 * This is external because the keymisses etc.
	 * 
	 */
	int[] MatchRespIndex;
	/**
	 * Parallel to MatchRespIndex: entry k is the start of common run k in the stimulus line, the
	 * value CompareItems sorts on.
	 */
	int[] MatchStimIndex;
	/**
	 * Length of common run k; 0 means no run was stored there. FindLongestMatches relies on that,
	 * because each matchNoSpaceLinePair call allocates these arrays fresh and zeroed.
	 */
	int[] MatchLength;

	/**
	 * Collects the marking of one response line: ResultLine is a line of spaces and mark letters
	 * aligned under the response text, and the two counters are added into the Results totals by
	 * the mark methods.
	 */
	class LineMarkingResult
	{
		String ResultLine="";
		int InWordErrors=0;
		int BetweenWordErrors=0;
		int SpaceErrors = 0;
		public LineMarkingResult() {
			ResultLine="";
			InWordErrors=0;
			BetweenWordErrors=0;
		}
	}

	/**
	 * Only stores the parent panel; the line arrays stay null until loadStimulusText and
	 * processRawResponse have run.
	 */
	public SKUtil(ClientPanel fp_Parent)
	{
		Parent = fp_Parent;
	}



	/*************************************************************************
	 * Load Stimulus Text into String Array
	 **************************************************************************/
	int loadStimulusText( TypeQuickParser Parser)
	{
		// Always returns 0. Reads the parser's lesson items, keeps the lessonTextTest display
		// lines, decodes and cleans each, and stores the non-blank ones in Stimulus with their
		// word and gap arrays.
		int ret = 0;
		int i,j,n;
		String p,s;
		ArrayList LessonList;
		LessonList = Parser.getLesson().alLessonItems;
		PasswordInstance = new ManagePassword();
		/*
		 * Firstly discover the number of 'real' lines that contain text.
		 */
		NumStimulusLines=0;
		// The first pass only sizes the arrays: it counts items whose raw display value, before
		// decoding, is not blank.
		for (n = 0 ; n < LessonList.size() ; n++)
		{
			// The test passes when a new lessonTextTest is an instance of the item's runtime
			// class, and a fresh object is built for each item to make it.
			if (LessonList.get(n).getClass().isInstance(new lessonTextTest()))
			{
				s = ((lessonTextTest)LessonList.get(n)).getDisplayValue();
				if (s.trim().compareTo("")!= 0)
					NumStimulusLines++;
			}
		}

		/*
		 * Malloc some memory to hold the stimulus
		 */

		Stimulus = new String[NumStimulusLines + 2];
		// Two slots beyond the counted lines hold empty lines that the line pairing can look at
		// past the last real line.
		StimulusWords = new String[NumStimulusLines + 2][];
		StimulusSpaces = new int[NumStimulusLines + 2][];

		i=0;
		for (n = 0 ; n < LessonList.size() ; n++)
		{
			if (LessonList.get(n).getClass().isInstance(new lessonTextTest()))
			{
				s = ((lessonTextTest)LessonList.get(n)).getDisplayValue();

				// Lines that Decode returns as null are skipped and take no slot.
				s = PasswordInstance.Decode(s.trim());
				if (s != null)
				{
					char Firstchar = s.charAt(0);
					if (Firstchar == 65279)  // Found the byte order mark
						s = s.substring(1);
					// Only these two entities are turned back into characters; any other entity
					// text stays as it is.
					s = s.replaceAll("&apos;","'");
					s = s.replaceAll("&quot;","\"");
					p = s;
					s = "";
					// Each '@' becomes one space when BaseLessonTextObject.bOneSpace is set,
					// otherwise two, and the text after it is trimmed, so "end.@ Next" becomes
					// "end.  Next". Text before an '@' is not trimmed, so a space already there
					// adds to the gap.
					while (p.indexOf("@") >= 0)
					{
						j = p.indexOf("@");
						s+= p.substring(0,j);
						if (BaseLessonTextObject.bOneSpace)
							s+=" ";
						else
							s+="  ";
						if ((j+1) > p.length())
						{
							p = "";
						}
						else
							p = p.substring(j+1).trim();
					}
					s+=p;
					// A line that is blank after decoding and '@' handling is dropped and takes no
					// slot.
					if (s.trim().compareTo("")!= 0)
					{
						Stimulus[i] = s;
						StimulusWords[i] = splitIntoWords(s);
						StimulusSpaces[i] = splitIntoSpaces(s);
						i++;
					}
				}
			}
		}
		// The two trailing slots are empty strings whose word and gap arrays are null, so
		// matchLinePair scores 0 against them.
		Stimulus[NumStimulusLines] = "";
		StimulusWords[NumStimulusLines] = splitIntoWords("");
		StimulusSpaces[NumStimulusLines] = splitIntoSpaces("");

		Stimulus[NumStimulusLines + 1] = "";
		StimulusWords[NumStimulusLines + 1] = splitIntoWords("");
		StimulusSpaces[NumStimulusLines + 1] = splitIntoSpaces("");
		// A gap array longer than 1 means the line has at least two words; one-word lines leave
		// NoSpaces unchanged.
		for (i = 0; i < NumStimulusLines; i++)
		{
			if ((StimulusSpaces[i]!=null)&&(StimulusSpaces[i].length>1))
			{
				NoSpaces = false;
				break;
			}
		}


		return(ret);
	}

	/**
	 * Splits on the space character only, so tabs stay inside words and runs of spaces act as one
	 * separator. It counts the words in one pass and copies them out in a second; an empty or
	 * all-space string gives null, not an empty array. Example: "  ab  cd " gives {"ab", "cd"}.
	 */
	String[] splitIntoWords(String s)
	{
		int i = 0;
		int StringLength = s.length();
		int NumWords = 0;
		int Offset = 0;
		int StartOffset=0;

		// Leading spaces are skipped before counting, so they never produce an empty first word.
		for (Offset = 0; Offset < StringLength; Offset++)
		{
			if (s.charAt(Offset) != ' ')
				break;
		}
		// Each pass of this loop steps over one word and then the spaces after it, so NumWords
		// ends as the number of space-separated words.
		while (Offset < StringLength)
		{
			for (; Offset < StringLength; Offset++)
			{
				if (s.charAt(Offset) == ' ')
					break;
			}
			NumWords++;
			if (Offset < StringLength)
			{
				for (; Offset < StringLength; Offset++)
				{
					if (s.charAt(Offset) != ' ')
						break;
				}
			}
		}
		if (NumWords > 0)
		{
			String[] WordArray = new String[NumWords];
			for (Offset = 0; Offset < StringLength; Offset++)
			{
				if (s.charAt(Offset) != ' ')
					break;
			}
			for (i = 0; i < NumWords; i++)
			{
				StartOffset = Offset;
				for (; Offset < StringLength; Offset++)
				{
					if (s.charAt(Offset) == ' ')
						break;
				}

				WordArray[i] = s.substring(StartOffset,Offset);

				for (; Offset < StringLength; Offset++)
				{
					if (s.charAt(Offset) != ' ')
						break;
				}
			}
			return(WordArray);
		}
		else
		{
			return(null);
		}
	}

	/**
	 * Uses the same counting pass as splitIntoWords, so the result has one entry per word and
	 * lines up with that array index for index. Entry k is the number of spaces after word k, and
	 * leading spaces are skipped. Example: "ab  cd e" gives {2, 1, 0}; an empty or all-space
	 * string gives null.
	 */
	int[] splitIntoSpaces(String s)
	{
		int i = 0;
		int StringLength = s.length();
		int NumWords = 0;
		int Offset = 0;
		int StartOffset=0;

		for (Offset = 0; Offset < StringLength; Offset++)
		{
			if (s.charAt(Offset) != ' ')
				break;
		}
		while (Offset < StringLength)
		{
			for (; Offset < StringLength; Offset++)
			{
				if (s.charAt(Offset) == ' ')
					break;
			}
			NumWords++;
			if (Offset < StringLength)
			{
				for (; Offset < StringLength; Offset++)
				{
					if (s.charAt(Offset) != ' ')
						break;
				}
			}
		}
		if (NumWords > 0)
		{
			int[] WordArray = new int[NumWords];
			for (Offset = 0; Offset < StringLength; Offset++)
			{
				if (s.charAt(Offset) != ' ')
					break;
			}
			for (i = 0; i < NumWords; i++)
			{
				for (; Offset < StringLength; Offset++)
				{
					if (s.charAt(Offset) == ' ')
						break;
				}
				// Start of the gap after the current word; the next loop runs on to the next word
				// or the end of the string.
				StartOffset = Offset;

				for (; Offset < StringLength; Offset++)
				{
					if (s.charAt(Offset) != ' ')
						break;
				}

				WordArray[i] = Offset - StartOffset;
			}
			return(WordArray);
		}
		else
		{
			return(null);
		}
	}


	/********************************************************************************
	  	*   Procedure to get the Response Text                                        *
	  	********************************************************************************/

	int processRawResponse(JTextArea ResponseObject)
	{
		int i;
		int len;

		int NumRows = 0;

		// i holds the whole text length here and is only used in the test that decides whether
		// there is anything to split.
		i = ResponseObject.getText().length();
		NumRows = ResponseObject.getLineCount();
		// Every CR and LF of the line ends is left out, however many a row ends with.
		NumCharsTyped = ResponseObject.getText().replaceAll("[\r\n]", "").length(); // Subtract the CR/LFs


		/* 
		 * Get the response line lengths for scrollback analysis
		 */

		if (NumRows >= 2 || (i >= 2) )
		{
			// Two slots beyond the row count stay null and mark the end of the response for the
			// loops in the mark methods.
			Response = new String[NumRows+2];
			NumResponseLines=0;
			int Offset;
			i = 0;
			try {
				for (; i < NumRows; i++)
				{
					Offset = ResponseObject.getLineStartOffset(i);
					// Subtracting one drops the line break that ends each row.
					len = ResponseObject.getLineEndOffset(i) - Offset - 1;
					// The last row has no line break after it, so the one subtracted above was a
					// real character and is added back; an empty or one-character last row stays
					// at or below zero and is discarded by the test below.
					if ((i+1)==NumRows)
					{
						if (len > 0)
							len++;
					}
					// Lines of two characters or fewer, or of spaces only, are discarded as stray
					// keystrokes and do not take a response slot.
					if (len > 2 && ResponseObject.getText(Offset,len).trim().length() > 0)
					{

						// Stored trimmed, so the response's leading and trailing spaces never
						// reach the word and gap arrays.
						Response[NumResponseLines] = ResponseObject.getText(Offset,len).trim();
						NumResponseLines++;
					}
				}

				// The loop runs one past the last filled line; that slot is null and skipped,
				// leaving its word and gap entries null.
				ResponseWords = new String[NumResponseLines+2][];
				ResponseSpaces = new int[NumResponseLines+2][];
				// Break each line into words and lengths
				for (i = 0; i <=NumResponseLines; i++)
				{
					if (Response[i] != null)
					{
						ResponseWords[i] = splitIntoWords(Response[i]);
						ResponseSpaces[i] = splitIntoSpaces(Response[i]);
					}
				}

			}
			catch (BadLocationException e)
			{
				// 1 reports that a row offset could not be read; the lines stored so far stay in
				// Response, and the word and gap arrays may not have been rebuilt.
				return(1);
			}
			return(0);
		}
		else
		{
			// With fewer than two rows and under two characters nothing is rebuilt, so Response
			// and its arrays keep whatever an earlier call left in them.
			return(0);
		}
	}


	/*********************************************************************************
	 * markResponse()                                                                 *
	 ******************************************************************************** */


	int markResponse(int TestTime,
						 Results    MarkedResult)
	{

		// Returns 1 when five or fewer characters were typed and 0 otherwise. The first pass pairs
		// each response line with a stimulus line; the second walks the pairs in response order,
		// charging 2 for each line error plus the word errors of each marked line, and appends
		// rows to Analysis.
		int CurrResponseLine=0;
		int CurrStimulusLine=0;
		int i;

		// Stimulus line paired with each response line, or -1 when none is found; the extra slots
		// let the second pass look one past NumResponseLines.
		int[] MatchingLineIndexInStim = new int[NumResponseLines+2];
		boolean[] MissedStimulusLines = new boolean[NumStimulusLines + 2];
		boolean PossibleLineSwap = false;
		boolean Duplicate = false;   

		// Checked before the character count because markNoSpaceResponse makes that check itself.
		if (NoSpaces)
			return( markNoSpaceResponse( TestTime,
										 MarkedResult));
        // This early return leaves MarkedResult untouched.
        if (NumCharsTyped <= 5)
            return(1);

		for (i = 0; i <= NumStimulusLines; i++)
			MissedStimulusLines[i] = false;
		for (i = 0; i <= NumResponseLines; i++)
			MatchingLineIndexInStim[i] = -1;

		TestPeriod = TestTime;

		MarkedResult.TestPeriod = TestTime;
		MarkedResult.TotalCharsTyped = NumCharsTyped;
		// Floating-point division: 300 characters in a TestTime of 60 seconds gives 300 kpm and,
		// at five keystrokes per word, 60 wpm. A TestTime of 0 gives an infinite rate rather than
		// an exception.
		MarkedResult.kpm = (float)NumCharsTyped/(float)(TestPeriod)*60.0;
		MarkedResult.wpm = (MarkedResult.kpm / 5.0);

		MarkedResult.Analysis = PREAMBLE;

		// First pass: each response line is tried against the current stimulus line, then one and
		// two lines back, then one line ahead. CurrStimulusLine only moves on when the current or
		// the next line is taken, so a line typed again from above does not shift the pairing of
		// later lines.
		while (CurrResponseLine < NumResponseLines)   
		{
			int ScoreInLine;
			ScoreInLine = matchLinePair(CurrStimulusLine,CurrResponseLine,null);
			// A response line matches when at least two thirds of its words, rounded down, are
			// matched: 7 words need 14/3 = 4. A one-word line needs 2/3 = 0, so it always pairs
			// with the current stimulus line.
			if (ScoreInLine >= ((ResponseWords[CurrResponseLine].length * 2) / 3)) // Matching Line
			{
				MatchingLineIndexInStim[CurrResponseLine] = CurrStimulusLine;
				CurrStimulusLine++;
				CurrResponseLine++;
				PossibleLineSwap = false;
			}
			else  // Line not matched in stim order
			{
				int ScoreAbove = 0;
				int ScoreBelow = 0;
				if (CurrStimulusLine>0)
				{
					ScoreAbove = matchLinePair(CurrStimulusLine-1,CurrResponseLine,null);
				}
				else
					ScoreAbove = 0;
				// An earlier line only wins when it scores strictly higher than the current line
				// as well as reaching the threshold; the same holds for the line two back and the
				// line ahead.
				if ((ScoreAbove > ScoreInLine) && (ScoreAbove >= ((ResponseWords[CurrResponseLine].length * 2) / 3)))
				{
					MatchingLineIndexInStim[CurrResponseLine] = CurrStimulusLine -1;
					CurrResponseLine++;
					continue;
				}
				if (CurrStimulusLine>1)
				{
					ScoreAbove = matchLinePair(CurrStimulusLine-2,CurrResponseLine,null);
				}
				else
					ScoreAbove = 0;
				if ((ScoreAbove > ScoreInLine) && (ScoreAbove >= ((ResponseWords[CurrResponseLine].length * 2) / 3)))
				{
					MatchingLineIndexInStim[CurrResponseLine] = CurrStimulusLine -2;
					CurrResponseLine++;
					continue;
				}
				// One line skipped check the next line down
				if (CurrStimulusLine<NumStimulusLines-1)
					ScoreBelow = matchLinePair(CurrStimulusLine+1,CurrResponseLine,null);
				else
					ScoreBelow = 0;
				// A match on the next line skips the current stimulus line, so CurrStimulusLine
				// moves on by two, and the second pass can report the skipped line as Missing.
				if ((ScoreBelow > ScoreInLine) &&
					(CurrResponseLine + 1 < NumResponseLines) && // With a line ahead in the response to check for a duplicate
					(ScoreBelow >= ((ResponseWords[CurrResponseLine].length * 2) / 3)))
				{
					MatchingLineIndexInStim[CurrResponseLine] = CurrStimulusLine +1;
					CurrStimulusLine+=2;
					CurrResponseLine++;
					continue;
				}
				// Line's not anywhere
				CurrResponseLine++;
				PossibleLineSwap = false;
			}
		}

		// ************** Scan through for missing and misplaced lines

		CurrResponseLine=0;
		CurrStimulusLine=0;
		LineMarkingResult LineResult;
		// Second pass: CurrStimulusLine restarts at 0 and follows the pairings to emit stimulus
		// rows; the loop runs one past the last response line, and that null slot is skipped.
		while(CurrResponseLine <= NumResponseLines)
		{
			if (Response[CurrResponseLine] != null)
			{
				// An unpaired line is a line error worth 2 and is shown with the running total and
				// its text, without a marks line.
				if (MatchingLineIndexInStim[CurrResponseLine] < 0)
				{
					if (Response[CurrResponseLine] != null)
					{
						MarkedResult.TotalLineErrors++;
						MarkedResult.TotalErrors+=2;
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=MARKLINE1 + RES.s("No match ") + MARKLINE2 + MarkedResult.TotalErrors + "  " + 
								MARKLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + 
								RESPLINE3b + Response[CurrResponseLine] + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=MARKLINE1 + RES.s("No match ") + MARKLINE2 + MarkedResult.TotalErrors + "  " + 
								MARKLINE3a + "Monospaced" + RESPLINE3b 
								+ Response[CurrResponseLine] + LINEBREAK;
					}
				}
				else
				{
					// Two consecutive response lines paired with the same stimulus line give a
					// duplicate; the second one is reported and CurrResponseLine is advanced past
					// it, so the following line goes through these checks on the next pass.
					if ((CurrResponseLine > 0) && (MatchingLineIndexInStim[CurrResponseLine] == MatchingLineIndexInStim[CurrResponseLine-1]))
					{
						// Duplicate line detected
						CurrResponseLine++;
						MarkedResult.TotalLineErrors++;
						MarkedResult.TotalErrors+=2;
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=MARKLINE1 + RES.s("Duplicate ") + MARKLINE2 + MarkedResult.TotalErrors + "  " + 
								MARKLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + RESPLINE3b + Response[CurrResponseLine -1] + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=MARKLINE1 + RES.s("Duplicate ") + MARKLINE2 + MarkedResult.TotalErrors + "  " + 
								MARKLINE3a + "Monospaced" + RESPLINE3b + Response[CurrResponseLine -1] + LINEBREAK;
            
						continue;
					}
					// Second call of matchLinePair for this pair, now with a result object, so the
					// marks line is built and key misses are recorded only here.
					LineResult = new LineMarkingResult();
					matchLinePair(MatchingLineIndexInStim[CurrResponseLine],CurrResponseLine,LineResult);
					MarkedResult.TotalBetweenWordErrors+=LineResult.BetweenWordErrors;
					MarkedResult.TotalInWordErrors+=LineResult.InWordErrors;
					MarkedResult.TotalErrors+=(LineResult.BetweenWordErrors + LineResult.InWordErrors);
					// When the next response line is paired with an earlier stimulus line than
					// this one, this line is reported as Transposed: the stimulus row shown is the
					// one at CurrStimulusLine, which moves on by one, and 2 is added on top of the
					// line's word errors.
					if ((CurrResponseLine + 1 < NumResponseLines) &&
						(MatchingLineIndexInStim[CurrResponseLine + 1] != -1) &&
						(MatchingLineIndexInStim[CurrResponseLine] >
						 MatchingLineIndexInStim[CurrResponseLine + 1]))
					{
                        if (Parent.skillevaluatorPanel.FontNamePref != null)
                        {
                            MarkedResult.Analysis+=STIMLINE1 + STIMLINE2 + STIMLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + 
                                STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
                        }
                        else
                            MarkedResult.Analysis+=STIMLINE1 + STIMLINE2 + STIMLINE3a + "Monospaced" + 
                                STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
						CurrStimulusLine++;
						MarkedResult.TotalLineErrors++;
						MarkedResult.TotalErrors+=2;
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=MARKLINE1 + RES.s("Transposed ") + MARKLINE2 + MarkedResult.TotalErrors + "  " +  
								MARKLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + RESPLINE3b + Response[CurrResponseLine] + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=MARKLINE1 + RES.s("Transposed ") + MARKLINE2 + MarkedResult.TotalErrors + "  " +  
								MARKLINE3a + "Monospaced" + RESPLINE3b + Response[CurrResponseLine] + LINEBREAK;
                        if (Parent.skillevaluatorPanel.FontNamePref != null)
                        {
                            MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MARKLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + 
                                MARKLINE3b + LineResult.ResultLine + LINEBREAK;
                        }
                        else
                            MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MARKLINE3a + "Monospaced" + 
                                MARKLINE3b + LineResult.ResultLine + LINEBREAK;

					}
					else
					{
						// Every stimulus line between the last one shown and this pairing was not
						// typed; each is shown as Missing and costs 2.
						while(CurrStimulusLine < MatchingLineIndexInStim[CurrResponseLine]) // Difference in stim lines between cur resp line and match
						{
							// Missing Stimulus Lines detected
							MarkedResult.TotalLineErrors++;
							MarkedResult.TotalErrors+=2;
							if (Parent.skillevaluatorPanel.FontNamePref != null)
							{
								MarkedResult.Analysis+=STIMLINE1 + RES.s("Missing ") + STIMLINE2  + STIMLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + 
									STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
							}
							else
								MarkedResult.Analysis+=STIMLINE1 + RES.s("Missing ") + STIMLINE2  + STIMLINE3a + "Monospaced" + 
									STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
							CurrStimulusLine++;
						}
						// Then come the stimulus line, the response text with the running total,
						// and the marks line, so each marked pair takes three rows.
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=STIMLINE1 + STIMLINE2 + STIMLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + 
								STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=STIMLINE1 + STIMLINE2 + STIMLINE3a + "Monospaced" + 
								STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
						CurrStimulusLine++;
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MarkedResult.TotalErrors + "  " + RESPLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + 
								RESPLINE3b + Response[CurrResponseLine] + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MarkedResult.TotalErrors + "  " + RESPLINE3a + "Monospaced" + 
								RESPLINE3b + Response[CurrResponseLine] + LINEBREAK;
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MARKLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + 
								MARKLINE3b + LineResult.ResultLine + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MARKLINE3a + "Monospaced" + 
								MARKLINE3b + LineResult.ResultLine + LINEBREAK;
					}
				}

			}
			CurrResponseLine++;
		}
		MarkedResult.Analysis+=POSTAMBLE;
		// Set to 0 here; no corrected speed is computed by this method.
		MarkedResult.corrected_wpm = 0.0 ;
		// Treats every five typed characters as a word: 250 characters with 5 errors gives (50 -
		// 5) / 50 * 100 = 90. The result falls below zero when errors exceed a fifth of the
		// characters typed.
		MarkedResult.PercentAccuracy=((((double)MarkedResult.TotalCharsTyped/5.0)-MarkedResult.TotalErrors)/((double)MarkedResult.TotalCharsTyped/5.0))*100.0;

		return(0);
	}

	/**
	 * Returns how many response words are paired with a stimulus word of the given line. With a
	 * null Result it only scores, which the first pass of markResponse uses to choose pairings;
	 * with a Result it also builds the marks line and counts errors. Either word array being null,
	 * as for the trailing empty stimulus slots, gives 0.
	 */
	int matchLinePair(int StimLineIndex,
						 int RespLineIndex,
						 LineMarkingResult Result)
	{
		int StimWordIndex=0;
		int RespWordIndex=0;

		int i=0;
		int NumStimWords;
		int NumRespWords;
		int Score=0;
		int MarkSpaceDeficit=0;
		int[] MatchingWordIndexInStim;

		if ((StimulusWords[StimLineIndex] != null) &&
			(ResponseWords[RespLineIndex] != null))
		{
			NumStimWords = StimulusWords[StimLineIndex].length;
			NumRespWords = ResponseWords[RespLineIndex].length;
			MatchingWordIndexInStim = new int[NumRespWords];
			for (i = 0; i < NumRespWords; i++)
				MatchingWordIndexInStim[i] = -1;
			// Each response word is paired with the first equal stimulus word at or after one
			// before the number of matches so far, since LastStimMatchIndex counts matches rather
			// than holding a stimulus index. Example: stimulus "the cat sat" typed exactly gives
			// pairings 0, 1, 2.
			int LastRespMatchIndex = -1;
			int LastStimMatchIndex = 0;
			while (LastRespMatchIndex < (NumRespWords - 1))   // Not the Last word on line
			{
				RespWordIndex = LastRespMatchIndex + 1;              // Search starting from the word after the last match
				while(RespWordIndex < NumRespWords)
				{
					if (LastStimMatchIndex-1 < 0)
						StimWordIndex = 0;
					else
						StimWordIndex = LastStimMatchIndex-1;              // Search starting from the word before the last match
					while (StimWordIndex < NumStimWords)
					{
						// Exact string comparison, so case and attached punctuation must agree for
						// a word to count.
						if (ResponseWords[RespLineIndex][RespWordIndex].compareTo(StimulusWords[StimLineIndex][StimWordIndex]) == 0)
						{
							MatchingWordIndexInStim[RespWordIndex] = StimWordIndex;    // Successful Match
							LastRespMatchIndex = RespWordIndex;
							LastStimMatchIndex++;
							// Matched Word found break out to next response word
							break;
						}
						else
						{
							// The following stimulus word is also tried; the earliest equal word
							// still wins, because each word is compared first at its own step.
							if ((StimWordIndex+1) < NumStimWords)
							{
								if ((ResponseWords[RespLineIndex][RespWordIndex].compareTo(StimulusWords[StimLineIndex][StimWordIndex + 1]) == 0))
								{
									MatchingWordIndexInStim[RespWordIndex] = StimWordIndex + 1;    // Successful Match
									LastRespMatchIndex = RespWordIndex;
									LastStimMatchIndex++;
									// Matched Word found break out to next response word

									break;
								}
							}
						}
						StimWordIndex++;
					}
					// Continue to next response word
					RespWordIndex++;
				}
				if ((LastRespMatchIndex >= 0) && (LastStimMatchIndex >= 0))
				{
					if (LastStimMatchIndex < 0)
						StimWordIndex = 0;
					else
					{
						StimWordIndex = LastStimMatchIndex-1;
						if (StimWordIndex < 0)
							StimWordIndex = 0;
					}
				}
				else
					StimWordIndex = 0;
				// Moves the restart point on by at least one word per outer pass, so the outer
				// loop ends after at most NumRespWords passes; the inner loop has already tried
				// every later word.
				LastRespMatchIndex++;
			}

			// Firstly remove words out of order

			for (i = 0; i < NumRespWords; i++)
			{
				// A matched word whose stimulus index is higher than the next matched word's is
				// unpaired, unless the word before it points at the same stimulus word as the next
				// one. Example: pairings {0, 2, 1} become {0, -1, 1}.
				if (MatchingWordIndexInStim[i] != -1)
				{
					if (((i+1) < NumRespWords) && (MatchingWordIndexInStim[i + 1] != -1))
					{
						if (MatchingWordIndexInStim[i] > MatchingWordIndexInStim[i + 1])
						{
							if ((i - 1 >= 0) && (MatchingWordIndexInStim[i - 1] == MatchingWordIndexInStim[i + 1]))
								continue;
							else
								MatchingWordIndexInStim[i] = -1;
						}
					}
				}
			}

			// Score counts only the pairings left after that removal.
			for (i = 0; i < NumRespWords; i++)
			{
				if (MatchingWordIndexInStim[i] >= 0)
					Score++;
			}

			if (Result!=null)
			{
				// Break line into displayable elements and score differences

				// Accumulate a Sequence of non-matched words

				StimWordIndex = 0;    // Start at the start
				RespWordIndex = 0;    // Start at the start

				// StimWordIndex tracks the expected stimulus word, while each response word adds
				// its width and then its gap to ResultLine, with a mark letter in place of a space
				// where an error is found.
				for (RespWordIndex = 0; RespWordIndex < NumRespWords; RespWordIndex++)
				{
					if ((MatchingWordIndexInStim[RespWordIndex] >= 0)) // 	Do we have a match?
					{
						// A transposition needs a matched word followed by a matched word that
						// points earlier in the stimulus, and two stimulus words left at StimWordIndex;
						// both words are then consumed and StimWordIndex moves past both.
						if (((RespWordIndex + 1)< NumRespWords) && (MatchingWordIndexInStim[RespWordIndex + 1] >= 0) && (MatchingWordIndexInStim[RespWordIndex] > MatchingWordIndexInStim[RespWordIndex+1])  &&                                              
							(StimWordIndex > 0) && (StimWordIndex + 1 < NumStimWords) && // Search the previous word if we are not at the beginning
							(StimulusWords[StimLineIndex][StimWordIndex - 1].compareTo(StimulusWords[StimLineIndex][StimWordIndex + 1]) != 0))
						{
							// Transposed Word
							Result.BetweenWordErrors++;
							// 'T' sits under the first character of the first word, the second
							// word is padded blank, and the pair costs one between-word error.
							Result.ResultLine += 'T' + Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1);
							if(ResponseSpaces[RespLineIndex][RespWordIndex]<MarkSpaceDeficit)
								MarkSpaceDeficit-=ResponseSpaces[RespLineIndex][RespWordIndex];
							else
							{
								Result.ResultLine += Spaces.substring(0,ResponseSpaces[RespLineIndex][RespWordIndex] - MarkSpaceDeficit);
								MarkSpaceDeficit=0;
							}
							RespWordIndex++;
							Result.ResultLine+= Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length());
							if(ResponseSpaces[RespLineIndex][RespWordIndex]<MarkSpaceDeficit)
								MarkSpaceDeficit-=ResponseSpaces[RespLineIndex][RespWordIndex];
							else
							{
								Result.ResultLine += Spaces.substring(0,ResponseSpaces[RespLineIndex][RespWordIndex] - MarkSpaceDeficit);
								MarkSpaceDeficit=0;
							}
							StimWordIndex+=2;
							continue;
						}

						// Two neighbouring response words paired with the same stimulus word mark
						// the first as 'D', unless the stimulus itself repeats that word next.
						// Only the word's width is padded before continue.
						if (((RespWordIndex + 1) < NumRespWords) &&
							(MatchingWordIndexInStim[RespWordIndex] == MatchingWordIndexInStim[RespWordIndex + 1]) &&
							(((StimWordIndex + 1) >= NumStimWords) || (StimulusWords[StimLineIndex][StimWordIndex].compareTo(StimulusWords[StimLineIndex][StimWordIndex+1]) != 0)))
						{
							// Duplicated Word
							Result.BetweenWordErrors++;
							Result.ResultLine += 'D' + Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1);
							StimWordIndex++;
							continue;
						}

						// Check for spurious match

						if (MatchingWordIndexInStim[RespWordIndex] > StimWordIndex) // This implies a missed Stim word
						{
							// A response word paired further ahead than StimWordIndex means
							// stimulus words were left out. 'M' is written, MarkSpaceDeficit grows
							// because that letter takes a column the response lacks, and
							// RespWordIndex steps back so the same word is tried at the next
							// stimulus word. Example: stimulus "a b c" typed as "a c" writes "M"
							// after the padding for "a".
							if ((StimulusWords[StimLineIndex][StimWordIndex].compareTo(ResponseWords[RespLineIndex][RespWordIndex]) != 0) &&
								((RespWordIndex <= 0) ||
								 (MatchingWordIndexInStim[RespWordIndex-1] <= MatchingWordIndexInStim[RespWordIndex])))
							{
								// Missing stim word
								Result.BetweenWordErrors++;
								Result.ResultLine += "M";
								MarkSpaceDeficit++;
								StimWordIndex++;
								RespWordIndex--;
								continue;
							}
						}
						if (MatchingWordIndexInStim[RespWordIndex] == StimWordIndex)
						{
                            int LastResponseChar = ResponseWords[RespLineIndex][RespWordIndex].length()-1;
                            // Words ending in a full stop are checked for the gap after them:
                            // exactly two spaces when TwoSpacesAfterStop is set, otherwise exactly
                            // one, and no check at the end of the line. A wrong gap puts 'S' under
                            // the word's last character and costs one between-word error.
                            if (ResponseWords[RespLineIndex][RespWordIndex].charAt(LastResponseChar) == '.') // Heuristic to handle space matches around punctuation	
                            {	
                                if (RespWordIndex == (ResponseWords[RespLineIndex].length-1))    // Terminal position no need to match space
                                    Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length());
                                else
                                    if (Parent.skillevaluatorPanel.TwoSpacesAfterStop)
                                    {
                                        if (ResponseSpaces[RespLineIndex][RespWordIndex] == 2)
                                            Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length());
                                        else
                                        {
                                            Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1) + "S";
                                            Result.BetweenWordErrors++;
                                        }
                                    }
                                    else if(ResponseSpaces[RespLineIndex][RespWordIndex] == 1)
                                    {
                                        Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length());
                                    }
                                    else
                                    {
                                        Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1) + "S";
                                        Result.BetweenWordErrors++; 
                                    }
                            }
                            else 		
                                if(ResponseSpaces[RespLineIndex][RespWordIndex]>1) // Second Space after non punctuation	
                                {
                                    Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1) + "S";
                                    Result.BetweenWordErrors++;
                                }
                                else
                                    Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length());
							StimWordIndex++;
						}
						else   // Mismatch to the left so it's just a spurious word between
						{
                            // A pairing behind StimWordIndex is padded blank and not charged here.
                            Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length());
                            StimWordIndex++;
						}
						// Pads the gap after the word, less the columns already taken by 'M'
						// letters: with a deficit of 1 and a one-space gap nothing is added and
						// the deficit clears; with a deficit of 2 and a one-space gap the deficit
						// drops to 1.
						if(ResponseSpaces[RespLineIndex][RespWordIndex]<MarkSpaceDeficit)
						{
                            MarkSpaceDeficit-=ResponseSpaces[RespLineIndex][RespWordIndex];
						}
						else
						{
                            Result.ResultLine += Spaces.substring(0,ResponseSpaces[RespLineIndex][RespWordIndex] - MarkSpaceDeficit);
                            MarkSpaceDeficit=0;
						}
					}
					else      // No matching stim, gotta run a letter diff
					{
						// An unpaired word is compared letter by letter with the expected stimulus
						// word only when stimulus words remain and the next response word is not
						// paired with that same word; otherwise it counts as inserted.
						if ((StimWordIndex < NumStimWords) &&
							((RespWordIndex+1 >= NumRespWords) || (MatchingWordIndexInStim[RespWordIndex+1] != StimWordIndex))) 
						{
							// i is the first column where the words differ, or the shorter length
							// when one is a prefix of the other.
							i =  FirstMismatch(ResponseWords[RespLineIndex][RespWordIndex],StimulusWords[StimLineIndex][StimWordIndex]);
							// A letter equal to the one before it is taken as doubled: "lettter"
							// against "letter" first differs at column 4, where 't' repeats column
							// 3, giving 'D' under column 4.
							if (i>0 && 
								(i<ResponseWords[RespLineIndex][RespWordIndex].length()-1) && 
								(ResponseWords[RespLineIndex][RespWordIndex].charAt(i) == ResponseWords[RespLineIndex][RespWordIndex].charAt(i-1)))
							{
								if (i == 0)
									Result.ResultLine += 'D' + Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1);
								else
									if (i == ResponseWords[RespLineIndex][RespWordIndex].length())
										Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1) + "D";
									else
										Result.ResultLine += Spaces.substring(0,i) + "D" + Spaces.substring(i+1,ResponseWords[RespLineIndex][RespWordIndex].length());
							}
							else if (i<ResponseWords[RespLineIndex][RespWordIndex].length()-1 && 
								i<StimulusWords[StimLineIndex][StimWordIndex].length()-1 && 
								(ResponseWords[RespLineIndex][RespWordIndex].charAt(i) == StimulusWords[StimLineIndex][StimWordIndex].charAt(i+1)) &&
								(ResponseWords[RespLineIndex][RespWordIndex].charAt(i+1) == StimulusWords[StimLineIndex][StimWordIndex].charAt(i)))
							{
								// Two swapped letters: "teh" against "the" first differs at column
								// 1, where 'e' and 'h' appear in the opposite order, giving 'T'
								// under column 1.
								if (i == 0)
									Result.ResultLine += 'T' + Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1);
								else
									if (i == ResponseWords[RespLineIndex][RespWordIndex].length())
										Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1) + "T";
									else
										Result.ResultLine += Spaces.substring(0,i) + "T" + Spaces.substring(i+1,ResponseWords[RespLineIndex][RespWordIndex].length());
							}
							else if ((StimulusWords[StimLineIndex][StimWordIndex].length() > ResponseWords[RespLineIndex][RespWordIndex].length()) &&
								(ResponseWords[RespLineIndex][RespWordIndex].length() == i)) // Possible Continued Word
							{
								// A response word that is a shorter prefix of the stimulus word
								// gets 'M' under its last character, unless it is the last word of
								// the last response line; there, as with "typ" for "typing", it is
								// skipped with no mark, padding or error.
								if ((RespLineIndex + 1 < NumResponseLines) || (RespWordIndex + 1 < NumRespWords) ||
									(StimulusWords[StimLineIndex][StimWordIndex].indexOf(ResponseWords[RespLineIndex][RespWordIndex]) != 0))
								{

                                    Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1) + "M";
								}
								else   // Partial Word at end of lesson (unless at absolute end) then ignore
								{
									StimWordIndex++;
									continue;
								}
							}
							else if (i == 0)
								Result.ResultLine += 'E' + Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1);
							else
								if (i == ResponseWords[RespLineIndex][RespWordIndex].length())
									Result.ResultLine += Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1) + "E";
								else
									Result.ResultLine += Spaces.substring(0,i) + "E" + Spaces.substring(i+1,ResponseWords[RespLineIndex][RespWordIndex].length());
							// Every letter-level case except the skipped prefix moves past the
							// stimulus word and costs one in-word error.
							StimWordIndex++;
							Result.InWordErrors++;
						}
						else
						{
							// Spurious word between lines just needs to be scored
							Result.BetweenWordErrors++;
							// StimWordIndex is not advanced, so the next response word is still
							// compared with the same stimulus word.
							Result.ResultLine += "I" + Spaces.substring(0,ResponseWords[RespLineIndex][RespWordIndex].length()-1);
						}
						if(ResponseSpaces[RespLineIndex][RespWordIndex]<MarkSpaceDeficit)
							MarkSpaceDeficit-=ResponseSpaces[RespLineIndex][RespWordIndex];
						else
						{
							Result.ResultLine += Spaces.substring(0,ResponseSpaces[RespLineIndex][RespWordIndex] - MarkSpaceDeficit);
							MarkSpaceDeficit=0;
						}
					}
				}
				// Stimulus words left after the walk each get an 'M' and a between-word error,
				// except on the last response line, where words not yet reached are not charged.
				if ((RespLineIndex+1)<NumResponseLines)  
				{
					// Run list of remaining stimulus words up to end of line marking them missing
					while(StimWordIndex < NumStimWords)
					{
						StimWordIndex++;
						Result.BetweenWordErrors++;
						Result.ResultLine += "M";
					}
				}
			}
		}
		return(Score);
	}


	/**
	 * Returns the index of the first differing character, or the shorter length when one word is a
	 * prefix of the other: ("cats", "cat") gives 3. On a real mismatch it records the stimulus
	 * character at that index as a key miss; matchLinePair calls it only while building a marks
	 * line, so key misses come from the second pass of markResponse alone.
	 */
	public int FirstMismatch(String ResponseWord, String StimulusWord)
	{
		int ResponseLength,StimulusLength;
		int j;
		ResponseLength = ResponseWord.length();
		StimulusLength = StimulusWord.length();
		for(j = 0; j < ResponseLength && j < StimulusLength; j++)
		{
			if (ResponseWord.charAt(j) != StimulusWord.charAt(j))
			{     
				Parent.tqPanel.getKeyboard().addKeyMiss(StimulusWord.charAt(j));
				break;
			}
		}
		return(j);
	}



	/*************************************************************************
	 *                                                                        *
	 * Simplified version of above that uses raw non space character matching *
	 *                                                                        *
	 **************************************************************************/

	int markNoSpaceResponse( int TestTime,
							 Results    MarkedResult )
	{
		// Returns 1 when five or fewer characters were typed and 0 otherwise. Follows markResponse
		// step for step, but scores pairs with matchNoSpaceLinePair, whose score counts matched
		// characters rather than words.
		int CurrResponseLine=0;
		int CurrStimulusLine=0;
		int i;

		int[]   MatchingLineIndexInStim = new int[NumResponseLines+2];
		boolean[] MissedStimulusLines = new boolean[NumStimulusLines + 2];
		boolean PossibleLineSwap = false;
		boolean Duplicate = false;
        if (NumCharsTyped <= 5)
            return(1);

		for (i = 0; i <= NumStimulusLines; i++)
			MissedStimulusLines[i] = false;
		for (i = 0; i <= NumResponseLines; i++)
			MatchingLineIndexInStim[i] = -1;

		// Writes the field, so the lower count stays in force after this call, and response lines
		// beyond the number of stimulus lines are not paired.
		if (NumResponseLines > NumStimulusLines)
			NumResponseLines = NumStimulusLines;
		TestPeriod = TestTime;

		MarkedResult.TestPeriod = TestTime;
		MarkedResult.TotalCharsTyped = NumCharsTyped;
		// The same rate as in markResponse, computed in double: 300 characters in 60 seconds gives
		// 300 kpm and 60 wpm.
		MarkedResult.kpm = (NumCharsTyped/(double)TestPeriod)*60;
		MarkedResult.wpm = MarkedResult.kpm;
		MarkedResult.wpm=MarkedResult.wpm/5;

		MarkedResult.Analysis = PREAMBLE;

		while (CurrResponseLine < NumResponseLines)   
		{
			int ScoreInLine;
			ScoreInLine = matchNoSpaceLinePair(CurrStimulusLine,CurrResponseLine,null);
			// The threshold is two thirds of the line's characters, spaces included: a
			// 30-character line needs 20 characters in common runs.
			if (ScoreInLine >= ((Response[CurrResponseLine].length() * 2) / 3)) // Matching Line
			{
				MatchingLineIndexInStim[CurrResponseLine] = CurrStimulusLine;
				CurrStimulusLine++;
				CurrResponseLine++;
				PossibleLineSwap = false;
			}
			else  // Line not matched in stim order
			{
				int ScoreAbove = 0;
				int ScoreBelow = 0;
				if (CurrStimulusLine>0)
				{
					ScoreAbove = matchNoSpaceLinePair(CurrStimulusLine-1,CurrResponseLine,null);
				}
				else
					ScoreAbove = 0;
				if ((ScoreAbove > ScoreInLine) && (ScoreAbove >= ((Response[CurrResponseLine].length() * 2) / 3)))
				{
					MatchingLineIndexInStim[CurrResponseLine] = CurrStimulusLine -1;
					CurrResponseLine++;
					continue;
				}
				if (CurrStimulusLine>1)
				{
					ScoreAbove = matchNoSpaceLinePair(CurrStimulusLine-2,CurrResponseLine,null);
				}
				else
					ScoreAbove = 0;
				if ((ScoreAbove > ScoreInLine) && (ScoreAbove >= ((Response[CurrResponseLine].length() * 2) / 3)))
				{
					MatchingLineIndexInStim[CurrResponseLine] = CurrStimulusLine -2;
					CurrResponseLine++;
					continue;
				}
				// One line skipped check the next line down
				if (CurrStimulusLine<NumStimulusLines-1)
					ScoreBelow = matchNoSpaceLinePair(CurrStimulusLine+1,CurrResponseLine,null);
				else
					ScoreBelow = 0;
				if ((ScoreBelow > ScoreInLine) &&
					(CurrResponseLine + 1 < NumResponseLines) && // With a line ahead in the response to check for a duplicate
					(ScoreBelow >= ((Response[CurrResponseLine].length() * 2) / 3)))
				{
					MatchingLineIndexInStim[CurrResponseLine] = CurrStimulusLine +1;
					CurrStimulusLine+=2;
					CurrResponseLine++;
					continue;
				}
				// Line's not anywhere
				CurrResponseLine++;
				PossibleLineSwap = false;
			}
		}

		// ************** Scan through for missing and misplaced lines

		CurrResponseLine=0;
		CurrStimulusLine=0;
		LineMarkingResult LineResult;
		while(CurrResponseLine <= NumResponseLines)
		{
			if (Response[CurrResponseLine] != null)
			{
				if (MatchingLineIndexInStim[CurrResponseLine] < 0)
				{
					if (Response[CurrResponseLine] != null)
					{
						MarkedResult.TotalLineErrors++;
						MarkedResult.TotalErrors+=2;
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=MARKLINE1 + RES.s("No match ") + MARKLINE2 
								+ MarkedResult.TotalErrors + "  " + 
								MARKLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + RESPLINE3b + Response[CurrResponseLine] + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=MARKLINE1 + RES.s("No match ") + MARKLINE2 + MarkedResult.TotalErrors + "  " + MARKLINE3a + "Monospaced" + RESPLINE3b 
								+ Response[CurrResponseLine] + LINEBREAK;
					}
				}
				else
				{
					if ((CurrResponseLine > 0) && (MatchingLineIndexInStim[CurrResponseLine] == MatchingLineIndexInStim[CurrResponseLine-1]))
					{
						// Duplicate line detected
						CurrResponseLine++;
						MarkedResult.TotalLineErrors++;
						MarkedResult.TotalErrors+=2;
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=MARKLINE1 + RES.s("Duplicate ") + MARKLINE2 + MarkedResult.TotalErrors + "  " + 
								MARKLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + RESPLINE3b + Response[CurrResponseLine -1] + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=MARKLINE1 + RES.s("Duplicate ") + MARKLINE2 + MarkedResult.TotalErrors + "  " + 
								MARKLINE3a + "Monospaced" + RESPLINE3b + Response[CurrResponseLine -1] + LINEBREAK;
						continue;
					}
					// Builds the marks line from character runs; its letters are added to the
					// totals as in-word errors only.
					LineResult = new LineMarkingResult();
					matchNoSpaceLinePair(MatchingLineIndexInStim[CurrResponseLine],CurrResponseLine,LineResult);
					MarkedResult.TotalBetweenWordErrors+=LineResult.BetweenWordErrors;
					MarkedResult.TotalInWordErrors+=LineResult.InWordErrors;
					MarkedResult.TotalErrors+=(LineResult.BetweenWordErrors + LineResult.InWordErrors);
					if ((CurrResponseLine + 1 < NumResponseLines) &&
						(MatchingLineIndexInStim[CurrResponseLine + 1] != -1) &&
						(MatchingLineIndexInStim[CurrResponseLine] >
						 MatchingLineIndexInStim[CurrResponseLine + 1]))
					{
                        if (Parent.skillevaluatorPanel.FontNamePref != null)
                        {
                            MarkedResult.Analysis+=STIMLINE1 + STIMLINE2 + STIMLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + 
                                STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
                        }
                        else
                            MarkedResult.Analysis+=STIMLINE1 + STIMLINE2 + STIMLINE3a + "Monospaced" + 
                                STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
						CurrStimulusLine++;
						MarkedResult.TotalLineErrors++;
						MarkedResult.TotalErrors+=2;
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=MARKLINE1 + RES.s("Transposed ") + MARKLINE2 + MarkedResult.TotalErrors + "  " +  
								MARKLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + RESPLINE3b + Response[CurrResponseLine] + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=MARKLINE1 + RES.s("Transposed ") + MARKLINE2 + MarkedResult.TotalErrors + "  " + 
								MARKLINE3a + "Monospaced" + RESPLINE3b 
								+ Response[CurrResponseLine] + LINEBREAK;
                        if (Parent.skillevaluatorPanel.FontNamePref != null)
                        {
                            MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MARKLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + 
                                MARKLINE3b + LineResult.ResultLine + LINEBREAK;
                        }
                        else
                            MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MARKLINE3a + "Monospaced" 
                                + MARKLINE3b + LineResult.ResultLine + LINEBREAK;
                        
					}
					else
					{
						while(CurrStimulusLine < MatchingLineIndexInStim[CurrResponseLine]) // Difference in stim lines between cur resp line and match
						{
							// Missing Stimulus Lines detected
							MarkedResult.TotalLineErrors++;
							MarkedResult.TotalErrors+=2;
							if (Parent.skillevaluatorPanel.FontNamePref != null)
							{
								MarkedResult.Analysis+=STIMLINE1 + RES.s("Missing ") + STIMLINE2 + STIMLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + 
									STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
							}
							else
								MarkedResult.Analysis+=STIMLINE1 + RES.s("Missing ") + STIMLINE2  + STIMLINE3a + "Monospaced"
									+ STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
							CurrStimulusLine++;
						}
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=STIMLINE1 + STIMLINE2 + STIMLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() 
								+ STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=STIMLINE1 + STIMLINE2 + STIMLINE3a + "Monospaced" + 
								STIMLINE3b + Stimulus[CurrStimulusLine] + LINEBREAK;
						CurrStimulusLine++;
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MarkedResult.TotalErrors + "  " + RESPLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + RESPLINE3b + 
								Response[CurrResponseLine] + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MarkedResult.TotalErrors + "  " + RESPLINE3a + "Monospaced"
								+ RESPLINE3b + Response[CurrResponseLine] + LINEBREAK;
						if (Parent.skillevaluatorPanel.FontNamePref != null)
						{
							MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MARKLINE3a + Parent.skillevaluatorPanel.FontNamePref.getString() + 
								MARKLINE3b + LineResult.ResultLine + LINEBREAK;
						}
						else
							MarkedResult.Analysis+=RESPLINE1 + RESPLINE2 + MARKLINE3a + "Monospaced" + 
								MARKLINE3b + LineResult.ResultLine + LINEBREAK;
					}
				}
			}
			CurrResponseLine++;
		}
		MarkedResult.Analysis+=POSTAMBLE;
		MarkedResult.corrected_wpm = 0.0 ;
		// The same accuracy formula as markResponse, with TotalErrors here counting
		// character-level marks and line errors.
		MarkedResult.PercentAccuracy=((((double)MarkedResult.TotalCharsTyped/5.0)-MarkedResult.TotalErrors)/(MarkedResult.TotalCharsTyped/5.0))*100.0;
		return(0);
	}

	/**
	 * Number of common runs found by the last matchNoSpaceLinePair call, counting the all-zero
	 * entry used when none exists.
	 */
	int NumMatches=0;

	/**
	 * Returns the total length of the common character runs that FindLongestMatches finds between
	 * the two lines; a null line on either side gives 0. With a Result it also builds a marks line
	 * by walking the runs in stimulus order and putting one letter in each gap between runs.
	 */
	int matchNoSpaceLinePair(int StimLineIndex, int RespLineIndex, LineMarkingResult Result)
	{
		int i=0;
		int Score=0;
		int ExtraSpace=0;

		int        CurrentMatch=0;

		// The trailing stimulus slots are empty strings, not null, so they pass this test; their
		// last index is -1 and no run is found.
		if ((Stimulus[StimLineIndex] != null) &&
			(Response[RespLineIndex] != null))
		{
			int StimEnd;
			int RespEnd;

			int LastRespIndex;
			int LastStimIndex;

			LastRespIndex = Response[RespLineIndex].length() - 1;
			LastStimIndex = Stimulus[StimLineIndex].length() - 1;

			// Fresh zeroed arrays for each call; at most 200 runs fit, and more would index past
			// their end.
			MatchRespIndex = new int[200];
			MatchStimIndex = new int[200];
			MatchLength = new int[200];

			NumMatches=0;
			// FindLongestMatches returns the highest entry index it used, so one is added to get a
			// count. It also returns 0 when nothing is found, so NumMatches is at least 1 and
			// entry 0 then stays all zero, adding nothing to Score.
			NumMatches=FindLongestMatches(RespLineIndex,0,LastRespIndex,StimLineIndex,
										  0,LastStimIndex,0)+1;
			if (NumMatches > 0)
			{
				// MatchIndexes starts as 0 to NumMatches - 1 and is reordered by the sort below;
				// the marking reads the runs through it.
				Integer[] MatchIndexes = new Integer[NumMatches];
				for(i = 0; i < NumMatches; i++)
					MatchIndexes[i] = new Integer(i);

				// Sorting the list view reorders MatchIndexes by stimulus position
				List MatchIndexesObject = Arrays.asList(MatchIndexes);
				CompareItems comp = new CompareItems();
				Collections.sort(MatchIndexesObject,comp);

				for (CurrentMatch=0; CurrentMatch < NumMatches; CurrentMatch++)
				{
					// Summed by entry rather than in sorted order; the total is the same either
					// way.
					Score += MatchLength[CurrentMatch];
					if (Result!=null)
					{
						// The first run decides the mark for the text before it: 'M' when only the
						// stimulus has leading characters, 'I' when only the response does, 'E'
						// when both do, and plain padding when both runs start at 0.
						if (CurrentMatch==0)
						{
							if (MatchStimIndex[MatchIndexes[0].intValue()]!=0 && MatchRespIndex[MatchIndexes[0].intValue()]==0)
							{
								Result.ResultLine+="M";
								Result.ResultLine += Spaces.substring(0,MatchLength[MatchIndexes[0].intValue()]-1);
								Result.InWordErrors++;
							}
							else if (MatchStimIndex[MatchIndexes[0].intValue()]==0 && MatchRespIndex[MatchIndexes[0].intValue()]!=0)
							{
								// The letter and its padding cover the extra leading characters
								// and the run itself, less the column the letter uses.
								Result.ResultLine+="I";
								Result.ResultLine += Spaces.substring(0,MatchRespIndex[MatchIndexes[0].intValue()]+MatchLength[MatchIndexes[0].intValue()]-1);
								Result.InWordErrors++;
							}
							else if (MatchStimIndex[MatchIndexes[0].intValue()]!=0 && MatchRespIndex[MatchIndexes[0].intValue()]!=0)
							{
								Result.ResultLine+="E";
								Result.ResultLine += Spaces.substring(0,MatchRespIndex[MatchIndexes[0].intValue()]+MatchLength[MatchIndexes[0].intValue()]-1);
								Result.InWordErrors++;
							}
							else
								Result.ResultLine+= Spaces.substring(0,MatchRespIndex[MatchIndexes[0].intValue()]+MatchLength[MatchIndexes[0].intValue()]);
						}
						// Positions one past the run's end in each line.
						StimEnd = MatchStimIndex[MatchIndexes[CurrentMatch]]+MatchLength[MatchIndexes[CurrentMatch]];
						RespEnd = MatchRespIndex[MatchIndexes[CurrentMatch]]+MatchLength[MatchIndexes[CurrentMatch]];
						if(CurrentMatch!=0)
							Result.ResultLine += Spaces.substring(0,MatchLength[MatchIndexes[CurrentMatch]]-ExtraSpace);
						ExtraSpace = 0;
						if (RespEnd > LastRespIndex+1)
						{
							if(StimEnd <= LastStimIndex)
							{
								Result.ResultLine+="M";
								Result.InWordErrors++;
							}
						}
						else if ((CurrentMatch < NumMatches-1) || (RespEnd <= LastRespIndex))
						{
							// The next run starts where this one ends in the response, so stimulus
							// characters were skipped: 'M' is written and ExtraSpace takes its
							// column back from the next run. Example: stimulus "abcdef" typed as
							// "abdef" gives runs "ab" and "def" and the marks line "  M  ", five
							// columns like the response.
							if ((CurrentMatch < NumMatches-1) &&
								(MatchRespIndex[MatchIndexes[CurrentMatch+1]]==MatchRespIndex[MatchIndexes[CurrentMatch]]+MatchLength[MatchIndexes[CurrentMatch]]))
							{
								Result.ResultLine+="M";
								Result.InWordErrors++;
								ExtraSpace=1;
							}
							else if ((RespEnd+1<=LastRespIndex) && (StimEnd+1<=LastStimIndex) &&
								Stimulus[StimLineIndex].charAt(StimEnd)==Response[RespLineIndex].charAt(RespEnd+1) &&
								Stimulus[StimLineIndex].charAt(StimEnd+1)==Response[RespLineIndex].charAt(RespEnd)  )
							{
								// Swapped characters: the two stimulus characters after the run
								// appear in the opposite order in the response.
								Result.ResultLine+="T";
								if ((CurrentMatch < NumMatches-1)  &&
									(MatchRespIndex[MatchIndexes[CurrentMatch+1]]-MatchRespIndex[MatchIndexes[CurrentMatch]]-MatchLength[MatchIndexes[CurrentMatch]]-1 >= 0))
								{
									// Pads the rest of the gap up to the next run, one column
									// being taken by the letter.
									Result.ResultLine+=Spaces.substring(0,MatchRespIndex[MatchIndexes[CurrentMatch+1]]-MatchRespIndex[MatchIndexes[CurrentMatch]]-MatchLength[MatchIndexes[CurrentMatch]]-1);
								}
								Result.InWordErrors++;
							}
							else if ((RespEnd+1<=LastRespIndex) && (StimEnd+1<=LastStimIndex) &&
								(Stimulus[StimLineIndex].charAt(StimEnd-1)==Response[RespLineIndex].charAt(RespEnd-1) &&
								Stimulus[StimLineIndex].charAt(StimEnd-1)==Response[RespLineIndex].charAt(RespEnd) ||
								Stimulus[StimLineIndex].charAt(StimEnd)==Response[RespLineIndex].charAt(RespEnd) &&
								Stimulus[StimLineIndex].charAt(StimEnd)==Response[RespLineIndex].charAt(RespEnd+1)) )
							{
								// Doubled character: the response repeats the last character of
								// the run, or shows the next stimulus character twice.
								Result.ResultLine+="D";
								if ((CurrentMatch < NumMatches-1)  &&
									(MatchRespIndex[MatchIndexes[CurrentMatch+1]]-MatchRespIndex[MatchIndexes[CurrentMatch]]-MatchLength[MatchIndexes[CurrentMatch]]-1 >= 0))
								{
									Result.ResultLine+=Spaces.substring(0,MatchRespIndex[MatchIndexes[CurrentMatch+1]]-MatchRespIndex[MatchIndexes[CurrentMatch]]-MatchLength[MatchIndexes[CurrentMatch]]-1);
								}
								Result.InWordErrors++;
							}
							else
							{
								// Any other gap is a plain error.
								Result.ResultLine+="E";
								if ((CurrentMatch < NumMatches-1)  &&
									(MatchRespIndex[MatchIndexes[CurrentMatch+1]]-MatchRespIndex[MatchIndexes[CurrentMatch]]-MatchLength[MatchIndexes[CurrentMatch]]-1 >= 0))
								{
									Result.ResultLine+=Spaces.substring(0,MatchRespIndex[MatchIndexes[CurrentMatch+1]]-MatchRespIndex[MatchIndexes[CurrentMatch]]-MatchLength[MatchIndexes[CurrentMatch]]-1);
								}
								Result.InWordErrors++;
							}
						}
					}
				}
			}
			return(Score);
		}
		else
			return(0);
	}

	// Recursively finds the longest common character runs between the response and
	// stimulus ranges, storing them from MatchIndex upwards; returns the highest index used.
	int FindLongestMatches (int RespLineIndex, int LowResp, int HighResp, int StimLineIndex, int LowStim, int HighStim, int MatchIndex)
	{
		// Scans every response start against every stimulus start in the given ranges and keeps
		// the longest run in entry MatchIndex, earliest on ties since only a longer run replaces
		// it. It then recurses on the ranges left and right of that run, so stored runs never
		// cross. Example: "abdef" against "abcdef" stores "def" in entry 0 and "ab" in entry 1 and
		// returns 1.
		int i,j,k,n,kk,jj;

		// An empty range on either side finds nothing and returns 0.
		if (LowResp > HighResp)
			return(0);
		if (LowStim > HighStim)
			return(0);
		for (k=LowResp; k <= HighResp; k++)
		{
			for (j=LowStim; j <= HighStim; j++)
			{
				if (Stimulus[StimLineIndex].charAt(j)==Response[RespLineIndex].charAt(k))
				{
					n=1;
					jj=j+1;
					kk=k+1;
					while (kk <= HighResp && jj <= HighStim)
					{
						if (Stimulus[StimLineIndex].charAt(jj)==Response[RespLineIndex].charAt(kk))
						{
							n++;
							jj++;
							kk++;
						}
						else
						{
							if (n>MatchLength[MatchIndex])
							{
								MatchRespIndex[MatchIndex]=k;
								MatchStimIndex[MatchIndex]=j;
								MatchLength[MatchIndex]=n;
							}
							break;
						}
					}
					// Checked again after the loop, so a run that reaches the end of either range
					// is also kept.
					if (n>MatchLength[MatchIndex])
					{
						MatchRespIndex[MatchIndex]=k;
						MatchStimIndex[MatchIndex]=j;
						MatchLength[MatchIndex]=n;
					}

				}
			}
		}
		if (MatchLength[MatchIndex] > 0)
		{
			// Left part: the characters before the run in both lines, with results stored from
			// MatchIndex + 1.
			if (MatchRespIndex[MatchIndex]>LowResp)
				i=FindLongestMatches(RespLineIndex,LowResp,MatchRespIndex[MatchIndex]-1,
									 StimLineIndex,LowStim,MatchStimIndex[MatchIndex]-1,MatchIndex+1);
			else
				i=0;
			// The right part starts one character past the run in both lines, so the character
			// right after a run never joins another run.
			j=MatchRespIndex[MatchIndex]+MatchLength[MatchIndex]+1;
			n=0;
			if (j <= HighResp)
			{
				k=MatchStimIndex[MatchIndex]+MatchLength[MatchIndex]+1;
				n=i;
				// Right-side results go after any entries the left side used, so entry indexes
				// never collide.
				if (i > 0)
					i=FindLongestMatches(RespLineIndex,j,HighResp,
										 StimLineIndex,k,HighStim,i+1);
				else
					i=FindLongestMatches(RespLineIndex,j,HighResp,
										 StimLineIndex,k,HighStim,MatchIndex+1);
			}
			// Returns the highest entry index used by this call and its recursions.
			if (i > n)
				return(i);
			else
				if (n > MatchIndex)
					return(n);
				else
					return(MatchIndex);
		}
		else
			return(0);
	}

	/**
	 * Orders Integer entry indexes by the stimulus start of their run, read from the enclosing
	 * object's MatchStimIndex, so it can only be used after FindLongestMatches has filled that
	 * array.
	 */
	public class CompareItems implements Comparator
	{
		boolean Numeric1 = false;
		boolean Numeric2 = false;
		boolean Numeric3 = false;
		/**
		 * Orders match indexes by the position of their match in the stimulus.
		 */


		public int compare(Object item1, Object item2)
		{
			Integer ItemIndex1;
			Integer ItemIndex2;

			int firstStim;
			int secondStim;
			int res = 0;

			ItemIndex1 = (Integer)item1;
			ItemIndex2 = (Integer)item2;

			firstStim = MatchStimIndex[ItemIndex1.intValue()];
			secondStim = MatchStimIndex[ItemIndex2.intValue()];

			// Equal starts compare as 0, and Collections.sort is stable, so such entries keep
			// their index order.
			if (firstStim > secondStim)
				res=1;
			else if (firstStim < secondStim)
				res=-1;
			else
				res=0;

			return(res);
		}
	}
}
