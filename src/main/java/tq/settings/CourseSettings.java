package tq.settings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.help.HelpSet;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import tq.client.ClientPanel;
import tq.utils.PreferenceItem;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.UnixNames;

/**
 * The course settings dialog that lessons.xml names (optionClass, optionMethod). It shows the
 * course preferences the client reads, one editor each, and on OK writes the changed values into
 * their PreferenceItems; PreferenceList stores them. Preferences missing from the list are not
 * shown.
 */
@SuppressWarnings({ "serial", "rawtypes" })
public class CourseSettings extends JDialog
{
	private static final String[] saBooleans = { "OneSpace", "EnterKey", "WordPerMinute", "ControlSounds", "ErrorBeep" };
	private static final String[] saBooleanTexts = { "One space after a full stop", "Enter key ends a line",
			"Speed in words per minute", "Sounds", "Beep on errors" };
	private static final String[] saFontPrefixes = { "Lesson", "Status", "Animation", "Device", "MiniDevice" };

	private ArrayList alPreferences;
	/** The editor of each shown preference, by name. */
	private LinkedHashMap<String, JComponent> hmEditors = new LinkedHashMap<String, JComponent>();
	/** The value each editor showed when the dialog opened. */
	private HashMap<String, String> hmShown = new HashMap<String, String>();
	private JPanel jPanelFields = new JPanel(new GridBagLayout());
	private int iRow = 0;
	private String sResult = "cancel";

	/** One entry of a choice list: the stored value and the text shown for it. */
	private static class Choice
	{
		String sValue;
		String sShown;

		Choice(String sValue, String sShown)
		{
			this.sValue = sValue;
			this.sShown = sShown;
		}

		public String toString()
		{
			return sShown;
		}
	}

	/**
	 * Shows the dialog modally over fParent. Returns "ok" (changed values written into the items
	 * of alPreferences), "default" (back to the course defaults) or "cancel" (nothing changed).
	 * @param sCodeBase the product folder, "\" or "/" separators.
	 * @param slAudience the course's target audiences.
	 */
	public static String showDialog(Frame fParent, String sCodeBase, String sTitle, String sIsApplet,
			String sIsRunning, ArrayList alPreferences, String[] slAudience, HelpSet hsHelp,
			String sProductCourse, ClientPanel cpParent)
	{
		// With no client panel or course there is no layout type, so no keyboard choice.
		String sLayoutType = (cpParent != null && cpParent.ciCourse != null) ? cpParent.ciCourse.sKeyLayoutType : null;
		CourseSettings csDialog = new CourseSettings(fParent, sTitle, alPreferences, slAudience, sCodeBase, sLayoutType);
		csDialog.setLocationRelativeTo(fParent);
		// Modal: returns once the dialog is closed.
		csDialog.setVisible(true);
		TQDebug.TQLogger.info("Settings " + sProductCourse + ": " + csDialog.sResult);
		return csDialog.sResult;
	}

