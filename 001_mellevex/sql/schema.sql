-- Database schema of the server part (001_mellevex), for MariaDB.
-- Loaded into a fresh, empty database by bin/initdb (mysql DB < schema.sql).
--
-- Table names are the values bin/env gives STUDYTBL, OBJECTTBL, ... (the code also names some
-- of them literally). Columns hold DICOM-style text: dates 'YYYYMMDD', times 'HHMMSS'.
--
-- The field metadata at the end (Dcfields, Dctables, Dctypes) describes every column id
-- (COLID) that the code names: Dcfields maps a COLID to its database column(s) (DBNAME), VR and
-- DICOM tag; a date-time field has two rows with the same COLID (VR DA and TM, in ID order), so
-- its DBNAMEs read "DATECOL,TIMECOL" and its VR "DA_TM". Dctables lists the COLIDs of each table
-- or view (ID_FIELD marks the key, AUTO_INC an auto-increment key); Dcfields and Dctables share
-- only the column COLID (they are read with a natural join). A column found in two tables has
-- the same name in both, which is what the natural joins of the layouts join on.
--
-- After loading, run (bin/run):
--   cases.SqlUserFieldsAndCopiedTables  site fields from $CONF/dc*.conf (defaults in
--                                       $CASES_HOME/cfg), and the Dctables/Dcfldndx entries of
--                                       SchedulerLog copied for SchedulerLogArchive, LogView and
--                                       LogArchiveView;
--   cases.SqlViews                      the views of $CASES_HOME/cfg/Views.prp (Dcobject_Serie,
--                                       Dcobject_Object, Dcreport_Main, LogView, LogArchiveView).

-- ---------------------------------------------------------------- studies, objects, reports

CREATE TABLE Dcstudy (
    STYIUID VARCHAR(64),
    FOLDER VARCHAR(255) NOT NULL DEFAULT '',
    FOLDERLF VARCHAR(1) NOT NULL DEFAULT '',
    SRCSTUDY VARCHAR(64),
    PSTYIUID VARCHAR(64),
    Dcstudy_D VARCHAR(3) NOT NULL DEFAULT 'no',
    MAINST INT NOT NULL DEFAULT 0,
    CHANGED VARCHAR(16) NOT NULL DEFAULT '0',
    PNAME VARCHAR(255),
    PID VARCHAR(64),
    ACCNO VARCHAR(64),
    STYDATE VARCHAR(8),
    STYTIME VARCHAR(16),
    MODALITY VARCHAR(64),
    STYDESC VARCHAR(64),
    NUMSERIES INT,
    NUMOBJECTS INT,
    NUMIMAGES INT,
    NUMSOURCES INT,
    ORDERNUM VARCHAR(64),
    THEDATE VARCHAR(8),
    RCVDATE VARCHAR(8),
    RCVTIME VARCHAR(16),
    SUMSIZE BIGINT,
    MINSOPIUID VARCHAR(64),
    REFPHYSICIAN VARCHAR(255),
    READPHYSICIAN VARCHAR(255),
    PERFPHYSICIAN VARCHAR(255),
    REFPHYSPHONE VARCHAR(64),
    KEY STUDY (STYIUID),
    KEY FOLDER (FOLDER)
);

CREATE TABLE Dcobject (
    STYIUID VARCHAR(64),
    SERIUID VARCHAR(64),
    SERNUM INT,
    SERDESC VARCHAR(64),
    SOPIUID VARCHAR(64),
    SOPCLUID VARCHAR(64),
    FNAME VARCHAR(255),
    IMGNUM INT,
    NUMFRAMES INT,
    IMGSIZE BIGINT,
    IROWS INT,
    ICOLUMNS INT,
    PBACQDATE VARCHAR(8),
    PBACQTIME VARCHAR(16),
    CREATORUID VARCHAR(64),
    ID INT NOT NULL AUTO_INCREMENT,
    DIRTY INT NOT NULL DEFAULT 0,
    PRIMARY KEY (ID),
    UNIQUE KEY STUDYFILE (STYIUID, FNAME),
    KEY SOP (SOPIUID)
);

CREATE TABLE Dcreport (
    SRCSTUDY VARCHAR(64),
    SOPIUID VARCHAR(64),
    SRSOPIUID VARCHAR(64),
    RESID VARCHAR(64),
    RESIUID VARCHAR(64),
    ITYPE VARCHAR(64),
    ISTATUS VARCHAR(64),
    IRECDATE VARCHAR(8),
    IRECTIME VARCHAR(16),
    IAPPROVE VARCHAR(255),
    IAPPDATE VARCHAR(8),
    IAPPTIME VARCHAR(16),
    ID INT NOT NULL AUTO_INCREMENT,
    PRIMARY KEY (ID),
    KEY REPSTUDY (SRCSTUDY)
);

CREATE TABLE Cache (
    SRCSTUDY VARCHAR(64),
    WSID VARCHAR(64) NOT NULL,
    PRIMARY KEY (SRCSTUDY, WSID)
);

CREATE TABLE Archive (
    STYIUID VARCHAR(64) NOT NULL,
    PNAME VARCHAR(255),
    PID VARCHAR(64),
    MODALITY VARCHAR(64),
    STYDATE VARCHAR(8),
    STYTIME VARCHAR(16),
    ACCNO VARCHAR(64),
    STYDESC VARCHAR(64),
    ARCHST INT,
    ARCHDIR VARCHAR(255) NOT NULL DEFAULT '',
    PRIMARY KEY (STYIUID)
);

