-- Example data of the device client API (README, "Device client API"): the main customer (id 0) and a customer
-- "demo" with one device group; an Android phone (1), an iPad (2) and a Windows laptop (3), each with an enrolment
-- task; the user alice on the phone. Loaded into an empty database by run.sh.
SET SESSION sql_mode = CONCAT(@@sql_mode, ',NO_AUTO_VALUE_ON_ZERO');
-- the values an installed server holds, from which the keys of its encrypted settings and of each customer derive
INSERT INTO mdm_system (insertdate, insertedby, tan, paramkey, value) VALUES (NOW(), 'readme', 0, 'config.core.InitTimestamp',
  '1765900000000'), (NOW(), 'readme', 0, 'config.core.LicenseId', 'installation-1');
INSERT INTO customer (customerid, insertdate, insertedby, tan, description, disabled, externalid, name) VALUES
  (0, NOW(), 'readme', 0, 'the main customer (MTA)', 0, '', 'mta'), (1, NOW(), 'readme', 0, '', 0, '', 'demo');
INSERT INTO compliancecriteriaset (compliancecriteriasetid, insertdate, insertedby, tan, description, name, customerid,
  androidenabled, iosenabled, windesktopenabled, winphoneenabled, androidiotenabled, windowsiotenabled)
  VALUES (1, NOW(), 'readme', 0, '', 'Default', 1, 0, 0, 0, 0, 0, 0);
INSERT INTO devicegroup (devicegroupid, insertdate, insertedby, tan, name, customerid, compliancecriteriasetcorporateid,
  compliancecriteriasetemployeeid) VALUES (1, NOW(), 'readme', 0, 'Default', 1, 1, 1);
INSERT INTO os (osid, insertdate, insertedby, tan, name, platform, version) VALUES
  (1, NOW(), 'readme', 0, 'Android', 'android', '9'), (2, NOW(), 'readme', 0, 'iOS', 'ios', '12.0'),
  (3, NOW(), 'readme', 0, 'Windows', 'windowsdesktop', '10.0');
INSERT INTO device (deviceid, insertdate, insertedby, tan, complianceviolationseverity, compliant, deviceowner, easstate,
  managed, nacstate, name, smestate, devicegroupid, osid) VALUES
  (1, NOW(), 'readme', 0, 'NOT_COMPLIANT_SEVERITY_LOW', 0, 'corporate', 'DENIED_BY_COMPLIANCE', 'enrolling',
   'DENIED_BY_COMPLIANCE', 'phone', 'DENIED_BY_COMPLIANCE', 1, 1);
INSERT INTO transition (transitionid, insertdate, insertedby, tan, status, transitioncreator, transitiontype, customerid,
  deviceid) VALUES (1, NOW(), 'readme', 0, 2, 'admin', 'enroll', 1, 1);
INSERT INTO transition_property (transitionid, propertykey, insertdate, insertedby, tan, value) VALUES
  (1, 'enrollmentToken', NOW(), 'readme', 0, 'TOKEN1'), (1, 'enrollmentEmail', NOW(), 'readme', 0, 'alice@example.com');
INSERT INTO device (deviceid, insertdate, insertedby, tan, complianceviolationseverity, compliant, deviceowner, easstate,
  managed, nacstate, name, smestate, devicegroupid, osid) VALUES
  (2, NOW(), 'readme', 0, 'NOT_COMPLIANT_SEVERITY_LOW', 0, 'corporate', 'DENIED_BY_COMPLIANCE', 'enrolling',
   'DENIED_BY_COMPLIANCE', 'ipad', 'DENIED_BY_COMPLIANCE', 1, 2),
  (3, NOW(), 'readme', 0, 'NOT_COMPLIANT_SEVERITY_LOW', 0, 'corporate', 'DENIED_BY_COMPLIANCE', 'enrolling',
   'DENIED_BY_COMPLIANCE', 'laptop', 'DENIED_BY_COMPLIANCE', 1, 3);
INSERT INTO transition (transitionid, insertdate, insertedby, tan, status, transitioncreator, transitiontype, customerid,
  deviceid) VALUES (11, NOW(), 'readme', 0, 2, 'admin', 'enroll', 1, 2), (21, NOW(), 'readme', 0, 2, 'admin', 'enroll', 1, 3);
INSERT INTO users (discriminator, userid, insertdate, insertedby, tan, displayname, email, firstname, lastname, customerid)
  VALUES (1, 1, NOW(), 'readme', 0, 'Alice Example', 'alice@example.com', 'Alice', 'Example', 1);
INSERT INTO internaluser (failedloginattempts, loginname, password, userid) VALUES (0, 'alice', '', 1);
UPDATE device SET userid = 1 WHERE deviceid = 1;
UPDATE devicegroup SET autoenrollmentenabled = 1, autoenrollmenturl = 'https://127.0.0.1/client-api/auto-enrollment/1/3f2b8c1e-6a4d-4e0b-9c7f-1d2e3f4a5b6c' WHERE devicegroupid = 1;
INSERT INTO customerproperty (customerid, propertykey, insertdate, insertedby, tan, type, value) VALUES
  (1, 'scep.serverURL', NOW(), 'readme', 0, 'internal', 'http://127.0.0.1:8080/client-api/scep/1'),
  (1, 'scep.useHttpProxy', NOW(), 'readme', 0, 'internal', 'false');
-- an Android app of customer demo (app 5, its revision 6) that a device can ask to install managed
INSERT INTO managedobject (discriminator, managedobjectid, insertdate, insertedby, tan, checksum, description,
  managedobjecttype, name, revision, version, customerid) VALUES (0, 5, NOW(), 'readme', 0, 'mail-1', '', 'app', 'Mail', 1, '1.0', 1);
INSERT INTO app (apptype, identifier, managed, managedobjectid) VALUES ('androidFile', 'com.example.mail', 1, 5);
INSERT INTO managedobjectcustomerrel (customerid, managedobjectid, insertdate, insertedby, tan) VALUES (1, 5, NOW(), 'readme', 0);
INSERT INTO managedobjectrevision (discriminator, managedobjectrevisionid, insertdate, insertedby, tan, checksum, description,
  managedobjectid, managedobjecttype, name, revision, revisionaction, version, customerid)
  VALUES (0, 6, NOW(), 'readme', 0, 'mail-1', '', 5, 'app', 'Mail', 1, 'created', '1.0', 1);
INSERT INTO apprevision (apptype, identifier, managed, managedobjectrevisionid) VALUES ('androidFile', 'com.example.mail', 1, 6);
