/*
 * Moves aged log files from the server log directory into a dated zip archive and deletes each
 * original once it is stored. archiveLogs checks the configuration and both directories, then
 * calls zip, which walks the log directory recursively and runs each regular file through
 * LogFileFilter before writing it as a flat entry. The archive name and the filter each compute
 * the cutoff as today minus LOGARCHIVER_MAXAGE. A second run on the same day finds the archive
 * already present and writes nothing.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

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

@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors({DebugMethodCallInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class LogArchiver implements Serializable {

	private static final long serialVersionUID = -1299674222765697942L;

	// Age in calendar days: a file qualifies when its last-modified local date is on or before
	// today minus this value, so with 4 a file last touched four days ago is archived and one
	// touched three days ago is not.
	public static final int LOGARCHIVER_MAXAGE = 4;
	public static final String LOGARCHIVER_PREFIX = "logs_";
	public static final String LOGARCHIVER_SUFFIX = "";
	public static final String LOGARCHIVER_DATEFORMAT = "yyyy-MM-dd";
	public static final String LOGARCHIVER_DATEFORMAT_WITH_TIME = "yyyy-MM-dd HH:mm:ss";
	public static final String LOGARCHIVER_LOGFILEPATTERN = ".*log.*";
	public static final long MILLISECONDS_PER_DAY = 86400000; // 24 * 60 * 60 * 1000;
	
	// These are matched case-insensitively as substrings, so any file name that merely contains
	// one of these entries is skipped too.
	private static final String[] EXCLUSIONS = new String[] {"SMCSVC_install.log", "install_wizard.log",
			"Dalvavio Mobile Control System Property Checks Report.txt", "_migration_log.log"};

	@Inject
	private Logger logger;

	@Inject
	private MdmSystemConfiguration config;

	private LogFileFilter logFileFilter = new LogFileFilter(LOGARCHIVER_LOGFILEPATTERN);
	private DateTimeFormatter archiveDateFormat = DateTimeFormatter.ofPattern(LOGARCHIVER_DATEFORMAT);

	public void archiveLogs() throws IOException {

		if (!config.getCoreLogArchiverEnabled()) {
			logger.info("log archive is not enabled, skipping log archiver");
			return;
		}

		// Used only for the log line; the filter and getArchiveFileName each compute the same
		// cutoff on their own.
		LocalDate thresholdDate = LocalDate.now().minusDays(LOGARCHIVER_MAXAGE);

		logger.info("starting log archivation for files older than " + thresholdDate.format(archiveDateFormat) + "...");

		// determine the log directory from system properties
		String logDirectory = System.getProperty("jboss.server.log.dir");
		String archiveDirectoryName = config.getCoreLogArchiverArchiveDir();

		if (archiveDirectoryName == null || archiveDirectoryName.isEmpty()) {
			logger.info("log archive directory could not be retrieved, skipping log archiver");
			return;
		}

		if (logDirectory == null || logDirectory.isEmpty()) {
			logger.info("log directory could not be retrieved, skipping log archiver");
			return;
		}

		// If the directory cannot be created, Files.createFile in zip throws an IOException that
		// propagates to the caller.
		File archiveDirectory = new File(archiveDirectoryName);
		if (!archiveDirectory.exists()) {
			archiveDirectory.mkdirs();
		}
		
		logger.info("fetching log files to be archived");

		// The archive is named after the cutoff date, not after today.
		zip(logDirectory, archiveDirectoryName + "/" + getArchiveFileName());

		logger.info("log archivation done");
	
	}
	
	public void zip(String sourceDirPath, String zipFilePath) throws IOException {

		Path pathToZipFile = java.nio.file.Paths.get(zipFilePath);

		// An existing archive for this cutoff date ends the run with only an error log, and no
		// files are moved or deleted.
		if (!Files.exists(pathToZipFile)) {

			Path zipFile = Files.createFile(pathToZipFile);
			try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(zipFile))) {
				Path pp = Paths.get(sourceDirPath);
				try (Stream<Path> walk = Files.walk(pp)) {
				walk
						.filter(p -> !Files.isDirectory(p)).filter(logFileFilter)
						.forEach(p -> {
							String fileName = p.getFileName().toString();
							
							LocalDateTime lastModified =
									LocalDateTime.ofInstant(Instant.ofEpochMilli(p.toFile().lastModified()), TimeZone.getDefault().toZoneId());
							
							logger.debug("Processing file: " + fileName + "(last modified: " 
									+ lastModified.format(DateTimeFormatter.ofPattern(LOGARCHIVER_DATEFORMAT_WITH_TIME)) + ")");
							
							// Only the bare file name is used, so subdirectories are flattened; a
							// repeated name makes putNextEntry throw a ZipException, which the
							// catch logs, leaving that file in place.
							ZipEntry zipEntry = new ZipEntry(fileName);
							try {
								// Any IOException in these steps jumps past the delete, so a file
								// is removed only after its entry was written and closed.
								zs.putNextEntry(zipEntry);
								zs.write(Files.readAllBytes(p));
								zs.closeEntry();
								
								//remove file
								p.toFile().delete();
								
							} catch (IOException e) {
								logger.error("An error occured while archiving log files", e);
							}
						});
				}
			}
		}else {
			logger.error("Logarchive already exists");
		}
	}
	
	// With LOGARCHIVER_MAXAGE of 4 the result is logs_, then the date four days before today as
	// yyyy-MM-dd, then .zip, since the suffix is empty.
	private String getArchiveFileName() {
		return new StringBuilder()
				.append(LOGARCHIVER_PREFIX)
				.append(LocalDate.now().minusDays(LOGARCHIVER_MAXAGE).format(archiveDateFormat))
				.append(LOGARCHIVER_SUFFIX)
				.append(".zip").toString();
	}
	
	// Accepts a path only if it passes these checks in order: regular file, non-empty, no excluded
	// name, name matches the pattern, last-modified date not after the cutoff, and any yyyy-MM-dd
	// date in the name not after the cutoff.
	static class LogFileFilter implements Predicate<Path> {
		private Pattern pattern;
		
		public LogFileFilter(String namePattern) {
			this.pattern = Pattern.compile(namePattern);
		}

		@Override
		public boolean test(Path path) {
			
			File file = path.toFile();
			Matcher m = pattern.matcher(file.getName());

			// do not consider directories
			if (!file.isFile()) {
				return false;
			}

			// do not consider empty files
			if (file.length() == 0) {
				return false;
			}
			
			// files considered as irrelevant
			for(String excluded : EXCLUSIONS) {
				if(file.getName().toLowerCase().contains(excluded.toLowerCase())) {
					return false;
				}
			}
			
			// consider only log file patterns
			if (!m.matches()) {
				return false;
			}

			// consider only files older than maxAge 
			LocalDate thresholdDate = LocalDate.now().minusDays(LOGARCHIVER_MAXAGE);

			LocalDate lastModified =
					LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), TimeZone.getDefault().toZoneId()).toLocalDate();
			
			// skip files modified after the threshold date
			if (lastModified.isAfter(thresholdDate)) {
				return false;
			}
			
			// if the file name is date-coded (pattern "yyyy-MM-dd") check that date as well
			Pattern r = Pattern.compile(".*(\\d{4}-\\d{2}-\\d{2}).*");
			Matcher dm = r.matcher(file.getName());
			
			if(dm.matches()) {
				LocalDate fileNameDate = LocalDate.parse(dm.group(1));
				if (fileNameDate.isAfter(thresholdDate)) {
					return false;
				}
			}
			
			//passed all of the rules above, so archive this file!
			return true;
		}
	}
}