CREATE TABLE Access (
    RIGHTS VARCHAR(255) NOT NULL DEFAULT '',
    ID VARCHAR(64) NOT NULL,
    USERNAME VARCHAR(255),
    PASSWD VARCHAR(255),
    AGROUP VARCHAR(64) NOT NULL DEFAULT '',
    PRIMARY KEY (ID)
);

CREATE TABLE Devicecat (
    CATEGORYID INT NOT NULL AUTO_INCREMENT,
    CATEGORYNAME VARCHAR(64),
    PRIMARY KEY (CATEGORYID)
);

CREATE TABLE Transaction (
    TRANSID VARCHAR(128) NOT NULL,
    TRANSDATE VARCHAR(64),
    TRANSSTATE VARCHAR(64),
    TRANSANSWER TEXT,
    PRIMARY KEY (TRANSID)
);

CREATE TABLE Job (
    JOBIID INT NOT NULL AUTO_INCREMENT,
    JOBID VARCHAR(64),
    JOBNAME VARCHAR(255),
    QUEUE VARCHAR(64),
    RELPRIORITY INT,
    BASEPRIORITY INT,
    PRIORITY INT,
    NUMSUBJOBS INT,
    NUMTASKS INT,
    TASKTYPE VARCHAR(64),
    SCRIPTNAME VARCHAR(64),
    RESOURCES TEXT,
    TASKSTUDY TEXT,
    TASKUSER TEXT,
    PEER TEXT,
    CRDATE VARCHAR(8),
    CRTIME VARCHAR(16),
    STYIUID VARCHAR(64),
    PRIMARY KEY (JOBIID)
);

CREATE TABLE Subjob (
    SUBJOBIID INT NOT NULL AUTO_INCREMENT,
    JOBID VARCHAR(64),
    SUBJOBID VARCHAR(64),
    JOBNAME VARCHAR(255),
    SUBJOBNAME VARCHAR(64),
    RELPRIORITY INT,
    RESOURCES TEXT,
    QUEUE VARCHAR(64),
    NUMTASKS INT,
    PRIORITY INT,
    COMMAND TEXT,
    TASKTYPE VARCHAR(64),
    BASEPRIORITY INT,
    SCRIPTNAME VARCHAR(64),
    PEER TEXT,
    TASKSTUDY TEXT,
    TASKUSER TEXT,
    CRDATE VARCHAR(8),
    CRTIME VARCHAR(16),
    STYIUID VARCHAR(64),
    PRIMARY KEY (SUBJOBIID)
);

CREATE TABLE Task (
    TASKIID INT NOT NULL AUTO_INCREMENT,
    QUEUE VARCHAR(64),
    JOBID VARCHAR(64),
    SUBJOBID VARCHAR(64),
    PRIORITY INT,
    TASKID VARCHAR(64),
    CRDATE VARCHAR(8),
    CRTIME VARCHAR(16),
    JOBNAME VARCHAR(255),
    SCRIPTNAME VARCHAR(64),
    COMMAND TEXT,
    SUBJOBNAME VARCHAR(64),
    TASKTYPE VARCHAR(64),
    BASEPRIORITY INT,
    RELPRIORITY INT,
    RETRYNUM INT,
    RETRYDATE VARCHAR(8),
    RETRYTIME VARCHAR(16),
    RESOURCES TEXT,
    PEER TEXT,
    TASKSTUDY TEXT,
    TASKUSER TEXT,
    TASKFILE VARCHAR(255),
    STYIUID VARCHAR(64),
    PRIMARY KEY (TASKIID)
);

CREATE TABLE SchedulerLog (
    LOGID INT NOT NULL AUTO_INCREMENT,
    LOGEVENTDATE VARCHAR(8),
    LOGEVENTTIME VARCHAR(16),
    LOGSTATE INT,
    ORDERID INT,
    LOGSERVER VARCHAR(64),
    LOGACTION VARCHAR(64),
    LOGTIMEPARENT VARCHAR(64),
    LOGTIMEDIFF INT,
    LOGLOCALDATE VARCHAR(8),
    LOGLOCALTIME VARCHAR(16),
    STYIUID VARCHAR(64),
    DEVPROCID INT,
    DEVICEID INT,
    FACILITYID INT,
    PROCEDUREID INT,
    PATIENTID INT,
    INSURERID INT,
    REFERRERID INT,
    PROCICD9ID INT,
    LOGTABLE VARCHAR(64) NOT NULL DEFAULT '',
    PRIMARY KEY (LOGID),
    KEY LOGDATE (LOGEVENTDATE, LOGEVENTTIME)
);

CREATE TABLE SchedulerLogArchive LIKE SchedulerLog;
ALTER TABLE SchedulerLogArchive MODIFY LOGID INT NOT NULL, DROP INDEX LOGDATE, ADD KEY LOGDATE_A (LOGEVENTDATE, LOGEVENTTIME);

