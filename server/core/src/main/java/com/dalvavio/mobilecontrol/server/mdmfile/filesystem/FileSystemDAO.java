package com.dalvavio.mobilecontrol.server.mdmfile.filesystem;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jboss.logging.Logger;

/**
 * <p>
 * Provides input streams on the content of an {@link MdmFile}. The content is
 * stored encrypted in segments within the database; to read it quickly, it is
 * decrypted once and written to a tmp file, encrypted again with a random key.
 * </p><p>
 * The tmp files are tracked as {@link FileEntry} objects and deleted when no
 * stream is open on them any more or when they have not been accessed for a while.
 * The decryption of a tmp file is done by {@link FileSystemFileInputStream}.
 * </p>
 *
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@ApplicationScoped
@Interceptors({DebugMethodCallInterceptor.class})
public class FileSystemDAO implements Serializable {
	
	private static final long serialVersionUID = 2942037958274506765L;

	@Inject
	Logger logger;
	
	@Inject
	MdmSystemConfiguration config;
	
	@PersistenceContext
	EntityManager em;
	
	File tmpDir = null;
	
	Map<Long, FileEntry> tmpFileEntries; 
	
	SecureRandom random;
	
	@PostConstruct
	public void init() {
		Security.addProvider(new BouncyCastleProvider());
		
		String tmpDirPath = System.getProperty("jboss.server.temp.dir") + "/smcfiledata";
		logger.debug("tmp file data directory is \"" + tmpDirPath + "\"");
		tmpDir = new File(tmpDirPath);
		tmpDir.mkdirs();
		
		random = new SecureRandom();
		
		tmpFileEntries = new HashMap<Long, FileEntry>();
		clearTmpDir();
	}
	
	@PreDestroy
	public void preDestroy() {
		tmpFileEntries.clear();
	}
	
	/**
	 * Creates an AES decrypting Input Stream on the content of the given file.
	 *
	 * On first access the content is read from the database, decrypted with the given key
	 * and stored encrypted with a random session key in a tmp file. Further streams share
	 * this tmp file until it is deleted.
	 *
	 * @param mdmFile the file to read
	 * @param decryptionKey the key the file segments are encrypted with in the database
	 * @return decrypting stream on the tmp file
	 * @throws IOException if the tmp file could not be created or opened
	 */
	public InputStream openInputStream(MdmFile mdmFile, byte[] decryptionKey) throws IOException {
		InputStream in = null;
		FileEntry entry = null;

		synchronized(tmpFileEntries) {
			entry = tmpFileEntries.get(mdmFile.getMdmFileId());
			if (entry == null) {
				entry = createNewFileEntry(mdmFile, decryptionKey);
				tmpFileEntries.put(mdmFile.getMdmFileId(), entry);
			}
			entry.setLastAccess(new Date());
			entry.setNumberOfOpenStreams(entry.getNumberOfOpenStreams() + 1);
		}
		in = new FileSystemFileInputStream(this, entry, config.getAesInitVector());
		return in;
	}
	
	void closeInputStream(FileEntry entry) throws IOException {
		logger.debug("closeInputStream()");
		synchronized(tmpFileEntries) {
			entry.setNumberOfOpenStreams(entry.getNumberOfOpenStreams() - 1);
			if (entry.getNumberOfOpenStreams() < 1) {
				File tmpFile = new File(entry.getFilePath());
				if (!tmpFile.delete()) {
					logger.error("could not delete unused tmp file \"" + entry.getFilePath() + "\"");
				}
				tmpFileEntries.remove(entry.getMdmFileId());
			}
		}
	}

	/**
	 * <p>
	 * Creates tmp file with {@link FileEntry} and returns it.
	 * </p><p>
	 * <b>NOTE: Not responsible for thread safety. Must be invoked in a synchronized code block!</b>
	 * </p>
	 * @param mdmFile the file whose content is written to the tmp file
	 * @param mdmFileDecryptionKey the key the file segments are encrypted with in the database
	 * @return the entry describing the new tmp file
	 * @throws IOException if the tmp file could not be written
	 */
	private FileEntry createNewFileEntry(MdmFile mdmFile, byte[] mdmFileDecryptionKey) throws IOException {
		logger.debug("createNewFileEntry()");
		byte[] decryptionKey = new byte[32];
		// read initVector
		byte[] initVector = config.getAesInitVector();
		// generate random session key
		random.nextBytes(decryptionKey);

		// Create a new tmp file
		File tmpFile = File.createTempFile("smcData_", ".tmp", tmpDir);
		FileEntry entry = new FileEntry(tmpFile.getAbsolutePath(), decryptionKey, mdmFile.getMdmFileId());

		// write encoding stream into tmp file
		OutputStream out = null;
		try {
			// setup cipher
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
			CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(decryptionKey), config.getAesInitVector());
			cipher.init(true, ivAndKey);

			// open stream on tmp file
			out = new BufferedOutputStream(new CipherOutputStream(new FileOutputStream(tmpFile), cipher), 10240);

			// write data to cipher stream (which writes encoded data to tmp file)
			TypedQuery<byte[]> tq1 = em.createNamedQuery("MdmFile.selectSegmentData", byte[].class);
			tq1.setParameter("param1", mdmFile.getMdmFileId());

			int currentIndex = 0;
			long transfered = 0;
			while(transfered < mdmFile.getSize()) {
				tq1.setParameter("param2", currentIndex);
				byte[] result = tq1.getSingleResult();
				em.clear();
				result = AES.decrypt(result, mdmFileDecryptionKey, initVector);
				
				out.write(result);
				out.flush();
				transfered += result.length;
				currentIndex += 1;
			}
		} catch (Exception e) {
			throw new IOException("could not write encrypted file system file for " + mdmFile, e);
		} finally {
			IOUtils.closeQuietly(out);
		}

		return entry;
	}

	/**
	 * Drops entries that have not been accessed within the configured max access age
	 * and deletes all files in the tmp directory that belong to no remaining entry.
	 */
	@Schedule(minute = "*/3", second = "35", hour = "*", persistent = false)
	private void clearTmpDir() {
		synchronized(tmpFileEntries) {
			long maxLastAccess = System.currentTimeMillis()-config.getConfigFileSystemMaxAccessAge();
			Collection<FileEntry> entries = tmpFileEntries.values();
			for (Iterator<FileEntry> it = entries.iterator(); it.hasNext();) {
				FileEntry entry = it.next();
				if (entry.getLastAccess().getTime() < maxLastAccess) {
					logger.info("last access for file \"" + entry.getFilePath() + "\" is older than " + new Date(maxLastAccess) + " deleting file on file system");
					it.remove();
				}
			}
			File fileList[] = tmpDir.listFiles();
	
			if (fileList != null) {
				for (File file : fileList) {
					boolean found = false;
					for (FileEntry entry : tmpFileEntries.values()) {
						if (file.getAbsolutePath().equals(entry.getFilePath())) {
							found = true;
							break;
						}
					}
					if (!found) {
						logger.info("delete unused file \"" + file.getAbsolutePath() + "\"");
						if (!file.delete()) {
							logger.error("could not delete unused tmp file \"" + file.getAbsolutePath() + "\"");
						}
					}
				}
			}
		}
	}
}
