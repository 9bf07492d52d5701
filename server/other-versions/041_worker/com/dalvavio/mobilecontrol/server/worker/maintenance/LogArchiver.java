/*
 * Moves old log files below the server log directory into one zip per day and deletes each source
 * once its bytes are written. archiveLogs stops early if archiving is disabled or either directory
 * setting is empty. Otherwise it creates the archive directory when missing and calls zip with a
 * name built from the date LOGARCHIVER_MAXAGE days back. zip walks the whole log tree, keeps the
 * files accepted by LogFileFilter and hands each one to zipFileAndDelete. The filter accepts only
 * non-empty, non-excluded files whose name contains "log" and whose modification date and any
 * yyyy-MM-dd date in the name are on or before the threshold. If that day's zip already exists,
 * nothing is archived.
 */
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

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class LogArchiver implements Serializable {

    /** Serial version uid */
    private static final long serialVersionUID = -1299674222765697942L;

    private static final Logger LOGGER = Logger.getLogger(LogArchiver.class);

    /**
     * Age in days after which log files are included in the archive.
     */
    public static final int LOGARCHIVER_MAXAGE = 4;

    /** Prefix for the archive file name */
    public static final String LOGARCHIVER_PREFIX = "logs_";

    /** Postfix for the archive file name */
    public static final String LOGARCHIVER_SUFFIX = "";

    /** Used in the archive filename */
    public static final String LOGARCHIVER_DATEFORMAT = "yyyy-MM-dd";

    /**
     * Date format including the time of day.
     */
    public static final String LOGARCHIVER_DATEFORMAT_WITH_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * Pattern used to identify log files, if only certain files should be archived.
     */
    public static final String LOGARCHIVER_LOGFILEPATTERN = ".*log.*";

    /**
     * Milliseconds per day
     */
    public static final long MILLISECONDS_PER_DAY = 1000L * 60 * 60 * 24;

    /**
     * Files not to be archived.
     */
    private static final String[] EXCLUSIONS = {
            "SMCSVC_install.log",
            "install_wizard.log",
            "Dalvavio Mobile Control System Property Checks Report.txt",
            "_migration_log.log"
    };


    @Inject
    private MdmSystemConfiguration config;

    /**
     * A single instance is shared by every call; it holds only the compiled name pattern and
     * recomputes the threshold on each test.
     */
    private LogFileFilter logFileFilter = new LogFileFilter(LOGARCHIVER_LOGFILEPATTERN);

    private DateTimeFormatter archiveDateFormat = DateTimeFormatter.ofPattern(LOGARCHIVER_DATEFORMAT);

    /**
     * Create an archive file from old log files.
     * 
     * @throws IOException
     */
    public void archiveLogs() throws IOException {

        if (!config.getCoreLogArchiverEnabled()) {
            LOGGER.info("log archive is not enabled, skipping log archiver");
            return;
        }

        // Today minus 4 days; used here only for the log line, because the filter computes its own
        // threshold.
        final LocalDate thresholdDate = LocalDate.now().minusDays(LOGARCHIVER_MAXAGE);
        LOGGER.info("starting log archivation for files older than " + thresholdDate.format(archiveDateFormat)
                + "...");

        String logDirectory = SystemProperties.JBOSS_LOG_DIR;

        String archiveDirectoryName = config.getCoreLogArchiverArchiveDir();

        if (StringUtils.isEmpty(archiveDirectoryName)) {
            LOGGER.info("log archive directory could not be retrieved, skipping log archiver");
            return;
        }

        if (StringUtils.isEmpty(logDirectory)) {
            LOGGER.info("log directory could not be retrieved, skipping log archiver");
            return;
        }

        // The return value of mkdirs is not checked; if the directory cannot be created,
        // createFile in zip throws an IOException to the caller.
        File archiveDirectory = new File(archiveDirectoryName);

        if (!archiveDirectory.exists()) {
            archiveDirectory.mkdirs();
        }

        LOGGER.info("fetching log files to be archived");

        // The zip path is joined with "/"; with the constants this gives "logs_" plus the
        // threshold date in yyyy-MM-dd plus ".zip".
        zip(logDirectory, archiveDirectoryName + "/" + getArchiveFileName());

        LOGGER.info("log archivation done");
    }

    public void zip(final String sourceDirPath, final String zipFilePath) throws IOException {
        Path pathToZipFile = Paths.get(zipFilePath);
        // The name depends only on the date, so a second run on the same day finds the file, logs
        // an error and leaves every log file in place.
        if (!Files.exists(pathToZipFile)) {
            Path zipFile = Files.createFile(pathToZipFile);
            try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(zipFile));) {
                Path pp = Paths.get(sourceDirPath);
                // Walks every depth below the log directory, and the try closes the stream so
                // directory handles are released.
                try (Stream<Path> paths = Files.walk(pp)) {
                    paths
                        .filter(p -> !Files.isDirectory(p))
                        .filter(logFileFilter)
                        .forEach(p -> zipFileAndDelete(zs, p));
                }
            }
        } else {
            LOGGER.error("Logarchive already exists");
        }
    }

    protected void zipFileAndDelete(final ZipOutputStream zs, final Path filePath) {
        if (filePath == null || filePath.getFileName() == null) {
            LOGGER.debug(filePath + " has no filename, skipping this path entry");
        } else {
            Path fileNamePath = filePath.getFileName();
            LOGGER.debug("Processing file: " + fileNamePath);
            // Entries are named by bare file name, so files with the same name in different
            // subdirectories collide. In that case putNextEntry throws a ZipException, which is
            // caught below, and the second file is neither archived nor deleted.
            ZipEntry zipEntry = new ZipEntry(String.valueOf(fileNamePath));
            try {
                zs.putNextEntry(zipEntry);
                // Reads the whole file into memory before writing it to the entry.
                zs.write(Files.readAllBytes(filePath));
                zs.closeEntry();
                // Deletion comes only after the entry is closed, so a file is never removed before
                // its bytes are in the archive. A failed delete is only logged, and the file stays
                // on disk as well as in the zip.
                if (filePath.toFile().delete()) {
                    LOGGER.debug("deleted " + fileNamePath);
                } else {
                    LOGGER.debug("could not delete " + fileNamePath);
                }
            } catch (IOException e) {
                // The error is logged and the walk continues with the next file. The file that
                // failed is not deleted because the delete step was never reached.
                LOGGER.error(String.format("%s: %s", "An error occured while archiving log files", e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
            }
        }
    }

    /**
     * The date part equals the threshold rather than today, so every run on the same day produces
     * the same name.
     */
    private String getArchiveFileName() {
        return new StringBuilder()
                .append(LOGARCHIVER_PREFIX)
                .append(LocalDate.now().minusDays(LOGARCHIVER_MAXAGE).format(archiveDateFormat))
                .append(LOGARCHIVER_SUFFIX)
                .append(".zip")
                .toString();
    }

    /**
     * Selects log files that are old enough to be archived.
     */
    static class LogFileFilter implements Predicate<Path> {
        private Pattern pattern;

        public LogFileFilter(String namePattern) {
            pattern = Pattern.compile(namePattern);
        }

        @Override
        public boolean test(Path path) {
            File file = path.toFile();

            // The pattern ".*log.*" is case-sensitive and must match the whole name, so a name
            // such as "server.log.1" matches but "SERVER.LOG" does not.
            Matcher m = pattern.matcher(file.getName());
            if (!file.isFile()) {
                // don't zip directories
                return false;
            }

            // Empty files are skipped and therefore never deleted.
            if (file.length() == 0) {
                return false;
            }

            for (String excluded : EXCLUSIONS) {
                // The exclusion check is a case-insensitive substring test, so any name that
                // contains an excluded name anywhere is also kept.
                if (file.getName().toLowerCase().contains(excluded.toLowerCase())) {
                    return false;
                }
            }

            // archive only files that match the log file pattern
            if (!m.matches()) {
                return false;
            }

            // The threshold is recomputed per file, so a walk that crosses midnight uses the later
            // date for the remaining files.
            LocalDate thresholdDate = LocalDate.now().minusDays(LOGARCHIVER_MAXAGE);
            LocalDate lastModified = LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), TimeZone.getDefault().toZoneId()).toLocalDate();

            // With today as day D the threshold is D-4: a file last modified on D-4 is archived,
            // while one modified on D-3 is kept.
            if (lastModified.isAfter(thresholdDate)) {
                return false;
            }

            // don't archive files whose name carries a date newer than the threshold

            final Pattern r = Pattern.compile(".*(\\d{4}-\\d{2}-\\d{2}).*");
            // The greedy leading .* makes group 1 the last yyyy-MM-dd in the name, so that date
            // decides when a name holds two.
            Matcher dm = r.matcher(file.getName());
            if (dm.matches()) {
                LocalDate fileNameDate = LocalDate.parse(dm.group(1));
                if (fileNameDate.isAfter(thresholdDate)) {
                    return false;
                }
            }
            return true;
        }
    }

}
