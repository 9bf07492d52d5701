/*
 * Serves admin-UI downloads. It returns stored documents, app packages and iOS, Android, Windows
 * Phone and Windows Desktop profiles, each decrypted with a key derived from its owning customer.
 * It also builds XLSX or CSV exports of database report views, and streams a zip of recent server
 * log files straight into the HTTP response. Each download getter reads the current object id from
 * the session, loads the entity through its service, derives the customer key, and wraps the file
 * in a PrimeFaces StreamedContent. Failures add a global error message and yield null, and some
 * also navigate back to the matching list page.
 */
package com.dalvavio.mobilecontrol.server.adminui.util;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.cdi.producer.ReportCreatorServiceProducer;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.CustomerList;
import com.dalvavio.mobilecontrol.server.maintenance.DiagnosticLogger;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocumentService;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.filesystem.FileSystemDAO;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.ReportCreatorService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.enterprise.context.RequestScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.NoResultException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

@RequestScoped
@Named("fileDownloadController")
public class FileDownloadController {

    /**
     * Request parameter names that getReportExportFile reads after copying the request map into
     * the session params; the view, report and type values must be sent under exactly these keys.
     */
    public final static String PARAM_VIEW_NAME = "smc_param_viewName";
    public final static String PARAM_REPORT_NAME = "smc_param_reportName";
    public final static String PARAM_REPORT_TYPE = "smc_param_reportType";

    /**
     * Lowercase substrings matched against lowercased log file names; a file containing any of
     * them is zipped whatever its age, even when its name lacks "log".
     */
    private final static String FILE_NAME_INSTALL_WIZARD_LOG = "install_wizard";
    private final static String FILE_NAME_SMCSVC_INSTALL_LOG = "smcsvc_install";
    private final static String FILE_NAME_PROP_CHECKER_LOG = "property checks report";

    /**
     * Report type values compared case-sensitively with the request parameter; any other value
     * produces no file.
     */
    private final static String REPORT_TYPE_XLSX = "xlsx";
    private final static String REPORT_TYPE_CSV = "csv";

    /**
     * Maximum age of an ordinary log file for the zip, in milliseconds: 3*24*60*60*1000 =
     * 259,200,000, which still fits in int arithmetic before widening to long.
     */
    private final static long ZIPPED_LOGS_AGE = 3 * 24 * 60 * 60 * 1000;// 3 Tage
    @Inject
    private Logger logger;
    @Inject
    private AppService applicationService;
    @Inject
    private FileSystemDAO fileSystemDao;
    @Inject
    private ManagedDocumentService managedDocService;
    @Inject
    private IosProfileService iosProfileService;
    @Inject
    private AndroidProfileService androidProfileService;
    @Inject
    private WinPhoneProfileService winPhoneProfileService;
    @Inject
    private WindowsDesktopProfileService windowsDesktopProfileService;
    @Inject
    private SessionInformation sessionInfo;
    @Inject
    private ReportCreatorServiceProducer rcsp;
    @Inject
    private SessionParams params;
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;
    @Inject
    private CommonResourceProvider commonResourceProvider;
    @Inject
    protected CustomerList customerList;
    @Inject
    protected DiagnosticLogger diagnosticLogger;

    /**
     * Loads the managed document whose id is stored in the session and returns its decrypted
     * content, or null on any failure. A missing document also redirects to the document list.
     */
    public StreamedContent getDocFile() {
        logger.debug("getDocFile()");
        MdmFileInputStream mdmFileInputStream = null;
        Long docId = sessionInfo.getManagedDocumentId();
        StreamedContent file = null;
        // Starts as an empty array so the finally block can always fill it, even when the lookup
        // fails before a key is generated.
        byte[] decryptionKey = new byte[0];
        try {
            ManagedDocument doc = managedDocService.get(docId);

            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(doc.getCustomer().getCustomerId());

            MdmFile mdmFile = doc.getMdmFile();
            mdmFileInputStream = new MdmFileInputStream(mdmFile, decryptionKey,
                    mdmSystemConfiguration.getAesInitVector());
            // The whole decrypted file is read into memory so the decrypting stream can be closed
            // in the finally block while the returned content still has its bytes.
            ByteArrayInputStream bais = new ByteArrayInputStream(IOUtils.toByteArray(mdmFileInputStream));
            file = new DefaultStreamedContent(bais, mdmFile.getMimeType(), mdmFile.getFileName());
        } catch (NoResultException nre) {
            logger.error("could not find managed document with id " + docId, nre);
            Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted",
                    FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/manageddocuments/listManagedDocuments.xhtml");
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error(e);
        } finally {
            // Overwrites the derived key with zeros on every exit path, including the error paths.
            Arrays.fill(decryptionKey, (byte) 0);

            if (mdmFileInputStream != null) {
                mdmFileInputStream.close();
            }
        }

        return file;
    }