	private CourseSettings(Frame fParent, String sTitle, ArrayList alPreferences, String[] slAudience,
			String sCodeBase, String sLayoutType)
	{
		super(fParent, sTitle, true);
		this.alPreferences = alPreferences;

		addChoice("CourseLength", RES.s("Course length"),
				new Choice[] { new Choice("long", RES.s("Long")), new Choice("short", RES.s("Short")) });
		for (int i = 0; i < saBooleans.length; i++)
			addCheckBox(saBooleans[i], "", RES.s(saBooleanTexts[i]));
		addSpinner("TargetSpeed", RES.s("Target speed"), 1, 999);
		// Audiences are stored in lower case and shown as written.
		Choice[] chAudience = new Choice[slAudience == null ? 0 : slAudience.length];
		for (int i = 0; i < chAudience.length; i++)
			chAudience[i] = new Choice(slAudience[i].toLowerCase(), slAudience[i]);
		addChoice("TargetAudience", RES.s("Target audience"), chAudience);
		// Keyboard files are offered only when the course names a layout type.
		if (sLayoutType != null)
			addChoice("InputDevice", RES.s("Keyboard"), fileChoices(sCodeBase + "keyboards\\layouts\\" + sLayoutType, ".kbd"));
		addChoice("MapKeys", RES.s("Key mapping"), fileChoices(sCodeBase + "keyboards\\layouts\\mappings", ".map"));

		String[] saFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		Choice[] chFonts = new Choice[saFamilies.length];
		for (int i = 0; i < saFamilies.length; i++)
			chFonts[i] = new Choice(saFamilies[i], saFamilies[i]);
		for (String sPrefix : saFontPrefixes)
		{
			// A font group appears only when its FontName exists; each of its other items is still
			// skipped on its own when missing.
			if (PreferenceItem.find(alPreferences, sPrefix + "FontName") == null)
				continue;
			addChoice(sPrefix + "FontName", RES.s(sPrefix + " font"), chFonts);
			// Size, colours and background go on the FontName row.
			addSpinner(sPrefix + "FontSize", null, 6, 96);
			addColour(sPrefix + "Foreground", RES.s("Text colour"));
			addCheckBox(sPrefix + "BackgroundEnabled", null, RES.s("Background"));
			addColour(sPrefix + "Background", RES.s("Background colour"));
		}
		// Snapshot taken after every editor exists; close compares against it.
		for (Map.Entry<String, JComponent> meEditor : hmEditors.entrySet())
			hmShown.put(meEditor.getKey(), valueOf(meEditor.getValue()));

		JButton jButtonOK = new JButton(RES.s("OK"));
		jButtonOK.addActionListener(e -> close("ok"));
		JButton jButtonDefault = new JButton(RES.s("Default"));
		jButtonDefault.addActionListener(e -> close("default"));
		JButton jButtonCancel = new JButton(RES.s("Cancel"));
		jButtonCancel.addActionListener(e -> close("cancel"));
		JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		jPanelButtons.add(jButtonOK);
		jPanelButtons.add(jButtonDefault);
		jPanelButtons.add(jButtonCancel);
		JPanel jPanelMain = new JPanel(new BorderLayout());
		jPanelMain.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		jPanelMain.add(jPanelFields, BorderLayout.CENTER);
		jPanelMain.add(jPanelButtons, BorderLayout.SOUTH);
		setContentPane(jPanelMain);
		getRootPane().setDefaultButton(jButtonOK);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}

	/** On "ok" writes each value the user changed into its item, then closes. */
	private void close(String sButton)
	{
		if (sButton.equals("ok"))
		{
			for (Map.Entry<String, JComponent> meEditor : hmEditors.entrySet())
			{
				String sValue = valueOf(meEditor.getValue());
				// Only changed values are written. A value shown in another form, such as a choice
				// differing in case or a clamped number, stays as stored unless the user edits it.
				if (!sValue.equals(hmShown.get(meEditor.getKey())))
					PreferenceItem.find(alPreferences, meEditor.getKey()).setString(sValue);
			}
		}
		// Default and Cancel write nothing, and the caller acts on the result. Closing the window
		// keeps "cancel".
		sResult = sButton;
		dispose();
	}