CREATE TABLE SchedulerOrder (
    ORDERID INT NOT NULL AUTO_INCREMENT,
    PATIENTID INT,
    ICD9ID INT,
    DEVPROCID INT,
    PROCEDUREID INT,
    ORDERSTATE INT,
    ORDERACCNO VARCHAR(64),
    ORDSTYDATE VARCHAR(8),
    ORDSTYTIME VARCHAR(16),
    ORDREPDATE VARCHAR(8),
    ORDREPTIME VARCHAR(16),
    ORDAPPDATE VARCHAR(8),
    ORDAPPTIME VARCHAR(16),
    PRIMARY KEY (ORDERID)
);

CREATE TABLE SchedulerPatient (
    PATIENTID INT NOT NULL AUTO_INCREMENT,
    PRIMARY KEY (PATIENTID)
);

CREATE TABLE SchedulerIcd9 (
    ICD9ID INT NOT NULL AUTO_INCREMENT,
    PRIMARY KEY (ICD9ID)
);

CREATE TABLE SchedulerDevProc (
    DEVPROCID INT NOT NULL AUTO_INCREMENT,
    DEVICEID INT,
    PROCEDUREID INT,
    PRIMARY KEY (DEVPROCID)
);

CREATE TABLE SchedulerDevice (
    DEVICEID INT NOT NULL AUTO_INCREMENT,
    FACILITYID INT,
    PRIMARY KEY (DEVICEID)
);

CREATE TABLE SchedulerProcedure (
    PROCEDUREID INT NOT NULL AUTO_INCREMENT,
    PRIMARY KEY (PROCEDUREID)
);

CREATE TABLE SchedulerFacility (
    FACILITYID INT NOT NULL AUTO_INCREMENT,
    PRIMARY KEY (FACILITYID)
);

CREATE TABLE SchedulerOrderReferrer (
    ORDERREFERRERID INT NOT NULL AUTO_INCREMENT,
    ORDERID INT,
    REFERRERID INT,
    PRIMARY KEY (ORDERREFERRERID)
);

CREATE TABLE SchedulerReferrer (
    REFERRERID INT NOT NULL AUTO_INCREMENT,
    REFERRERNAME VARCHAR(255),
    REFERRERPIN VARCHAR(64),
    REFERRERCELLPHONE VARCHAR(64),
    REFERRERADDRESS VARCHAR(255),
    REFERRERCITY VARCHAR(64),
    REFERRERSTATE VARCHAR(64),
    REFERRERPHONE VARCHAR(64),
    REFERRERFAX VARCHAR(64),
    REFERRERFAX2 VARCHAR(64),
    PRIMARY KEY (REFERRERID)
);

CREATE TABLE SchedulerOrderInsurer (
    ORDERINSURERID INT NOT NULL AUTO_INCREMENT,
    ORDERID INT,
    PATIENTINSURERID INT,
    PRIMARY KEY (ORDERINSURERID)
);

CREATE TABLE SchedulerPatientInsurer (
    PATIENTINSURERID INT NOT NULL AUTO_INCREMENT,
    PATIENTID INT,
    INSURERID INT,
    PRIMARY KEY (PATIENTINSURERID)
);

CREATE TABLE SchedulerInsurer (
    INSURERID INT NOT NULL AUTO_INCREMENT,
    PRIMARY KEY (INSURERID)
);

CREATE TABLE SchedulerInter (
    INTERID INT NOT NULL AUTO_INCREMENT,
    PROCEDUREID INT,
    PRIMARY KEY (INTERID)
);

CREATE TABLE SchedulerProcedureIcd9 (
    PROCICD9ID INT NOT NULL AUTO_INCREMENT,
    PROCEDUREID INT,
    ICD9ID INT,
    PRIMARY KEY (PROCICD9ID)
);

CREATE TABLE SchedulerCombProc (
    COMBPROCID INT NOT NULL AUTO_INCREMENT,
    PROCEDUREID INT,
    PRIMARY KEY (COMBPROCID)
);

-- ---------------------------------------------------------------- devices and settings

CREATE TABLE Target (
    ID VARCHAR(64) NOT NULL,
    TYPE VARCHAR(1) NOT NULL DEFAULT '',
    HOST VARCHAR(255),
    HOSTNAME VARCHAR(255),
    PORT INT,
    AE VARCHAR(16),
    PROTOCOL VARCHAR(1) NOT NULL DEFAULT 'T',
    CATEGORYID VARCHAR(16),
    PRIMARY KEY (ID)
);

CREATE TABLE Devserv (
    DEVICE VARCHAR(64) NOT NULL,
    SERVICE VARCHAR(16) NOT NULL,
    PRIMARY KEY (DEVICE, SERVICE)
);

CREATE TABLE Env (
    RIGHTSVERSION INT NOT NULL DEFAULT 0,
    LOGTIMESTAMP VARCHAR(8) NOT NULL DEFAULT ''
);

-- named number sequences (Helper.handleGeneratedNumber)
CREATE TABLE Generated (
    NAME VARCHAR(64) NOT NULL,
    VALUE BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (NAME)
);

-- ---------------------------------------------------------------- field metadata

