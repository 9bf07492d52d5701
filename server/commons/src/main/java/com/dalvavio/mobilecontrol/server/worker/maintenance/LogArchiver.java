package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Container-managed concurrency defaults to a write lock, so calls on this singleton run one at a
 * time.
 */
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors({
        DebugMethodCallInterceptor.class
})
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class LogArchiver implements Serializable
{
    private static final long serialVersionUID = -1299674222765697942L;

    private static final Logger LOGGER = Logger.getLogger(LogArchiver.class);

    public static final int LOGARCHIVER_MAXAGE = 4;

    public static final String LOGARCHIVER_PREFIX = "logs_";

    public static final String LOGARCHIVER_SUFFIX = "";

    public static final String LOGARCHIVER_DATEFORMAT = "yyyy-MM-dd";

    public static final String LOGARCHIVER_DATEFORMAT_WITH_TIME = "yyyy-MM-dd HH:mm:ss";

    public static final String LOGARCHIVER_LOGFILEPATTERN = ".*log.*";

    public static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

    // Matched case-insensitively as substrings of the file name.
    private static final String[] EXCLUSIONS = new String[]{"SMCSVC_install.log",
                                                            "install_wizard.log",
                                                            "Dalvavio Mobile Control System Property Checks Report.txt",
                                                            "_migration_log.log"
    };

    @Inject
    private MdmSystemConfiguration config;

    private LogFileFilter logFileFilter = new LogFileFilter(LOGARCHIVER_LOGFILEPATTERN);

    private DateTimeFormatter archiveDateFormat = DateTimeFormatter.ofPattern(LOGARCHIVER_DATEFORMAT);

    /**
     * Archives the log files older than the archive threshold into a zip file in the configured archive directory.
     *
     * @throws IOException if the files could not be walked or the archive could not be written
     */
    public void archiveLogs() throws IOException
    {
        if (!config.getCoreLogArchiverEnabled())
        {
            LOGGER.info("log archive is not enabled, skipping log archiver");
            return;
        }

        // Files last modified on or before this date are archived. For example, the 10th of a
        // month gives a threshold of the 6th.
        LocalDate thresholdDate = LocalDate.now().minusDays(LogArchiver.LOGARCHIVER_MAXAGE);
        LOGGER.info("starting log archivation for files older than "
                + thresholdDate.format(archiveDateFormat) + "...");

        final String logDirectory = SystemProperties.JBOSS_LOG_DIR;
        final String archiveDirectoryName = config.getCoreLogArchiverArchiveDir();

        // Both directories must be set, otherwise nothing is archived or deleted.
        if (archiveDirectoryName == null || archiveDirectoryName.isEmpty())
        {
            LOGGER.info("log archive directory could not be retrieved, skipping log archiver");
            return;
        }

        if (logDirectory == null || logDirectory.isEmpty())
        {
            LOGGER.info("log directory could not be retrieved, skipping log archiver");
            return;
        }

        File archiveDirectory = new File(archiveDirectoryName);

        if (!archiveDirectory.exists())
        {
            archiveDirectory.mkdirs();
        }

        LOGGER.info("fetching log files to be archived");
        // The archive is named after the threshold date, for example logs_yyyy-MM-dd.zip. That
        // gives one archive per day.
        this.zip(logDirectory, archiveDirectoryName + "/" + getArchiveFileName());
        LOGGER.info("log archivation done");
    }

    /**
     * Compress the matching log files of the given directory (and its subdirectories) in a zip file
     * and delete them afterwards
     *
     * @param sourceDirPath source dir path
     * @param zipFilePath   zip file path
     * @throws IOException - I/O exception
     */
    @SuppressWarnings("ConstantConditions")
    public void zip(String sourceDirPath, String zipFilePath) throws IOException
    {
        Path pathToZipFile = Paths.get(zipFilePath);

        // If today's archive already exists, no file is zipped or deleted, so a second run on the
        // same day does nothing.
        if (!Files.exists(pathToZipFile))
        {
            Path zipFile = Files.createFile(pathToZipFile);
            try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(zipFile)))
            {
                Path pp = Paths.get(sourceDirPath);
                // The walk recurses into subdirectories. Only files accepted by the filter are
                // zipped, and each is deleted afterwards.
                try (Stream<Path> walk = Files.walk(pp)) {
                walk
                        .filter(p -> !Files.isDirectory(p))  // No dir entries are needed
                        .filter(logFileFilter)
                        .forEach(p -> zipFileAndDelete(zs, p));
                }
            }
        }
        else
        {
            LOGGER.error("Logarchive already exists");
        }
    }

    /**
     * @param zs      ZipOutputStream to collect the zip entries inside
     * @param filepath Path pointing to the file to be added to the zip archive and then deleted
     */
    private void zipFileAndDelete(ZipOutputStream zs, Path filepath)
    {

        // Skips paths without a file name component, such as a root path.
        if (filepath == null || filepath.getFileName() == null)
        {
            LOGGER.debug(filepath + " has no filename, skipping this path entry");
            return;
        }

        Path fileNamePath = filepath.getFileName();

        if (fileNamePath == null)
        {
            LOGGER.debug(filepath + " has no filename, skipping this path entry");
            return;
        }

        LocalDateTime lastModified = LocalDateTime.ofInstant(Instant.ofEpochMilli(filepath.toFile().lastModified()), TimeZone.getDefault().toZoneId());

        LOGGER.debug("Processing file: " + fileNamePath.toString()
                + "(last modified: " + lastModified.format(DateTimeFormatter.ofPattern(LOGARCHIVER_DATEFORMAT_WITH_TIME)) + ")");

        // The entry holds only the file name, so subdirectories are flattened. A repeated name
        // makes putNextEntry throw a ZipException, which is caught below and leaves that file in
        // place.
        ZipEntry zipEntry = new ZipEntry(fileNamePath.toString());
        try
        {
            // The file is deleted only after its entry is fully written. A failed delete is only
            // logged, and the file stays in the archive and on disk.
            zs.putNextEntry(zipEntry);
            zs.write(Files.readAllBytes(filepath));
            zs.closeEntry();

            if (filepath.toFile().delete())
            {
                LOGGER.debug("deleted " + fileNamePath);
            }
            else
            {
                LOGGER.debug("could not delete " + fileNamePath);
            }
        }
        catch (IOException e)
        {
            // The error is logged and the walk continues with the next file.
            LOGGER.error(String.format("%s: %s", "An error occured while archiving log files", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }
    }

    private String getArchiveFileName()
    {
        return new StringBuilder().append(LOGARCHIVER_PREFIX)
                .append(LocalDate.now().minusDays(LOGARCHIVER_MAXAGE).format(archiveDateFormat))
                .append(LOGARCHIVER_SUFFIX)
                .append(".zip")
                .toString();
    }

    // Accepts a path for archiving only when it passes every check below.
    static class LogFileFilter implements Predicate<Path>
    {
        private Pattern pattern;

        public LogFileFilter(String namePattern)
        {
            pattern = Pattern.compile(namePattern);
        }

        /**
         * Tests if a specified Path should be included in a file list to be archived
         *
         * @param path the path to be tested
         * @return true if and only if the path should be included
         */
        @SuppressWarnings("OverlyComplexBooleanExpression")
        @Override
        public boolean test(Path path)
        {
            File file = path.toFile();

            // we don't need to archive files where the name
            // does not match the configured pattern
            Matcher m = pattern.matcher(file.getName());

            // Directories and other non-regular files are never archived.
            if (!file.isFile())
            {
                return false;
            }

            // do not consider empty files
            if (file.length() == 0)
            {
                return false;
            }

            for (String excluded : EXCLUSIONS)
            {
                // check whether we should exclude a file from archiving
                if (file.getName().toLowerCase().contains(excluded.toLowerCase()))
                {
                    return false;
                }
            }

            // The pattern must match the whole name and is case-sensitive. With ".*log.*",
            // "server.log" matches but "SERVER.LOG" does not.
            if (!m.matches())
            {
                return false;
            }

            // Files modified after the threshold date are kept.
            LocalDate thresholdDate = LocalDate.now().minusDays(LOGARCHIVER_MAXAGE);
            LocalDate lastModified = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(file.lastModified()),
                    TimeZone.getDefault().toZoneId()).toLocalDate();

            // we don't want to archive files that are younger than our archive threshold
            if (lastModified.isAfter(thresholdDate))
            {
                return false;
            }

            // we don't want to archive files where the inner file timestamp is younger than our archive threshold
            Pattern r = Pattern.compile(".*(\\d{4}-\\d{2}-\\d{2}).*");
            // Greedy matching picks the last yyyy-MM-dd in the name. A file whose name carries a
            // date after the threshold is kept even if it was modified earlier.
            Matcher dm = r.matcher(file.getName());
            if (dm.matches()) {
                LocalDate fileNameDate = LocalDate.parse(dm.group(1));
                if (fileNameDate.isAfter(thresholdDate))
                {
                    return false;
                }
            }

            return true;
        }
    }
}