    /**
     * Returns the first stored file of the session's current app, decrypted with the customer key.
     * Unlike the other getters it hands the stream from the file system DAO to the content object
     * directly rather than buffering it.
     */
    public StreamedContent getAppFile() {
        logger.debug("getAppFile()");
        Long appId = sessionInfo.getApplicationId();
        StreamedContent file = null;
        byte[] decryptionKey = new byte[0];
        try {
            App app = applicationService.get(appId);

            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(app.getCustomer().getCustomerId());

            // Only index 0 is used. An app with no files throws IndexOutOfBoundsException, which
            // the generic catch turns into an error message and a null result.
            MdmFile mdmFile = app.getMdmFiles().get(0);
            file = new DefaultStreamedContent(fileSystemDao.openInputStream(mdmFile, decryptionKey),
                    mdmFile.getMimeType(), mdmFile.getFileName());
        } catch (NoResultException nre) {
            logger.error("could not find app with id " + appId, nre);
            Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted",
                    FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error(e);
        } finally {
            Arrays.fill(decryptionKey, (byte) 0);
        }
        return file;
    }

    /**
     * Right check for iOS profile downloads; the UI flag is passed through to SecurityUtilities,
     * which decides how a denied call is treated.
     */
    public boolean checkGetIosProfileFile(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_SHOW", methodCallByUi);
    }

    /**
     * Same load, decrypt and buffer steps as getDocFile, preceded by a rights check. Here every
     * failure, whether denied, missing or generic, navigates back to the iOS profile list and
     * returns null; the finally block still wipes the key and closes the stream.
     */
    public StreamedContent getIosProfileFile() {
        logger.debug("getIosProfileFile()");
        if (!checkGetIosProfileFile(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
            return null;
        }
        MdmFileInputStream mdmFileInputStream = null;
        Long iosProfileId = sessionInfo.getIosProfileId();
        StreamedContent file = null;
        byte[] decryptionKey = new byte[0];
        try {
            IosProfile profile = iosProfileService.get(iosProfileId);

            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());

            MdmFile mdmFile = profile.getMdmFile();
            mdmFileInputStream = new MdmFileInputStream(mdmFile, decryptionKey,
                    mdmSystemConfiguration.getAesInitVector());
            ByteArrayInputStream bais = new ByteArrayInputStream(IOUtils.toByteArray(mdmFileInputStream));
            file = new DefaultStreamedContent(bais, mdmFile.getMimeType(), mdmFile.getFileName());
        } catch (NoResultException nre) {
            logger.error("could not find app with id " + iosProfileId, nre);
            Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted",
                    FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
            return null;
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error(e);
            Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
            return null;
        } finally {
            Arrays.fill(decryptionKey, (byte) 0);

            if (mdmFileInputStream != null) {
                mdmFileInputStream.close();
            }
        }
        return file;
    }

    /**
     * Right check for Android profile downloads, with the UI flag handed to SecurityUtilities
     * unchanged.
     */
    public boolean checkGetAndroidProfileFile(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_SHOW", methodCallByUi);
    }

    /**
     * Android variant of the profile download: rights check first, then lookup by the session's
     * Android profile id. Every failure returns to the Android profile list with null.
     */
    public StreamedContent getAndroidProfileFile() {
        logger.debug("getAndroidProfileFile()");
        if (!checkGetAndroidProfileFile(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
            return null;
        }
        MdmFileInputStream mdmFileInputStream = null;
        Long androidProfileId = sessionInfo.getAndroidProfileId();
        StreamedContent file = null;
        byte[] decryptionKey = new byte[0];
        try {
            AndroidProfile profile = androidProfileService.get(androidProfileId);

            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());

            MdmFile mdmFile = profile.getMdmFile();
            mdmFileInputStream = new MdmFileInputStream(mdmFile, decryptionKey,
                    mdmSystemConfiguration.getAesInitVector());
            ByteArrayInputStream bais = new ByteArrayInputStream(IOUtils.toByteArray(mdmFileInputStream));
            file = new DefaultStreamedContent(bais, mdmFile.getMimeType(), mdmFile.getFileName());
        } catch (NoResultException nre) {
            logger.error("could not find app with id " + androidProfileId, nre);
            Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted",
                    FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
            return null;
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error(e);
            Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
            return null;
        } finally {
            Arrays.fill(decryptionKey, (byte) 0);

            if (mdmFileInputStream != null) {
                mdmFileInputStream.close();
            }
        }
        return file;
    }

