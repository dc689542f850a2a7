-- Seed data of the TQ server stand-in's database, run once after schema.sql.
-- No licence key is seeded: TQLicences stays empty, and the stand-in refuses every
-- RequestUseOfProduct (lessons run in evaluation mode).
--
-- To add a course: one TQProductCourses row (its per-course tables come from course.sql at the
-- next start) and a block of 'default' TQClientPreferences rows with ProductCourse = product +
-- course short names (copy the TTUTBAS block below).

-- Accounts (passwords as typed at the login dialog).
INSERT INTO TQAccounts (LoginID, Password, FullName, LastProductUsed, LastCourseUsed, Level1) VALUES
    ('ADMINISTRATOR', 'admin', 'Riverside School-Main Campus', 'TTUT', 'BAS', NULL),
    ('STUDENT1', 'student1', 'Student One', 'TTUT', 'BAS', 'Class A'),
    ('STUDENT2', 'student2', 'Student Two', 'TTUT', 'BAS', 'Class B');

-- Server properties (order matters for the repeated LevelNValue rows).
INSERT INTO TQServerProperties (PropertyName, PropertyValue) VALUES
    ('RequirePassword', 'true'),
    ('EnableAutoLogin', 'false'),
    ('IsTQUSB', 'false'),
    ('NumberOfLevels', '1'),
    ('Level1Name', 'Class'),
    ('Level1Value', 'Class A'),
    ('Level1Value', 'Class B');

-- Product/course catalogue.
INSERT INTO TQProductCourses (ProductShortName, ProductDisplayName, ProductLocation, CourseShortName, CourseDisplayName,
        CourseLocation, UnitLocation, CourseType, CourseOrder, DefaultCourse, LastCourse, KeyResults, Hidden) VALUES
    ('TTUT', 'Typing Tutor', 'ttut', 'BAS', 'Basic Course', 'basic', NULL, 0, 1, 'true', 'true', 'true', 0);

-- Default preferences of TTUT / BAS. MapKeys is seeded at the end, with an empty default (no
-- mapping) that CourseSettings offers as a choice.
INSERT INTO TQClientPreferences (PropertyName, PropertyValue, ProductCourse, LoginID) VALUES
    ('CourseLength', 'long', 'TTUTBAS', 'default'),
    ('OneSpace', 'true', 'TTUTBAS', 'default'),
    ('EnterKey', 'true', 'TTUTBAS', 'default'),
    ('InputDevice', 'us.kbd', 'TTUTBAS', 'default'),
    ('WordPerMinute', 'true', 'TTUTBAS', 'default'),
    ('TargetSpeed', '30', 'TTUTBAS', 'default'),
    ('TargetAudience', 'adult', 'TTUTBAS', 'default'),
    ('ControlSounds', 'true', 'TTUTBAS', 'default'),
    ('ErrorBeep', 'true', 'TTUTBAS', 'default'),
    ('PreferenceWarning', 'true', 'TTUTBAS', 'default'),
    ('TestPeriod', '120', 'TTUTBAS', 'default'),
    ('LessonFontName', 'Local', 'TTUTBAS', 'default'),
    ('LessonFontSize', '24', 'TTUTBAS', 'default'),
    ('LessonForeground', '16777215', 'TTUTBAS', 'default'),
    ('LessonBackgroundEnabled', 'false', 'TTUTBAS', 'default'),
    ('LessonBackground', '0', 'TTUTBAS', 'default'),
    ('StatusFontName', 'Local', 'TTUTBAS', 'default'),
    ('StatusFontSize', '14', 'TTUTBAS', 'default'),
    ('StatusForeground', '16777215', 'TTUTBAS', 'default'),
    ('StatusBackgroundEnabled', 'false', 'TTUTBAS', 'default'),
    ('StatusBackground', '0', 'TTUTBAS', 'default'),
    ('AnimationFontName', 'Local', 'TTUTBAS', 'default'),
    ('AnimationFontSize', '18', 'TTUTBAS', 'default'),
    ('AnimationForeground', '16777215', 'TTUTBAS', 'default'),
    ('AnimationBackgroundEnabled', 'false', 'TTUTBAS', 'default'),
    ('AnimationBackground', '0', 'TTUTBAS', 'default'),
    ('DeviceFontName', 'Local', 'TTUTBAS', 'default'),
    ('DeviceFontSize', '12', 'TTUTBAS', 'default'),
    ('DeviceForeground', '0', 'TTUTBAS', 'default'),
    ('DeviceBackgroundEnabled', 'false', 'TTUTBAS', 'default'),
    ('DeviceBackground', '16777215', 'TTUTBAS', 'default'),
    ('MiniDeviceFontName', 'Local', 'TTUTBAS', 'default'),
    ('MiniDeviceFontSize', '9', 'TTUTBAS', 'default'),
    ('MiniDeviceForeground', '0', 'TTUTBAS', 'default'),
    ('MiniDeviceBackgroundEnabled', 'false', 'TTUTBAS', 'default'),
    ('MiniDeviceBackground', '16777215', 'TTUTBAS', 'default');

