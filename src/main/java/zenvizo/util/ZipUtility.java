/*
 * Expands a gzip file into a plain file.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

public class ZipUtility {

    /**
     * expands a gzip file into outFile
     */
    public static void Gunzip(File gzFile, File outFile) throws IOException {
	try (InputStream in = new GZIPInputStream(new FileInputStream(gzFile))) {
	    // REPLACE_EXISTING overwrites an outFile that is already there; without it, Files.copy
	    // would throw FileAlreadyExistsException.
	    Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
    }
}
