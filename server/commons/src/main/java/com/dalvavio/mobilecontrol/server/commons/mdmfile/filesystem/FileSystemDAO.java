package com.dalvavio.mobilecontrol.server.commons.mdmfile.filesystem;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;

/**
 * Opens the content of stored MDM files for download, from the database segments or, for files kept
 * outside the database, from the customer's object store.
 */
@ApplicationScoped
public class FileSystemDAO implements Serializable {

    private static final long serialVersionUID = 2942037958274506766L;

    /**
     * @param customer      owner of the file
     * @param mdmFile       the file to read
     * @param decryptionKey the key the file segments are encrypted with
     * @return decrypting stream on the file content
     * @throws IOException if the file could not be opened
     */
    public InputStream openInputStream(Customer customer, MdmFile mdmFile, byte[] decryptionKey) throws IOException {
        return new MdmFileInputStream(customer, mdmFile, decryptionKey);
    }
}
