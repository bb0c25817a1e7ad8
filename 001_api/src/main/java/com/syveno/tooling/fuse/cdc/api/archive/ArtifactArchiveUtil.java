/*
 * Builds and unpacks zip, tar, tar.gz and gzip files with Commons Compress. When archiving it
 * picks the format from a type string, and when extracting it picks it from the file name suffix.
 * Packing walks a directory tree with fileGlob, names each regular file through buildEntryName so
 * every entry sits under the base directory's name, and streams the files into createArchiveFile's
 * output. Unpacking goes through unGzip and extractArchiveFile, which rejects entries that would
 * land outside the output directory, deletes the archive it read, and returns either the single
 * top-level folder or the output directory. Both paths treat files under a path ending in "/bin"
 * as executable.
 */
package com.syveno.tooling.fuse.cdc.api.archive;

import com.syveno.tooling.fuse.cdc.api.utils.FileUtils;
import com.syveno.tooling.fuse.cdc.api.utils.ObjectUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactArchiveUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ArtifactArchiveUtil.class);

    /**
     * The type strings double as file suffixes: archive appends them after a dot, and unarchive
     * matches names against them with endsWith.
     */
    public static final String ZIP_ARCHIVE_TYPE     = "zip";
    public static final String TAR_ARCHIVE_TYPE     = "tar";
    public static final String TAR_GZIP_ARCHIVE_TYPE = "tar.gz";
    public static final String GZIP_ARCHIVE_TYPE    = "gz";

    /**
     * Dispatches on an exact match of type and returns the file created in output, so any other
     * string, including "ZIP" in upper case, throws UnsupportedOperationException. For zip and tar
     * the input should be a directory, because fileGlob lists nothing for a plain file and the
     * archive then has no entries.
     */
    public static File archive(File input, File output, String type) throws FileNotFoundException, IOException, ArchiveException, CompressorException {
        File answer = null;

        LOG.info("Creating Archive {}.{}", input.getName(), type);

        // Tar.gz takes two steps: input "app" becomes output/app.tar, gzip turns that into
        // output/app.tar.gz, and the intermediate tar is then deleted so only the compressed file
        // remains.
        if (type.equals(TAR_GZIP_ARCHIVE_TYPE)) {
            // Create a tar.gz
            File tar = tar(input, output);
            answer = gzip(tar, output);
            FileUtils.delete(tar);
        } else if (type.equals(GZIP_ARCHIVE_TYPE)) {
            // Create a gzip
            answer = gzip(input, output);
        } else if (type.equals(TAR_ARCHIVE_TYPE)) {
            //Create a tar
            answer = tar(input, output);
        } else if (type.equals(ZIP_ARCHIVE_TYPE)) {
            //Create a zip
            answer = zip(input, output);
        } else {
            // The message names the requested type.
            throw new UnsupportedOperationException(String.format("The Archive with a file type of %s is unsupported", type));
        }

        return answer;
    }

    /**
     * Creates output if it is missing, then chooses the extractor from the name suffix. For a
     * plain .gz it returns the decompressed file; for tar and zip it returns the folder chosen by
     * extractArchiveFile.
     */
    public static File unarchive(File input, File output) throws FileNotFoundException, IOException, ArchiveException, CompressorException {
        File archiveDirectory = null;

        LOG.info("Extracting Archive {}", input.getName());
        
        if (!output.exists()) {
            if (!output.mkdirs()) {
                throw new IOException("Unable to create the output directory: " + output.getAbsolutePath());
            }
        }

        // Order matters here: "app.tar.gz" also ends with "gz", so tar.gz must be tested first.
        // The app.tar produced by unGzip is then untarred, and extractArchiveFile deletes that
        // intermediate tar while the original .tar.gz stays in place.
        if (input.getName().endsWith(TAR_GZIP_ARCHIVE_TYPE)) {
            // Extract a tar.gz
            File tar = unGzip(input, output);
            archiveDirectory = unTar(tar, output);
        } else if (input.getName().endsWith(GZIP_ARCHIVE_TYPE)) {
            // Extract a gzip
            archiveDirectory = unGzip(input, output);
        } else if (input.getName().endsWith(TAR_ARCHIVE_TYPE)) {
            //Extract tar
            archiveDirectory = unTar(input, output);
        } else if (input.getName().endsWith(ZIP_ARCHIVE_TYPE)) {
            //Extract a zip
            archiveDirectory = unZip(input, output); 
        } else {
            // The reported type is the text after the last dot; for a name without a dot, such as
            // "readme", lastIndexOf gives -1, so the whole name is reported.
            throw new UnsupportedOperationException(String.format("The Archive with a file type of %s is unsupported", input.getName().substring(input.getName().lastIndexOf(".") + 1)));
        }

        return archiveDirectory;
    }

    /**
     * Writes the input name plus ".gz" into outputDirectory, so app.tar gives app.tar.gz, and
     * leaves the input untouched. The gzip trailer is written when the compressor stream closes at
     * the end of the try block.
     */
    private static File gzip(File inputFile, File outputDirectory) throws CompressorException, IOException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("  Create GZip file {}.tar.gz in dir {}.", inputFile.getName(), outputDirectory.getAbsolutePath());
        }

        File answer = new File(outputDirectory, inputFile.getName() + "." + GZIP_ARCHIVE_TYPE);

        try (CompressorOutputStream cos = 
                new CompressorStreamFactory().createCompressorOutputStream(CompressorStreamFactory.GZIP, new FileOutputStream(answer));
                FileInputStream fis = new FileInputStream(inputFile)) {

            IOUtils.copy(fis, cos);

            cos.flush();
        }

        return answer;
    }

    private static File unGzip(File inputFile, File outputDir) throws FileNotFoundException, IOException, CompressorException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("  Extract GZip file {} to dir {}.", inputFile.getAbsolutePath(), outputDir.getAbsolutePath());
        }

        // Drops only the last extension, so app.tar.gz becomes app.tar in outputDir. The name must
        // contain a dot, since substring(0, -1) throws.
        File answer = new File(outputDir, inputFile.getName().substring(0, inputFile.getName().lastIndexOf(".")));

        try (CompressorInputStream in = 
                new CompressorStreamFactory().createCompressorInputStream(CompressorStreamFactory.GZIP, new FileInputStream(inputFile));
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(answer))) {

            IOUtils.copy(in, bos);
        }
        
        return answer;
    }

    private static File zip(File inputDirectory, File outputDirectory) throws IOException, ArchiveException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("  Create Zip file {}.zip in dir {}.", inputDirectory.getName(), outputDirectory.getAbsolutePath());
        }

        return createArchiveFile(inputDirectory, outputDirectory, ZIP_ARCHIVE_TYPE);
    }

    private static File unZip(File inputFile, File outputDir) throws IOException, ArchiveException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("  Extract Zip file {} to dir {}.", inputFile.getAbsolutePath(), outputDir.getAbsolutePath());
        }

        // The zip is first copied into outputDir under its own name, because extractArchiveFile
        // deletes the file it reads; only the copy is removed and the caller's zip survives.
        File answer = new File(outputDir, inputFile.getName());
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inputFile));
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(answer))) {

            IOUtils.copy(bis, bos);
        }

        return extractArchiveFile(answer, outputDir, ZIP_ARCHIVE_TYPE);
    }

    private static File tar(File inputDirectory, File outputDirectory) throws ArchiveException, IOException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("  Create Tar file {}.tar in dir {}.", inputDirectory.getName(), outputDirectory.getAbsolutePath());
        }

        return createArchiveFile(inputDirectory, outputDirectory, TAR_ARCHIVE_TYPE);
    }

    private static File unTar(File inputFile, File outputDirectory) throws FileNotFoundException, IOException, ArchiveException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("  Extract Tar file {} to dir {}.", inputFile.getAbsolutePath(), outputDirectory.getAbsolutePath());
        }

        // Unlike unZip, this passes the caller's file straight to extractArchiveFile, so the tar
        // is deleted once its entries are written.
        return extractArchiveFile(inputFile, outputDirectory, TAR_ARCHIVE_TYPE);
    }

    /**
     * Writes outputDirectory/<inputDir name>.<archiveType> and creates outputDirectory first. Only
     * "tar" and "zip" get entries. Each regular file under inputDir becomes one entry, while
     * directories are skipped, so an empty directory leaves no trace in the archive.
     */
    private static File createArchiveFile(File inputDir, File outputDirectory, String archiveType) throws ArchiveException, FileNotFoundException, IOException {

        String fileName = inputDir.getName() + "." + archiveType;
        outputDirectory.mkdirs();
        File answer = new File(outputDirectory, fileName);

        ArchiveStreamFactory archiveStreamFactory = new ArchiveStreamFactory();

        ArchiveOutputStream aos = archiveStreamFactory.createArchiveOutputStream(archiveType, new FileOutputStream(answer));

        List<File> fileList = fileGlob(inputDir);

        for (File file : fileList) {
            // skip the directory entries
            if (!file.isDirectory()) {
                ArchiveEntry ae = null;
                String entryName = buildEntryName(inputDir, file);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("  Adding Entry : {} ", entryName);
                }

                if (LOG.isTraceEnabled()) {
                    LOG.trace("    Entry file location : {}", file.getAbsolutePath());
                }

                // GNU long-name mode lets entry names exceed tar's 100-character name field
                // instead of failing.
                if (archiveType.equals(TAR_ARCHIVE_TYPE)) {
                    ae = new TarArchiveEntry(file, entryName);

                    // The octal modes carry the regular-file type bits 0100000 plus the
                    // permissions. Files whose parent path ends in "/bin" get 750 (rwxr-x---); all
                    // others get 644 (rw-r--r--).
                    if (file.getParentFile().getPath().endsWith("/bin")) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("    Setting executable tar entry mode to 750 {}", ae.getName());
                        }
                        ((TarArchiveEntry)ae).setMode(0100750);
                    } else {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("    Setting tar entry mode to 640 {}", ae.getName());
                        }
                        ((TarArchiveEntry)ae).setMode(0100644);
                    }

                    ((TarArchiveOutputStream)aos).setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
                } else if (archiveType.equals(ZIP_ARCHIVE_TYPE)) {
                    ae = new ZipArchiveEntry(file, entryName);
                }

                aos.putArchiveEntry(ae);

                FileInputStream fis = new FileInputStream(file);
                IOUtils.copy(fis, aos);
                fis.close();
                

                aos.closeArchiveEntry();
            }
        }

        // finish writes the format's closing records, such as the tar end blocks or the zip
        // central directory, before close releases the file.
        aos.flush();
        aos.finish();
        aos.close();

        return answer;
    }

    /**
     * Walks up from the file to the base dir itself, then prefixes the base
     * name. For base "app", app/lib/a.jar gives "app/lib/a.jar" with the platform separator. Every
     * entry starts with the base name, so extraction yields one top-level folder.
     */
    private static String buildEntryName(File archiveBaseDir, File entryFile) {
        String entryName = entryFile.getName();

        // The loop needs entryFile to lie under archiveBaseDir. fileGlob provides that, because
        // every file it returns was listed from inside the base.
        for (File parent =  entryFile.getParentFile(); !parent.equals(archiveBaseDir); parent = parent.getParentFile() ) {
            entryName =  parent.getName() + File.separator + entryName;
        }
        
        entryName = archiveBaseDir.getName() + File.separator + entryName;

        return entryName;
    }

    /**
     * Depth-first listing in which each child is added before its own children, so a directory
     * appears ahead of its contents. A non-directory argument yields an empty list, and siblings
     * keep whatever order listFiles returns.
     */
    private static List<File> fileGlob(File parentDirectory) {
        List<File> fileList = new ArrayList<>();

        if (parentDirectory.isDirectory()) {
            File[] children = parentDirectory.listFiles();

            for (int i = 0; i < children.length; i++) {
                fileList.add(children[i]);
                if (children[i].isDirectory()) {
                    fileList.addAll(fileGlob(children[i]));
                }

            }
        }

        return fileList;
    }

    /**
     * Reads the entries in order from the stream the factory builds for archiveType and writes
     * each one below outputDirectory. It then deletes archiveFile and picks the folder to return.
     */
    private static File extractArchiveFile(File archiveFile, File outputDirectory, String archiveType) throws ArchiveException, FileNotFoundException, IOException {

        ArchiveInputStream ais = new ArchiveStreamFactory().createArchiveInputStream(archiveType, new FileInputStream(archiveFile));

        ArchiveEntry entry = null;
        while ((entry = ais.getNextEntry()) != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("  Extracting Entry : {} ", entry.getName());
            }


            File outputFile = new File(outputDirectory, entry.getName());

            // reject entries that would end up outside the output directory
            String basePath = outputDirectory.getCanonicalPath();
            // Canonical paths resolve ".." and links, so with base /out an entry "../etc/x"
            // becomes /etc/x and is rejected. The appended separator keeps a sibling such as
            // /out2/x from passing a bare prefix test on /out.
            String outputPath = outputFile.getCanonicalPath();
            if (!outputPath.equals(basePath) && !outputPath.startsWith(basePath + File.separator)) {
                throw new IllegalStateException(String.format("Archive entry %s is outside of the output directory.", entry.getName()));
            }

            if (entry.isDirectory()) {
                if (!outputFile.exists()) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("    Creating directory {}", outputFile.getAbsolutePath());
                    }
                    if (!outputFile.mkdirs()) {
                        throw new IllegalStateException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
                    }
                }
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("    Creating file {}.", outputFile.getAbsolutePath());
                }

                // Parent folders are created on demand, since a file entry may come before its
                // directory entry or without one.
                if (!outputFile.getParentFile().exists()) {
                    if (!outputFile.getParentFile().mkdirs()) {
                        throw new IllegalStateException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
                    }
                }

                try (OutputStream outputFileStream = new FileOutputStream(outputFile)) {
                    // The copy stops at the end of the current entry, because the archive stream
                    // reports end of data at each entry boundary until getNextEntry is called.
                    IOUtils.copy(ais, outputFileStream);
                    outputFileStream.flush();
                }

                // files in a bin directory are made executable
                if (outputFile.getParentFile().getPath().endsWith("/bin")) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("    Set owner executable {}",outputFile.getName());
                    }
                    // setExecutable(true) sets only the owner's execute permission.
                    outputFile.setExecutable(true);
                }
            }
        }

        ais.close();
        if (LOG.isDebugEnabled()) {
            LOG.debug("  Deleting the local archive {} ", archiveFile.getName());
        }
        // The archive is deleted before outputDirectory is listed, so a copy or intermediate tar
        // inside it is not counted below.
        FileUtils.delete(archiveFile);

        // Now determine if the extracted archive is within a folder or not
        File[] extractedFiles = outputDirectory.listFiles();
        File extractedArchive = null;

        // If outputDirectory holds exactly one entry and that entry is a directory, for example
        // app/ from entries named app/..., that folder is returned. If anything else sits beside
        // it, including files that were already there, outputDirectory itself is returned.
        if (ObjectUtils.isArrayNotEmpty(extractedFiles) && extractedFiles.length == 1 && extractedFiles[0].isDirectory()) {
            extractedArchive = extractedFiles[0];
        } else {
            extractedArchive = outputDirectory;
        }

        return extractedArchive;
    }
}
