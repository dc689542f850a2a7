-- Schema of the TQ server stand-in's database (tq.server.TQServer), run once when the database
-- file does not exist, before seed.sql. Column names are declared upper-case because the client
-- reads the names that SELECT * returns. The per-course tables are in course.sql.

-- One row per user. Login IDs are stored upper-case; passwords are stored as typed.
CREATE TABLE TQACCOUNTS (
    LOGINID TEXT PRIMARY KEY,
    PASSWORD TEXT,
    FULLNAME TEXT,
    LASTPRODUCTUSED TEXT,
    LASTCOURSEUSED TEXT,
    LEVEL1 TEXT,
    LEVEL2 TEXT,
    LEVEL3 TEXT
);

-- Server-wide settings; a name may repeat (LevelNValue) and the row order matters.
CREATE TABLE TQSERVERPROPERTIES (
    PROPERTYNAME TEXT,
    PROPERTYVALUE TEXT
);

-- Client preferences: LoginID 'default' rows hold the defaults of each product+course.
-- The column order is read by position (SELECT *).
CREATE TABLE TQCLIENTPREFERENCES (
    PROPERTYNAME TEXT,
    PROPERTYVALUE TEXT,
    PRODUCTCOURSE TEXT,
    LOGINID TEXT
);

-- Licence keys, one per row (added through File > Add Licence).
CREATE TABLE TQLICENCES (
    LICENCE TEXT
);

-- The product/course catalogue: one row per course. Short names join into the per-course
-- table names; locations are the folders under the installation (product/course/lessons.xml).
-- CourseType 0 normal, 1 standalone, 2 standalone and hidden from the selector;
-- Hidden=1 keeps the course out of the catalogue sent to clients.
CREATE TABLE TQPRODUCTCOURSES (
    PRODUCTSHORTNAME TEXT NOT NULL,
    PRODUCTDISPLAYNAME TEXT,
    PRODUCTLOCATION TEXT,
    COURSESHORTNAME TEXT NOT NULL,
    COURSEDISPLAYNAME TEXT,
    COURSELOCATION TEXT,
    UNITLOCATION TEXT,
    COURSETYPE INTEGER DEFAULT 0,
    COURSEORDER INTEGER DEFAULT 1,
    DEFAULTCOURSE TEXT DEFAULT 'false',
    LASTCOURSE TEXT DEFAULT 'false',
    KEYRESULTS TEXT DEFAULT 'true',
    HIDDEN INTEGER DEFAULT 0,
    PRIMARY KEY (PRODUCTSHORTNAME, COURSESHORTNAME)
);