    /**
     * Right check for Windows Phone profile downloads; the flag is passed to SecurityUtilities.
     */
    public boolean checkGetWinPhoneProfileFile(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_SHOW", methodCallByUi);
    }

    /**
     * Right check for Windows Desktop profile downloads; the flag is passed to SecurityUtilities.
     */
    public boolean checkGetWinDesktopProfileFile(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_SHOW", methodCallByUi);
    }

    /**
     * Windows Phone variant of the profile download, with the same order: rights check, lookup,
     * key derivation, full buffering, then key wipe and stream close in finally.
     */
    public StreamedContent getWinPhoneProfileFile() {
        logger.debug("getWinPhoneProfileFile()");
        if (!checkGetWinPhoneProfileFile(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
            return null;
        }
        MdmFileInputStream mdmFileInputStream = null;
        Long winPhoneProfileId = sessionInfo.getWinPhoneProfileId();
        StreamedContent file = null;
        byte[] decryptionKey = new byte[0];
        try {
            WindowsPhoneProfile profile = winPhoneProfileService.get(winPhoneProfileId);

            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());

            MdmFile mdmFile = profile.getMdmFile();
            mdmFileInputStream = new MdmFileInputStream(mdmFile, decryptionKey,
                    mdmSystemConfiguration.getAesInitVector());
            ByteArrayInputStream bais = new ByteArrayInputStream(IOUtils.toByteArray(mdmFileInputStream));
            file = new DefaultStreamedContent(bais, mdmFile.getMimeType(), mdmFile.getFileName());
        } catch (NoResultException nre) {
            logger.error("could not find app with id " + winPhoneProfileId, nre);
            Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted",
                    FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
            return null;
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error(e);
            Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
            return null;
        } finally {
            Arrays.fill(decryptionKey, (byte) 0);

            if (mdmFileInputStream != null) {
                mdmFileInputStream.close();
            }
        }
        return file;
    }

    /**
     * Windows Desktop variant of the profile download. Every failure sends the user back to the
     * Windows Desktop profile list and returns null.
     */
    public StreamedContent getWinDesktopProfileFile() {
        logger.debug("getWinDesktopProfileFile()");
        if (!checkGetWinDesktopProfileFile(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
            return null;
        }
        MdmFileInputStream mdmFileInputStream = null;
        Long winDesktopProfileId = sessionInfo.getWinDesktopProfileId();
        StreamedContent file = null;
        byte[] decryptionKey = new byte[0];
        try {
            WindowsDesktopProfile profile = windowsDesktopProfileService.get(winDesktopProfileId);

            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());

            MdmFile mdmFile = profile.getMdmFile();
            mdmFileInputStream = new MdmFileInputStream(mdmFile, decryptionKey,
                    mdmSystemConfiguration.getAesInitVector());
            ByteArrayInputStream bais = new ByteArrayInputStream(IOUtils.toByteArray(mdmFileInputStream));
            file = new DefaultStreamedContent(bais, mdmFile.getMimeType(), mdmFile.getFileName());
        } catch (NoResultException nre) {
            logger.error("could not find app with id " + winDesktopProfileId, nre);
            Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted",
                    FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
            return null;
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error(e);
            Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
            return null;
        } finally {
            Arrays.fill(decryptionKey, (byte) 0);

            if (mdmFileInputStream != null) {
                mdmFileInputStream.close();
            }
        }
        return file;
    }

