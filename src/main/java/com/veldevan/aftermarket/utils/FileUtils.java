/*
 * File helpers for writing text, building zip archives and listing .txt files; the file logger
 * uses them to create directories and collect its log files. All methods share a 1 KB copy buffer.
 * writeStringToFile and the single-file zip methods report success as a boolean, while the list
 * variant swallows its errors.
 */
package com.veldevan.aftermarket.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

public class FileUtils {
    private static final int BUFFER_SIZE = 1024;

    public static final boolean writeStringToFile(String value, File destination) {
        boolean result = false;
        BufferedReader input = null;
        BufferedWriter output = null;

        try {
            // A null destination returns false without touching the file system.
            if (destination == null) {
                return false;
            }

            input = new BufferedReader(new StringReader(value));
            // FileWriter truncates an existing file, so the text replaces the old contents,
            // encoded in the platform default charset.
            output = new BufferedWriter(new FileWriter(destination));
            char[] buffer = new char[BUFFER_SIZE];
            int charsRead;

            // The string is copied in chunks of up to BUFFER_SIZE characters until the reader
            // returns -1.
            while ((charsRead = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
                output.write(buffer, 0, charsRead);
            }

            result = true;
        } catch (Exception ex) {
            // Any failure ends in false, with only the message logged.
            Timber.e(ex.getMessage());
        } finally {
            // Closing both in finally releases them whether or not the copy succeeded.
            IOUtils.close(input);
            IOUtils.close(output);
        }

        return result;
    }

    /**
     * Zips one file into a new archive at zipFilePath that holds a single entry named after the
     * file, and returns false on an I/O error.
     */
    public static boolean writeZipFile(String filePath, String zipFilePath) {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        FileInputStream in = null;
        try {
            // create byte buffer
            byte[] buffer = new byte[BUFFER_SIZE];
            fos = new FileOutputStream(zipFilePath);

            zos = new ZipOutputStream(fos);
            File file = new File(filePath);
            in = new FileInputStream(file);

            // add a new Zip Entry to the ZipOutputStream
            zos.putNextEntry(new ZipEntry(file.getName()));

            // read the file and write to ZipOutputStream
            int len;
            // read returns -1 at end of input, so the > 0 test ends the loop there.
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }

            zos.closeEntry();
            // The streams are closed here so the archive is complete before true is returned;
            // finally closes them again on the failure path.
            in.close();
            zos.close();

            return true;
        } catch (IOException ex) {
            Timber.e(ex.getLocalizedMessage());
            return false;
        } finally {
            IOUtils.close(in);
            IOUtils.close(zos);
            IOUtils.close(fos);
        }
    }

    /**
     * Zips every listed file into one flat archive, naming each entry by the part of its absolute
     * path after the last slash; for example, /cache/logs/a.txt becomes a.txt.
     */
    public static void writeZipFile(List<File> files, String zipFileName) {
        BufferedInputStream in;
        ZipOutputStream out;
        out = null;

        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
            byte[] buffer = new byte[BUFFER_SIZE];

            for (File file : files) {
                in = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()), BUFFER_SIZE);

                try {
                    // Two files with the same name make putNextEntry throw, which ends the loop,
                    // so the later files are left out.
                    out.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1)));
                    int count;

                    while ((count = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // Each input is closed before the next file is opened, even when copying it
                    // fails.
                    in.close();
                }
            }
        } catch (Exception ex) {
            // Failures are silently ignored.
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                    // Failures are silently ignored.
                }
            }
        }
    }

    /**
     * Compresses a single file into a zip archive.
     */
    public static boolean archiveFile(String filePath, String zipFilePath) throws IOException {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        FileInputStream in = null;
        try {
            // create byte buffer
            byte[] buffer = new byte[BUFFER_SIZE];
            fos = new FileOutputStream(zipFilePath);

            // The output is buffered here, so zos.close below is what flushes the remaining bytes
            // of the archive.
            zos = new ZipOutputStream(new BufferedOutputStream(fos));
            File file = new File(filePath);
            in = new FileInputStream(file);

            // add a new Zip Entry to the ZipOutputStream
            zos.putNextEntry(new ZipEntry(file.getName()));

            // read the file and write to ZipOutputStream
            int len;
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }

            // Close the Zip Entry, Input Stream and output stream
            zos.closeEntry();
            in.close();
            zos.close();

            return true;
        } catch (IOException ex) {
            Timber.e(ex.getMessage());
            return false;
        } finally {
            IOUtils.close(in);
            IOUtils.close(zos);
            IOUtils.close(fos);
        }
    }

    public static final void createParentDirectories(final File file) {
        if (file != null) {
            File parent = file.getParentFile();

            if (parent != null && !parent.exists()) {
                // mkdirs also creates intermediate levels; its result is not checked, so a failure
                // shows only when the file itself is opened.
                parent.mkdirs();
            }
        }
    }

    public static List<File> getFilesInDir(File dir) {
        ArrayList<File> fileList = new ArrayList<File>();

        // dir must be an existing directory, because listFiles returns null otherwise and the loop
        // would then fail.
        File listFile[] = dir.listFiles();

        for (int i = 0; i < listFile.length; ++i) {
            // Subdirectories are searched recursively, and only names ending in .txt are
            // collected; other files are not returned.
            if (listFile[i].isDirectory()) {
                fileList.addAll(getFilesInDir(listFile[i]));
            } else if (listFile[i].getName().endsWith(".txt")) {
                fileList.add(listFile[i]);
            }
        }

        return fileList;
    }
}