	/** Adds jcEditor for the preference sName: on a new row after sLabel, or when sLabel is null on the current row. */
	private void addEditor(String sName, String sLabel, JComponent jcEditor)
	{
		jcEditor.setName(sName);
		hmEditors.put(sName, jcEditor);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 4, 2, 4);
		gbc.anchor = GridBagConstraints.WEST;
		// A null label continues the row of the last labelled editor.
		gbc.gridy = (sLabel != null) ? iRow++ : iRow - 1;
		if (sLabel != null)
			jPanelFields.add(new JLabel(sLabel), gbc);
		jPanelFields.add(jcEditor, gbc);
	}

	private void addCheckBox(String sName, String sLabel, String sText)
	{
		PreferenceItem piItem = PreferenceItem.find(alPreferences, sName);
		if (piItem != null)
			addEditor(sName, sLabel, new JCheckBox(sText, piItem.getBoolean()));
	}

	private void addChoice(String sName, String sLabel, Choice[] chValues)
	{
		PreferenceItem piItem = PreferenceItem.find(alPreferences, sName);
		if (piItem == null)
			return;
		JComboBox<Choice> jcbChoice = new JComboBox<Choice>(chValues);
		// the current value is selected; one that is not in the list is added to it
		int iIndex = 0;
		// The stored value is matched case-insensitively.
		while (iIndex < chValues.length && !chValues[iIndex].sValue.equalsIgnoreCase(piItem.getString()))
			iIndex++;
		// The index equals the list length here, which is where the added entry lands, so it
		// becomes the selection.
		if (iIndex == chValues.length)
			jcbChoice.addItem(new Choice(piItem.getString(), piItem.getString()));
		jcbChoice.setSelectedIndex(iIndex);
		addEditor(sName, sLabel, jcbChoice);
	}

	private void addSpinner(String sName, String sLabel, int iMin, int iMax)
	{
		PreferenceItem piItem = PreferenceItem.find(alPreferences, sName);
		if (piItem != null)
			addEditor(sName, sLabel, new JSpinner(new SpinnerNumberModel(Math.max(iMin, Math.min(iMax, piItem.getInt())), iMin, iMax, 1)));
	}

	/** A small button filled with the colour, on the current row, which opens a colour chooser. */
	private void addColour(String sName, String sText)
	{
		PreferenceItem piItem = PreferenceItem.find(alPreferences, sName);
		if (piItem == null)
			return;
		JButton jButtonColour = new JButton();
		jButtonColour.setToolTipText(sText);
		jButtonColour.setPreferredSize(new Dimension(24, 24));
		jButtonColour.setBackground(new Color(piItem.getInt()));
		jButtonColour.addActionListener(e -> {
			// Cancel returns null and keeps the old colour.
			Color cChosen = JColorChooser.showDialog(this, sText, jButtonColour.getBackground());
			if (cChosen != null)
				jButtonColour.setBackground(cChosen);
		});
		addEditor(sName, null, jButtonColour);
	}

	/** The value an editor holds, in the stored form. */
	private static String valueOf(Component cEditor)
	{
		if (cEditor instanceof JCheckBox)
			return String.valueOf(((JCheckBox) cEditor).isSelected());
		if (cEditor instanceof JComboBox)
			return ((Choice) ((JComboBox) cEditor).getSelectedItem()).sValue;
		if (cEditor instanceof JSpinner)
		{
			try
			{
				((JSpinner) cEditor).commitEdit(); // a number still being typed counts
			}
			catch (ParseException e)
			{
				// not a number: the last valid value stays
			}
			return String.valueOf(((JSpinner) cEditor).getValue());
		}
		// Anything else is a colour button: RGB without alpha, so pure red gives 16711680.
		return String.valueOf(cEditor.getBackground().getRGB() & 0xFFFFFF);
	}

	/** The files ending in sExtension in the folder sFolder (a URL, "\" separators). */
	private static Choice[] fileChoices(String sFolder, String sExtension)
	{
		String[] saFiles = null;
		try
		{
			saFiles = new File(new URL(UnixNames.localString(sFolder)).getPath())
					.list((fDir, sFile) -> sFile.toLowerCase().endsWith(sExtension));
		}
		catch (Exception e)
		{
			TQDebug.TQLogger.warning("Cannot list " + sFolder + ": " + e);
		}
		// A missing folder or a listing error gives an empty list.
		if (saFiles == null)
			saFiles = new String[0];
		// Sorted because File.list returns names in no set order.
		Arrays.sort(saFiles);
		Choice[] chFiles = new Choice[saFiles.length];
		for (int i = 0; i < saFiles.length; i++)
			chFiles[i] = new Choice(saFiles[i], saFiles[i]);
		return chFiles;
	}
}