CREATE TABLE Dcfields (
    ID INT NOT NULL AUTO_INCREMENT,
    COLID VARCHAR(16) BINARY NOT NULL,
    UINAME VARCHAR(255) NOT NULL DEFAULT '',
    DBNAME VARCHAR(64) NOT NULL DEFAULT '',
    VR VARCHAR(32) BINARY NOT NULL DEFAULT '',
    MAXLEN INT NOT NULL DEFAULT 0,
    DICOMTAG VARCHAR(32) NOT NULL DEFAULT '',
    CUSTOMFIELD VARCHAR(64) NOT NULL DEFAULT '',
    ENUMVALS TEXT,
    ISNOTNULL INT NOT NULL DEFAULT 0,
    DEFSORT VARCHAR(8) NOT NULL DEFAULT '',
    MODFLAG VARCHAR(8) NOT NULL DEFAULT '',
    PRIMARY KEY (ID),
    KEY COLID (COLID),
    KEY DBNAME (DBNAME)
);

CREATE TABLE Dctables (
    TABLENAME VARCHAR(64) NOT NULL,
    COLID VARCHAR(16) BINARY NOT NULL,
    AUTO_INC INT NOT NULL DEFAULT 0,
    ID_FIELD INT NOT NULL DEFAULT 0,
    OBSOLETES VARCHAR(64) NOT NULL DEFAULT '',
    KEY TABLENAME (TABLENAME),
    KEY COLID (COLID)
);

CREATE TABLE Dcfldndx (
    TABLENAME VARCHAR(64) NOT NULL,
    NAME VARCHAR(64) NOT NULL,
    NDX VARCHAR(255) NOT NULL DEFAULT '',
    TYPE VARCHAR(16) NOT NULL DEFAULT ''
);

-- database type (INT, FLOAT or CHAR) and display length of each VR
CREATE TABLE Dctypes (
    VR VARCHAR(32) BINARY NOT NULL,
    DBTYPE VARCHAR(16) NOT NULL DEFAULT 'CHAR',
    LENGTH VARCHAR(16) NOT NULL DEFAULT '',
    PRIMARY KEY (VR)
);

