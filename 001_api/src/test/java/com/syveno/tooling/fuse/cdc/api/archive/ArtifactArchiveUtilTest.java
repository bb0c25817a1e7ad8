package com.syveno.tooling.fuse.cdc.api.archive;

import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.files;
import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.read;
import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArtifactArchiveUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void roundTripsFoldersAsZipTarAndTarGzAndAFileAsGz() throws Exception {
        File input = new File(tmp.getRoot(), "in/karaf-1.0");
        write(new File(input, "bin/start"), "#!/bin/sh\n");
        write(new File(input, "etc/app.cfg"), "a=b\n");
        write(new File(input, "system/g/a/1.0/a-1.0.jar"), "jar");
        for (String type : new String[] { "zip", "tar", "tar.gz" }) {
            File packed = tmp.newFolder("packed-" + type);
            File archive = ArtifactArchiveUtil.archive(input, packed, type);
            assertArrayEquals(type, new String[] { "karaf-1.0." + type }, packed.list());

            File output = tmp.newFolder("out-" + type);
            File folder = ArtifactArchiveUtil.unarchive(archive, output);

            assertArrayEquals(type, new String[] { "karaf-1.0" }, output.list());
            assertEquals(new File(output, "karaf-1.0"), folder);
            assertEquals(type, files(input), files(folder));
            assertEquals("jar", read(new File(folder, "system/g/a/1.0/a-1.0.jar")));
            assertTrue(type, new File(folder, "bin/start").canExecute());
            assertFalse(type, new File(folder, "etc/app.cfg").canExecute());
        }

        File gz = ArtifactArchiveUtil.archive(new File(input, "etc/app.cfg"), tmp.newFolder("packed-gz"), "gz");
        assertEquals("app.cfg.gz", gz.getName());
        File file = ArtifactArchiveUtil.unarchive(gz, tmp.newFolder("out-gz"));
        assertEquals("a=b\n", read(file));
        assertEquals("app.cfg", file.getName());
    }

    @Test
    public void rejectsUnsupportedTypesByName() throws Exception {
        final File output = tmp.newFolder("out");
        assertEquals("The Archive with a file type of 7z is unsupported", assertThrows(UnsupportedOperationException.class,
                () -> ArtifactArchiveUtil.archive(tmp.newFolder("apache-karaf-2.3.0"), output, "7z")).getMessage());
        assertEquals("The Archive with a file type of rar is unsupported", assertThrows(UnsupportedOperationException.class,
                () -> ArtifactArchiveUtil.unarchive(new File(tmp.getRoot(), "karaf.rar"), output)).getMessage());
    }

    @Test
    public void refusesAnEntryOutsideTheOutputFolder() throws Exception {
        File archive = new File(tmp.getRoot(), "evil.tar");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive))) {
            TarArchiveEntry entry = new TarArchiveEntry("../evil.txt");
            entry.setSize(1);
            tar.putArchiveEntry(entry);
            tar.write('x');
            tar.closeArchiveEntry();
        }
        final File output = tmp.newFolder("out");

        assertThrows(IllegalStateException.class, () -> ArtifactArchiveUtil.unarchive(archive, output));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