-- Web Course (TTUT / WEB): an html course, its parts are web pages (install/ttut/web).
-- CourseType 1 = standalone course; no per-key results.
INSERT INTO TQProductCourses (ProductShortName, ProductDisplayName, ProductLocation, CourseShortName, CourseDisplayName,
        CourseLocation, UnitLocation, CourseType, CourseOrder, DefaultCourse, LastCourse, KeyResults, Hidden) VALUES
    ('TTUT', 'Typing Tutor', 'ttut', 'WEB', 'Web Course', 'web', NULL, 1, 2, 'false', 'false', 'false', 0);

-- Default preferences of TTUT / WEB: the TTUTBAS ones, dark text on white.
INSERT INTO TQClientPreferences (PropertyName, PropertyValue, ProductCourse, LoginID)
    SELECT PropertyName, CASE WHEN PropertyName LIKE '%Foreground' THEN '0' WHEN PropertyName LIKE '%Background'
        THEN '16777215' ELSE PropertyValue END, 'TTUTWEB', LoginID
    FROM TQClientPreferences WHERE ProductCourse='TTUTBAS' AND LoginID='default';

-- Skill evaluator TSKE (install/tske) with its course TST (install/tske/test); its tables come
-- from course.sql. CANDIDATE1/candidate1 opens it at once with -pTSKE (other accounts choose the
-- course first). TestPeriod is in seconds (evaluation mode runs 15 s whatever it says).
INSERT INTO TQAccounts (LoginID, Password, FullName, LastProductUsed, LastCourseUsed, Level1) VALUES
    ('CANDIDATE1', 'candidate1', 'Candidate One', 'TSKE', 'TST', 'Class A');

INSERT INTO TQProductCourses (ProductShortName, ProductDisplayName, ProductLocation, CourseShortName, CourseDisplayName,
        CourseLocation, UnitLocation, CourseType, CourseOrder, DefaultCourse, LastCourse, KeyResults, Hidden) VALUES
    ('TSKE', 'Skill Evaluator', 'tske', 'TST', 'Typing Test', 'test', NULL, 0, 1, 'true', 'true', 'true', 0);

-- Default preferences of TSKE / TST: the TTUTWEB ones, a 20 s test in a monospaced font.
INSERT INTO TQClientPreferences (PropertyName, PropertyValue, ProductCourse, LoginID)
    SELECT PropertyName, CASE PropertyName WHEN 'TestPeriod' THEN '20' WHEN 'LessonFontName' THEN 'Monospaced'
        WHEN 'LessonFontSize' THEN '16' ELSE PropertyValue END, 'TSKETST', LoginID
    FROM TQClientPreferences WHERE ProductCourse='TTUTWEB' AND LoginID='default';

-- Key mapping file of parts with mapkeys="true" (keyboards/layouts/mappings/): none by default;
-- STUDENT2 types on a QWERTZ keyboard.
INSERT INTO TQClientPreferences (PropertyName, PropertyValue, ProductCourse, LoginID) VALUES
    ('MapKeys', '', 'TTUTBAS', 'default'),
    ('MapKeys', 'qwertz.map', 'TTUTBAS', 'STUDENT2');
