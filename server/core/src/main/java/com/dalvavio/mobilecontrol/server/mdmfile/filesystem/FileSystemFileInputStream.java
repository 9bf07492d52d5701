package com.dalvavio.mobilecontrol.server.mdmfile.filesystem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * <p>
 * Read stream on a tmp file created by {@link FileSystemDAO}. All access to the
 * encrypted file content is encapsulated in an underlying decrypting stream, so
 * callers only see the decrypted data.
 * </p><p>
 * Closing the stream notifies the {@link FileSystemDAO}, which deletes the tmp file
 * once no stream is open on it any more.
 * </p>
 *
 */
public class FileSystemFileInputStream extends InputStream {
	
	private InputStream cipherIn;

	private FileSystemDAO fileSystemDAO;
	private FileEntry fileEntry;
	
	/*
	 * NOTE: Be aware of padding.
	 */
	public FileSystemFileInputStream(FileSystemDAO fileSystemDAO, FileEntry fileEntry, byte[] initVector) throws IOException {
		// setup cipher
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
		CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(fileEntry.getDecryptionKey()), initVector);
		cipher.init(false, ivAndKey);

		// open stream on tmp file
		this.cipherIn = new CipherInputStream(new FileInputStream(fileEntry.getFilePath()), cipher);
		
		this.fileSystemDAO = fileSystemDAO;
		this.fileEntry = fileEntry;
	}
	
	@Override
	public void close() throws IOException {
		try {
			cipherIn.close();
		} finally {
			fileSystemDAO.closeInputStream(fileEntry);
		}
	}
	
	@Override
	public int read() throws IOException {
		return cipherIn.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return cipherIn.read(b);
	}

	@Override
	public int available() throws IOException {
		return cipherIn.available();
	}

	@Override
	public synchronized void reset() throws IOException {
		cipherIn.reset();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return cipherIn.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return cipherIn.skip(n);
	}

	@Override
	public boolean markSupported() {
		return cipherIn.markSupported();
	}
}