INSERT INTO Dcfields (ID, COLID, UINAME, DBNAME, VR, MAXLEN, DICOMTAG) VALUES
(1,'SYUI','Study UID','STYIUID','UI',64,'0020,000d'),
(2,'FLDR','Folder','FOLDER','LO',255,''),
(3,'FLLF','Folder Entry Type','FOLDERLF','CS',1,''),
(4,'SSUI','Source Study UID','SRCSTUDY','UI',64,''),
(5,'PSYU','Order Group UID','PSTYIUID','UI',64,'f215,1076'),
(6,'STDL','Deleted','Dcstudy_D','CS',3,''),
(7,'STAT','Status','MAINST','st',0,'f215,1002'),
(8,'CHGD','Changed','CHANGED','CHGD',16,''),
(9,'PANM','Patient Name','PNAME','PN',64,'0010,0010'),
(10,'PAID','Patient ID','PID','LO',64,'0010,0020'),
(11,'ACCN','Accession No.','ACCNO','SH',16,'0008,0050'),
(12,'DATE','Study Date','STYDATE','DA',16,'0008,0020'),
(13,'DATE','Study Date','STYTIME','TM',16,'0008,0030'),
(14,'MODY','Modality','MODALITY','CS',64,'0008,0060'),
(15,'DSCR','Study Description','STYDESC','LO',64,'0008,1030'),
(16,'NSER','Series','NUMSERIES','IS',0,''),
(17,'NOBJ','Objects','NUMOBJECTS','IS',0,''),
(18,'NIMG','Images','NUMIMAGES','IS',0,''),
(19,'NSRC','Sources','NUMSOURCES','IS',0,''),
(20,'SONR','Order Number','ORDERNUM','LO',64,''),
(21,'THDA','Date','THEDATE','DA',8,''),
(22,'RCDT','Received','RCVDATE','DA',16,''),
(23,'RCDT','Received','RCVTIME','TM',16,''),
(24,'SSIZ','Study Size','SUMSIZE','UL',0,''),
(25,'MSOP','First Object UID','MINSOPIUID','UI',64,''),
(26,'PHRF','Referring Physician','REFPHYSICIAN','PN',64,'0008,0090'),
(27,'PHRD','Reading Physician','READPHYSICIAN','PN',64,'0008,1060'),
(28,'PHPR','Performing Physician','PERFPHYSICIAN','PN',64,'0008,1050'),
(29,'RPPH','Referring Physician Phone','REFPHYSPHONE','SH',16,'0008,0094'),
(30,'SRUI','Series UID','SERIUID','UI',64,'0020,000e'),
(31,'SRNM','Series No.','SERNUM','IS',0,'0020,0011'),
(32,'SRDS','Series Description','SERDESC','LO',64,'0008,103e'),
(33,'OBID','SOP Instance UID','SOPIUID','UI',64,'0008,0018'),
(34,'SPID','SOP Class UID','SOPCLUID','UI',64,'0008,0016'),
(35,'FNAM','File Name','FNAME','LO',255,''),
(36,'IMNM','Image No.','IMGNUM','IS',0,'0020,0013'),
(37,'FRNO','Frames','NUMFRAMES','IS',0,'0028,0008'),
(38,'IMSZ','Object Size','IMGSIZE','UL',0,''),
(39,'IRWS','Rows','IROWS','US',0,'0028,0010'),
(40,'ICLS','Columns','ICOLUMNS','US',0,'0028,0011'),
(41,'ACQD','Acquisition Date','PBACQDATE','DA',16,'0008,0022'),
(42,'ACQD','Acquisition Date','PBACQTIME','TM',16,'0008,0032'),
(43,'CRTR','Instance Creator UID','CREATORUID','UI',64,'0008,0014'),
(44,'RPID','Interpretation UID','SRSOPIUID','UI',64,''),
(45,'RSID','Results ID','RESID','SH',16,'4008,0040'),
(46,'RSUI','Results UID','RESIUID','UI',64,''),
(47,'ITYP','Interpretation Type','ITYPE','CS',16,'4008,0210'),
(48,'ISTA','Interpretation Status','ISTATUS','si',16,'4008,0212'),
(49,'IRDT','Recorded','IRECDATE','DA',16,'0008,0023'),
(50,'IRDT','Recorded','IRECTIME','TM',16,'0008,0033'),
(51,'IAPR','Approved By','IAPPROVE','PN',64,'0040,a075'),
(52,'IADT','Approved','IAPPDATE','DA',16,'0040,a030'),
(53,'IADT','Approved','IAPPTIME','TM',16,'0040,a030'),
(54,'MRID','Report Study UID','SRCSTUDY','UI',64,''),
(55,'WSID','Workstation','WSID','LO',64,''),
(56,'ARCS','Archive Status','ARCHST','IS',0,''),
(57,'RSRC','Resource','RSRC','LO',64,''),
(58,'SYDT','Study Date','STYDATE','DA',8,'0008,0020'),
(59,'PNAM','Patient Name','PNAME','PN',64,'0010,0010'),
(60,'ONUM','Orders','ONUM','IS',0,''),
(61,'LUSR','User','LUSR','LO',64,''),
(62,'LLST','List','LLST','LLST',255,''),
(151,'LITM','Items','LITM','IS',0,''),
(63,'ACPY','Copy','ACPY','LO',64,''),
(64,'ADEL','Purge','ADEL','LO',64,''),
(65,'AEDI','Edit','AEDI','LO',64,''),
(66,'AFAX','Fax','AFAX','LO',64,''),
(67,'TTYP','Task Type','TASKTYPE','LO',64,''),
(68,'TLVL','Task Level','TASKLEVEL','LO',64,''),
(69,'ACTN','Action','ACTION','LO',64,''),
(70,'USID','Initiating User','USERID','LO',64,''),
(71,'MODA','Modality','MODALITY','CS',64,''),
(72,'OSIZ','Object Size','OBJSIZE','UL',0,''),
(73,'URGT','Rights','RIGHTS','ur',255,''),
(74,'DCID','Category ID','CATEGORYID','IS',0,''),
(75,'DCNA','Category','CATEGORYNAME','LO',64,''),
(76,'TTID','Transaction ID','TRANSID','LO',64,''),
(77,'TDAT','Transaction Time','TRANSDATE','LO',16,''),
(78,'TSTA','Transaction State','TRANSSTATE','LO',16,''),
(79,'TANS','Transaction Answer','TRANSANSWER','LT',0,''),
(80,'1JII','Job Entry','JOBIID','IS',0,''),
(81,'1SII','Subjob Entry','SUBJOBIID','IS',0,''),
(82,'1TII','Task Entry','TASKIID','IS',0,''),
(83,'1QUE','Queue','QUEUE','qu',64,''),
(84,'1JID','Job ID','JOBID','ti',64,''),
(85,'1SID','Subjob ID','SUBJOBID','td',64,''),
(86,'1TID','Task ID','TASKID','LO',64,''),
(87,'1PRI','System Priority','PRIORITY','IS',0,''),
(88,'1BPR','Base Priority','BASEPRIORITY','IS',0,''),
(89,'1RPR','Relative Priority','RELPRIORITY','IS',0,''),
(90,'1DAT','Creation Time','CRDATE','DA',16,''),
(91,'1DAT','Creation Time','CRTIME','TM',16,''),
(92,'1JNA','Job Name','JOBNAME','LO',64,''),
(93,'1SNA','Subjob Name','SUBJOBNAME','LO',64,''),
(94,'1SCN','Command Script Name','SCRIPTNAME','LO',64,''),
(95,'1COM','Command','COMMAND','ST',0,''),
(96,'1TYP','Type','TASKTYPE','LO',64,''),
(97,'1RET','Retry Number','RETRYNUM','IS',0,''),
(98,'1RTI','Next Retry Time','RETRYDATE','DA',16,''),
(99,'1RTI','Next Retry Time','RETRYTIME','TM',16,''),
(100,'1RES','Resources','RESOURCES','LT',0,''),
(101,'1PPE','Peer','PEER','LT',64,''),
(102,'1PST','Study UID','TASKSTUDY','LT',64,''),
(103,'1USE','Initiating User','TASKUSER','LT',64,''),
(104,'1SNO','No. of Subjobs','NUMSUBJOBS','tj',0,''),
(105,'1TNO','No. of Tasks','NUMTASKS','tn',0,''),
(106,'TSKF','Task File','TASKFILE','LO',255,''),
(107,'0LID','Log Entry','LOGID','IS',0,''),
(108,'0LED','Log Date','LOGEVENTDATE','DA',16,''),
(109,'0LED','Log Date','LOGEVENTTIME','TM',16,''),
(110,'0LST','Log State','LOGSTATE','os',0,''),
(111,'0LOI','Log Order ID','ORDERID','IS',0,''),
(112,'0LLS','Logging Server','LOGSERVER','LO',64,''),
(113,'0LAC','Log Action','LOGACTION','LO',64,''),
(114,'0LTP','Time Parent Device','LOGTIMEPARENT','LO',64,''),
(115,'0LTD','Time Difference','LOGTIMEDIFF','IS',0,''),
(116,'0LLD','Log Local Date','LOGLOCALDATE','DA',16,''),
(117,'0LLD','Log Local Date','LOGLOCALTIME','TM',16,''),
(118,'0ZID','Order ID','ORDERID','IS',0,''),
(119,'0ZST','Order Status','ORDERSTATE','os',0,''),
(120,'0ZAN','Order Accession No.','ORDERACCNO','SH',16,''),
(121,'0ZYT','Order Study Time','ORDSTYDATE','DA',16,''),
(122,'0ZYT','Order Study Time','ORDSTYTIME','TM',16,''),
(123,'0ZRT','Order Report Time','ORDREPDATE','DA',16,''),
(124,'0ZRT','Order Report Time','ORDREPTIME','TM',16,''),
(125,'0ZAT','Order Approval Time','ORDAPPDATE','DA',16,''),
(126,'0ZAT','Order Approval Time','ORDAPPTIME','TM',16,''),
(127,'0PAI','Patient Entry','PATIENTID','IS',0,''),
(128,'09ID','ICD9 Entry','ICD9ID','IS',0,''),
(129,'0EID','Device Procedure Entry','DEVPROCID','IS',0,''),
(130,'0DID','Device Entry','DEVICEID','IS',0,''),
(131,'0DFA','Device Facility','FACILITYID','IS',0,''),
(132,'0HID','Procedure Entry','PROCEDUREID','IS',0,''),
(133,'0FID','Facility Entry','FACILITYID','IS',0,''),
(134,'0YID','Order Referrer Entry','ORDERREFERRERID','IS',0,''),
(135,'0XID','Referrer Entry','REFERRERID','IS',0,''),
(136,'0XNA','Referrer Name','REFERRERNAME','PN',64,''),
(137,'0XPI','Referrer Physician ID','REFERRERPIN','LO',64,''),
(138,'0XCP','Referrer Cell Phone','REFERRERCELLPHONE','SH',16,''),
(139,'0XOA','Referrer Office Address','REFERRERADDRESS','LO',255,''),
(140,'0XCI','Referrer City','REFERRERCITY','LO',64,''),
(141,'0XST','Referrer State','REFERRERSTATE','LO',64,''),
(142,'0XOP','Referrer Office Phone','REFERRERPHONE','SH',16,''),
(143,'0XOF','Referrer Office Fax','REFERRERFAX','SH',16,''),
(144,'0XF2','Referrer Fax 2','REFERRERFAX2','SH',16,''),
(145,'0QID','Order Insurer Entry','ORDERINSURERID','IS',0,''),
(146,'0BID','Patient Insurer Entry','PATIENTINSURERID','IS',0,''),
(147,'0IID','Insurer Entry','INSURERID','IS',0,''),
(148,'0RID','Procedure Inter Entry','INTERID','IS',0,''),
(149,'0UID','Procedure ICD9 Entry','PROCICD9ID','IS',0,''),
(150,'0CID','Combined Procedure Entry','COMBPROCID','IS',0,'');

INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Dcstudy','SYUI',0,1),
('Dcstudy','FLDR',0,0),
('Dcstudy','FLLF',0,0),
('Dcstudy','SSUI',0,0),
('Dcstudy','PSYU',0,0),
('Dcstudy','STDL',0,0),
('Dcstudy','STAT',0,0),
('Dcstudy','CHGD',0,0),
('Dcstudy','PANM',0,0),
('Dcstudy','PAID',0,0),
('Dcstudy','ACCN',0,0),
('Dcstudy','DATE',0,0),
('Dcstudy','MODY',0,0),
('Dcstudy','DSCR',0,0),
('Dcstudy','NSER',0,0),
('Dcstudy','NOBJ',0,0),
('Dcstudy','NIMG',0,0),
('Dcstudy','NSRC',0,0),
('Dcstudy','SONR',0,0),
('Dcstudy','THDA',0,0),
('Dcstudy','RCDT',0,0),
('Dcstudy','SSIZ',0,0),
('Dcstudy','MSOP',0,0),
('Dcstudy','PHRF',0,0),
('Dcstudy','PHRD',0,0),
('Dcstudy','PHPR',0,0),
('Dcstudy','RPPH',0,0),
('Dcobject','SYUI',0,0),
('Dcobject','SRUI',0,0),
('Dcobject','SRNM',0,0),
('Dcobject','SRDS',0,0),
('Dcobject','OBID',0,1),
('Dcobject','SPID',0,0),
('Dcobject','FNAM',0,0),
('Dcobject','IMNM',0,0),
('Dcobject','FRNO',0,0),
('Dcobject','IMSZ',0,0),
('Dcobject','IRWS',0,0),
('Dcobject','ICLS',0,0),
('Dcobject','ACQD',0,0),
('Dcobject','CRTR',0,0),
('Dcobject_Serie','SYUI',0,1),
('Dcobject_Serie','SRUI',0,1),
('Dcobject_Serie','SRNM',0,0),
('Dcobject_Serie','SRDS',0,0),
('Dcobject_Object','SYUI',0,0),
('Dcobject_Object','SRUI',0,0),
('Dcobject_Object','OBID',0,1),
('Dcobject_Object','SPID',0,0),
('Dcobject_Object','FNAM',0,0),
('Dcobject_Object','IMNM',0,0),
('Dcobject_Object','FRNO',0,0),
('Dcobject_Object','IMSZ',0,0),
('Dcobject_Object','IRWS',0,0),
('Dcobject_Object','ICLS',0,0),
('Dcobject_Object','ACQD',0,0),
('Dcobject_Object','CRTR',0,0),
('Dcreport','SSUI',0,0),
('Dcreport','OBID',0,0),
('Dcreport','RPID',0,1),
('Dcreport','RSID',0,0),
('Dcreport','RSUI',0,0),
('Dcreport','ITYP',0,0),
('Dcreport','ISTA',0,0),
('Dcreport','IRDT',0,0),
('Dcreport','IAPR',0,0),
('Dcreport','IADT',0,0),
('Dcreport_Main','MRID',0,1),
('Cache','SSUI',0,1),
('Cache','WSID',0,1),
('Archive','SYUI',0,1),
('Archive','PANM',0,0),
('Archive','PAID',0,0),
('Archive','MODY',0,0),
('Archive','DATE',0,0),
('Archive','ACCN',0,0),
('Archive','DSCR',0,0),
('Archive','ARCS',0,0),
('QR','SYUI',0,0),
('QR','PANM',0,0),
('QR','PAID',0,0),
('QR','DATE',0,0),
('QR','MODY',0,0),
('QR','ACCN',0,0),
('QR','DSCR',0,0),
('QR','NSER',0,0),
('QR','NOBJ',0,0),
('DICOMDIR','SYDT',0,0),
('DICOMDIR','PNAM',0,0),
('DICOMDIR','PAID',0,0),
('DICOMDIR','ACCN',0,0),
('DICOMDIR','MODY',0,0),
('DICOMDIR','DSCR',0,0),
('DICOMDIR','NSER',0,0),
('DICOMDIR','NOBJ',0,0),
('DICOMDIR','SYUI',0,1),
('Orders','SYUI',0,1),
('Orders','PSYU',0,0),
('Orders','PANM',0,0),
('Orders','PAID',0,0),
('Orders','ACCN',0,0),
('Orders','SONR',0,0),
('Orders','STAT',0,0),
('Orders','DATE',0,0),
('Orders','MODY',0,0),
('Orders','DSCR',0,0),
('Orders','THDA',0,0),
('Orders','ONUM',0,0),
('Lists','LUSR',0,0),
('Lists','LLST',0,0),
('Lists','LITM',0,0),
('Lists','FLDR',0,0),
('Lists','ACPY',0,0),
('Lists','ADEL',0,0),
('Lists','AEDI',0,0),
('Lists','AFAX',0,0),
('Logs','TTYP',0,0),
('Logs','TLVL',0,0),
('Logs','ACTN',0,0),
('Logs','USID',0,0),
('Logs','FNAM',0,0),
('Logs','SYUI',0,0),
('Logs','PANM',0,0),
('Logs','PAID',0,0),
('Logs','ACCN',0,0),
('Logs','DATE',0,0),
('Logs','MODA',0,0),
('Logs','OSIZ',0,0),
('Resource','RSRC',0,0),
('Access','URGT',0,0),
('Devicecat','DCID',1,1),
('Devicecat','DCNA',0,0),
('Transaction','TTID',0,1),
('Transaction','TDAT',0,0),
('Transaction','TSTA',0,0),
('Transaction','TANS',0,0),
('Job','1JII',1,1),
('Job','1JID',0,0),
('Job','1JNA',0,0),
('Job','1QUE',0,0),
('Job','1RPR',0,0),
('Job','1BPR',0,0),
('Job','1PRI',0,0),
('Job','1SNO',0,0),
('Job','1TNO',0,0),
('Job','1TYP',0,0),
('Job','1SCN',0,0),
('Job','1RES',0,0),
('Job','1PST',0,0),
('Job','1USE',0,0),
('Job','1PPE',0,0),
('Job','1DAT',0,0),
('Job','SYUI',0,0),
('Subjob','1SII',1,1),
('Subjob','1JID',0,0),
('Subjob','1SID',0,0),
('Subjob','1JNA',0,0),
('Subjob','1SNA',0,0),
('Subjob','1RPR',0,0),
('Subjob','1RES',0,0),
('Subjob','1QUE',0,0),
('Subjob','1TNO',0,0),
('Subjob','1PRI',0,0),
('Subjob','1COM',0,0),
('Subjob','1TYP',0,0),
('Subjob','1BPR',0,0),
('Subjob','1SCN',0,0),
('Subjob','1PPE',0,0),
('Subjob','1PST',0,0),
('Subjob','1USE',0,0),
('Subjob','1DAT',0,0),
('Subjob','SYUI',0,0),
('Task','1TII',1,1),
('Task','1QUE',0,0),
('Task','1JID',0,0),
('Task','1SID',0,0),
('Task','1PRI',0,0),
('Task','1TID',0,0),
('Task','1DAT',0,0),
('Task','1JNA',0,0),
('Task','1SCN',0,0),
('Task','1COM',0,0),
('Task','1SNA',0,0),
('Task','1TYP',0,0),
('Task','1BPR',0,0),
('Task','1RPR',0,0),
('Task','1RET',0,0),
('Task','1RTI',0,0),
('Task','1RES',0,0),
('Task','1PPE',0,0),
('Task','1PST',0,0),
('Task','1USE',0,0),
('Task','TSKF',0,0),
('Task','SYUI',0,0),
('SchedulerLog','0LID',1,1),
('SchedulerLog','0LED',0,0),
('SchedulerLog','0LST',0,0),
('SchedulerLog','0LOI',0,0),
('SchedulerLog','0LLS',0,0),
('SchedulerLog','0LAC',0,0),
('SchedulerLog','0LTP',0,0),
('SchedulerLog','0LTD',0,0),
('SchedulerLog','0LLD',0,0),
('SchedulerLog','SYUI',0,0),
('SchedulerLog','0EID',0,0),
('SchedulerLog','0DID',0,0),
('SchedulerLog','0FID',0,0),
('SchedulerLog','0HID',0,0),
('SchedulerLog','0PAI',0,0),
('SchedulerLog','0IID',0,0),
('SchedulerLog','0XID',0,0),
('SchedulerLog','0UID',0,0),
('SchedulerOrder','0ZID',1,1),
('SchedulerOrder','0PAI',0,0),
('SchedulerOrder','09ID',0,0),
('SchedulerOrder','0EID',0,0),
('SchedulerOrder','0HID',0,0),
('SchedulerOrder','0ZST',0,0),
('SchedulerOrder','0ZAN',0,0),
('SchedulerOrder','0ZYT',0,0),
('SchedulerOrder','0ZRT',0,0),
('SchedulerOrder','0ZAT',0,0),
('SchedulerPatient','0PAI',1,1),
('SchedulerIcd9','09ID',1,1),
('SchedulerDevProc','0EID',1,1),
('SchedulerDevProc','0DID',0,0),
('SchedulerDevProc','0HID',0,0),
('SchedulerDevice','0DID',1,1),
('SchedulerDevice','0DFA',0,0),
('SchedulerProcedure','0HID',1,1),
('SchedulerFacility','0FID',1,1),
('SchedulerOrderReferrer','0YID',1,1),
('SchedulerOrderReferrer','0ZID',0,0),
('SchedulerOrderReferrer','0XID',0,0),
('SchedulerReferrer','0XID',1,1),
('SchedulerReferrer','0XNA',0,0),
('SchedulerReferrer','0XPI',0,0),
('SchedulerReferrer','0XCP',0,0),
('SchedulerReferrer','0XOA',0,0),
('SchedulerReferrer','0XCI',0,0),
('SchedulerReferrer','0XST',0,0),
('SchedulerReferrer','0XOP',0,0),
('SchedulerReferrer','0XOF',0,0),
('SchedulerReferrer','0XF2',0,0),
('SchedulerOrderInsurer','0QID',1,1),
('SchedulerOrderInsurer','0ZID',0,0),
('SchedulerOrderInsurer','0BID',0,0),
('SchedulerPatientInsurer','0BID',1,1),
('SchedulerPatientInsurer','0PAI',0,0),
('SchedulerPatientInsurer','0IID',0,0),
('SchedulerInsurer','0IID',1,1),
('SchedulerInter','0RID',1,1),
('SchedulerInter','0HID',0,0),
('SchedulerProcedureIcd9','0UID',1,1),
('SchedulerProcedureIcd9','0HID',0,0),
('SchedulerProcedureIcd9','09ID',0,0),
('SchedulerCombProc','0CID',1,1),
('SchedulerCombProc','0HID',0,0);

