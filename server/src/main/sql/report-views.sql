-- The database views the admin UI's reports read (ReportCreatorService): report_<name> is filtered by its customerid
-- column, report_all_<name> (all customers) is read by the multi-tenant admin as it is.
CREATE OR REPLACE VIEW report_devices AS
    SELECT g.customerid AS customerid, d.name AS Name, o.platform AS Platform, o.version AS OsVersion,
           d.modelname AS Model, d.deviceowner AS Ownership, d.managed AS Managed, d.compliant AS Compliant,
           d.lastseendate AS LastSeen
    FROM device d JOIN devicegroup g ON g.devicegroupid = d.devicegroupid LEFT JOIN os o ON o.osid = d.osid;
CREATE OR REPLACE VIEW report_all_devices AS SELECT * FROM report_devices;
