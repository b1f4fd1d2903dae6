/*
 * Extracts a zip archive into a destination folder, which the constructor creates. unzip reads
 * entries in order, checks that each one's resolved path stays inside the destination, then
 * creates folders or copies file bytes; read and write failures are logged and rethrown to the
 * caller.
 */
package com.lanrevel.magcast.helpers;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress{
    private String _zipFile;
    private String _location;

    public Decompress(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;

        // Creates the destination and any missing parents before unzip runs.
        _dirChecker("");
    }

    /**
     * Throws when the archive can't be read or written out, so a partial extraction is not taken
     * for a whole one.
     */
    public void unzip() throws IOException {
        try (FileInputStream fin = new FileInputStream(_zipFile);
             ZipInputStream zin = new ZipInputStream(fin)) {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                File zipEntryDestPath = new File(_location, ze.getName());
                try {
                    // A rejected entry stops the whole extraction without an exception; entries
                    // already written stay on disk and later ones are skipped.
                    ensureZipPathSafety(zipEntryDestPath, _location);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if(ze.isDirectory()) {
                    if(!zipEntryDestPath.isDirectory()) {
                        zipEntryDestPath.mkdirs();
                    }
                } else {
                    // A zip may list a file without an entry for its folder.
                    zipEntryDestPath.getParentFile().mkdirs();
                    try (FileOutputStream fout = new FileOutputStream(zipEntryDestPath)) {
                        byte[] buffer = new byte[1024];
                        int count;
                        // read returns -1 at the end of the current entry, so only this entry's
                        // bytes are copied.
                        while ((count = zin.read(buffer)) > 0) {
                            fout.write(buffer, 0, count);
                        }
                        zin.closeEntry();
                    }
                }

            }
        } catch(Exception e) {
            Log.e("Decompress", "unzip", e);
            // Compiles under throws IOException because the only checked exception left in the try
            // is IOException.
            throw e;
        }

    }

    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }

    private void ensureZipPathSafety(final File outputFile, final String destDirectory) throws Exception {
        String destDirCanonicalPath =
                (new File(destDirectory)).getCanonicalPath();
        String outputFileCanonicalPath = outputFile.getCanonicalPath();

        // The appended separator stops a sibling such as /data/outside/x passing as inside
        // /data/out; an entry ../x under /data/out resolves to /data/x, fails both tests and
        // throws.
        String destDirPrefix = destDirCanonicalPath.endsWith(File.separator)
                ? destDirCanonicalPath
                : destDirCanonicalPath + File.separator;

        if (!outputFileCanonicalPath.equals(destDirCanonicalPath)
                && !outputFileCanonicalPath.startsWith(destDirPrefix)) {
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", destDirCanonicalPath));
        }
    }
}