INSERT INTO Dctypes (VR, DBTYPE, LENGTH) VALUES
('UI','CHAR','64'),
('LO','CHAR','64'),
('CS','CHAR','64'),
('st','INT','64'),
('CHGD','CHAR','64'),
('PN','CHAR','64'),
('SH','CHAR','64'),
('DA','CHAR','64'),
('TM','CHAR','64'),
('IS','INT','64'),
('AM','INT','64'),
('UL','INT','64'),
('US','INT','64'),
('si','CHAR','64'),
('LLST','CHAR','64'),
('ur','CHAR','64'),
('LT','CHAR','64'),
('qu','CHAR','64'),
('ti','CHAR','64'),
('td','CHAR','64'),
('ST','CHAR','64'),
('tj','INT','64'),
('tn','INT','64'),
('os','INT','64');

INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('Dcstudy', 'STUDY', 'STYIUID', 'INDEX'),
('Dcstudy', 'FOLDER', 'FOLDER', 'INDEX'),
('Dcobject', 'STUDYFILE', 'STYIUID,FNAME', 'UNIQUE'),
('Dcobject', 'SOP', 'SOPIUID', 'INDEX'),
('Dcreport', 'REPSTUDY', 'SRCSTUDY', 'INDEX'),
('SchedulerLog', 'LOGDATE', 'LOGEVENTDATE,LOGEVENTTIME', 'INDEX');

-- one row, read and stamped by cases.UpdateRights and cases.ArchiveTables
INSERT INTO Env (RIGHTSVERSION, LOGTIMESTAMP) VALUES (0, '');

-- the categories cases.SetDefaultCategories gives targets: 2 local, 1 all others
INSERT INTO Devicecat (CATEGORYID, CATEGORYNAME) VALUES (1, 'Remote'), (2, 'Local');