    /**
     * Allows export only with REPORTS_BROWSE and only when the view's MTA-only flag matches
     * whether the user is an MTA working in the MTA account. For example, an MTA in the MTA
     * account asking for an ordinary view gets false, and so does a customer user asking for an
     * MTA-only view.
     */
    public boolean checkGetReportExportFile(boolean methodCallByUi, String viewName) {
        boolean status = SecurityUtilities.hasUserSufficientRights("REPORTS_BROWSE") && // users with this right can list
                // the views
                (!ReportCreatorService.isMtaOnly(viewName) && !sessionInfo.isMtaWorkingInMtaAccount() || // non MTA
                // user cannot export
                // infos from MTA
                ReportCreatorService.isMtaOnly(viewName) && sessionInfo.isMtaWorkingInMtaAccount()); // mta user can

        // export alls infos
        if (!status && !methodCallByUi) {
            // Only non-UI calls are actively rejected; UI callers just get false and handle it
            // themselves.
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Builds a report file from the database view named in the request, using the session's
     * customer and user name. It returns null when rights fail, when the type is blank or unknown,
     * or when generation throws.
     */
    public StreamedContent getReportExportFile() {
        logger.debug("onDownloadReport()");

        // Copies this request's parameters into the session params first; the getAsStringParam
        // calls below read from that copy.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        String viewName = params.getAsStringParam(PARAM_VIEW_NAME);

        if (!checkGetReportExportFile(true, viewName)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return null;
        }

        Long customerId = sessionInfo.getCustomerId();
        // The report name parameter is treated as a message key and localized before it is placed
        // in the report.
        String reportName = Utilities.getLocalizedMessage(params.getAsStringParam(PARAM_REPORT_NAME));
        String reportType = params.getAsStringParam(PARAM_REPORT_TYPE);
        StreamedContent file = null;
        // A blank type skips generation entirely, with no message, and the method returns null.
        if (StringUtils.isNotBlank(reportType)) {
            // Produces names like <viewName>_yyyy-MM-dd_HH-mm-ss.xlsx. The seconds resolution
            // keeps repeated exports of one view distinct unless they fall in the same second.
            String fileName = viewName + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + "."
                    + reportType;
            // A fresh report service is obtained from the producer for each export.
            ReportCreatorService rcs = rcsp.produceReportCreatorService();
            if (REPORT_TYPE_XLSX.equals(reportType)) {
                try {
                    // Only the XLSX path embeds the product logo; the CSV path has none.
                    byte[] logo = commonResourceProvider.getResourceAsBytes("images", "product_logo_export.png");
                    byte[] report = rcs.createXslxReportFromDbView(customerId, viewName, reportName,
                            sessionInfo.getUserName(), logo);
                    file = new DefaultStreamedContent(new ByteArrayInputStream(report),
                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", fileName);
                } catch (Exception e) {
                    // Creation failures are logged and shown as a global message. The caller gets
                    // null.
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                            FacesMessage.SEVERITY_ERROR);
                    logger.warn("could not create xlsx report for customer with id: " + sessionInfo.getCustomerId(), e);
                }
            } else if (REPORT_TYPE_CSV.equals(reportType)) {
                try {
                    byte[] report = rcs.createCsvReportFromDbView(customerId, viewName, reportName,
                            sessionInfo.getUserName());
                    file = new DefaultStreamedContent(new ByteArrayInputStream(report),
                            "text/comma-separated-values", fileName);
                } catch (Exception e) {
                    // Mirrors the XLSX failure handling: global message, warning with the
                    // exception, and a null result.
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                            FacesMessage.SEVERITY_ERROR);
                    logger.warn("could not create csv report for customer with id: " + sessionInfo.getCustomerId(), e);
                }
            }
        }
        // Null here also covers a type other than xlsx or csv, a case that gets no user message.
        return file;
    }

    /**
     * Log download needs DOWNLOAD_SERVER_LOGS and an MTA working in the MTA account. A denied
     * non-UI call is rejected, while a UI call just receives false.
     */
    public boolean checkGetZippedLogFiles(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("DOWNLOAD_SERVER_LOGS")
                && sessionInfo.isMtaWorkingInMtaAccount();
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Writes a zip of selected server log files directly into the servlet response instead of
     * returning StreamedContent. Once streaming starts, JSF is told the response is complete so no
     * page is rendered after the zip.
     */
    public void onDownloadZippedLogFiles() {
        logger.debug("onDownloadZippedLogFiles()");

        if (!checkGetZippedLogFiles(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        // The log directory comes from the server's system property; a null or empty value falls
        // through to the final else and aborts with an error message.
        final String logDirectory = System.getProperty("jboss.server.log.dir");

        if (logDirectory != null && !logDirectory.isEmpty()) {
            File logDir = new File(logDirectory);
            if (!logDir.exists()) {
                logger.error("directory \"" + logDir + "\" does not exist, aborting log download");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }
            // The per-customer diagnostic dump runs only when the customer count is at or below
            // the configured maximum. It runs before the directory is listed.
            if (customerList.countTotalCustomers() <= mdmSystemConfiguration.getMaxCustomerForExtendedLogDownload()) {
                diagnosticLogger.logAllCustomerData();
            } else {
                logger.info("more than " + mdmSystemConfiguration.getMaxCustomerForExtendedLogDownload()
                        + " customers on server, skipping customer diagnostic " + "logger");
            }

            // Selects regular files in the log directory only, without descending into
            // subdirectories.
            File[] fileList = logDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return false;
                    }

                    // Install and property-check logs bypass both the "log" name test and the age
                    // limit.
                    if (file.getName().toLowerCase().contains(FILE_NAME_INSTALL_WIZARD_LOG)
                            || file.getName().toLowerCase().contains(FILE_NAME_SMCSVC_INSTALL_LOG)
                            || file.getName().toLowerCase().contains(FILE_NAME_PROP_CHECKER_LOG)) {
                        // we need some very old files
                        return true;
                    }

                    // Case-insensitive test, so names like "server.LOG" match too.
                    if (!file.getName().toLowerCase().contains("log")) {
                        return false;
                    }

                    // Files last modified more than 259,200,000 ms ago are left out. For example,
                    // a file modified four days ago has an age of about 345,600,000 ms and is
                    // dropped.
                    if ((System.currentTimeMillis() - file.lastModified()) > ZIPPED_LOGS_AGE) {
                        return false;
                    }

                    return true;
                }
            });

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            // The zip name combines the core server FQDN with a timestamp, so downloads from
            // different servers or at different seconds don't collide.
            String fileName = "logs_" + mdmSystemConfiguration.getCoreServerFqdn() + "_" + sdf.format(new Date())
                    + ".zip";

            FacesContext context = FacesContext.getCurrentInstance();
            // The raw servlet response is used so headers and the binary body can be written by
            // hand.
            HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();

            response.setContentType("application/zip");
            response.setHeader("Pragma", "private");
            response.setHeader("Expires", "0");
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            // Forces a save-as download under the generated zip name rather than inline display.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\";");
            response.setHeader("Content-Transfer-Encoding", "binary");

            OutputStream out = null;
            ZipOutputStream zipOut = null;
            try {
                out = response.getOutputStream();
                zipOut = new ZipOutputStream(out);

                // listFiles returns null if the directory cannot be read; the loop is then skipped
                // and an empty zip is still finished and sent.
                if (fileList != null) {
                    for (int i = 0; i < fileList.length; i++) {
                        File file = fileList[i];
                        FileInputStream fis = null;
                        // Each file has its own try block so one unreadable file is logged and
                        // skipped while the others are still zipped.
                        try {
                            fis = new FileInputStream(file);
                            ZipEntry entry = new ZipEntry(file.getName());
                            zipOut.putNextEntry(entry);
                            // Entries are named by file name only, so the zip is flat with no
                            // directory paths.
                            IOUtils.copy(fis, zipOut);
                            // Closed explicitly before closeEntry; the closeQuietly in finally
                            // covers the exception path, and a second close does no harm.
                            fis.close();
                            zipOut.closeEntry();
                        } catch (Exception e) {
                            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                    FacesMessage.SEVERITY_ERROR);
                            logger.warn("could not add file \"" + file.getAbsolutePath() + "\" to zipped logs: "
                                    + e.getMessage());
                            logger.debug(e);
                        } finally {
                            IOUtils.closeQuietly(fis);
                        }
                    }
                }
                // Writes the zip central directory. Without it the archive would be unreadable
                // even though all entry data was sent.
                zipOut.finish();
                if (fileList != null) {
                    // The count is the number of files selected, including any that failed to be
                    // added above.
                    logger.info("returned " + fileList.length + " zipped log files");
                } else {
                    logger.info("returned 0 zipped log files");
                }
            } catch (IOException e) {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not create zipped log files: " + e.getMessage());
                logger.debug(e);
                // The finally block still runs after this return, so the zip stream is closed and
                // the response is marked complete on failure too.
                return;
            } finally {
                IOUtils.closeQuietly(zipOut);
                // Tells JSF to skip rendering because the response body has already been written;
                // without it, page output could be appended to the zip.
                FacesContext.getCurrentInstance().responseComplete();
            }

        } else {
            // Reached when the log directory property is missing or empty; nothing is written to
            // the response, so the page renders normally with the message.
            logger.info("log directory could not be retrieved, aborting log download");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Bean getters expose the parameter name constants to views through the named bean, so pages
     * send values under the same keys that getReportExportFile reads.
     */
    public String getParamViewName() {
        return PARAM_VIEW_NAME;
    }

    public String getParamReportName() {
        return PARAM_REPORT_NAME;
    }

    public String getParamReportType() {
        return PARAM_REPORT_TYPE;
    }
}
