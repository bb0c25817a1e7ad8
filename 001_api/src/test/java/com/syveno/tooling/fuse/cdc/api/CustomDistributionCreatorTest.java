package com.syveno.tooling.fuse.cdc.api;

import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.APP_BUNDLE;
import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.APP_FEATURES;
import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.BASE_BUNDLE;
import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.BASE_FEATURES;
import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.files;
import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syveno.tooling.fuse.cdc.api.archive.ArtifactArchiveUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.aether.util.artifact.DefaultArtifact;

public class CustomDistributionCreatorTest {

    private static final String APP_XML = "com/example/app-features/1.0/app-features-1.0-features.xml";
    private static final String BASE_XML = "com/example/base-features/1.0/base-features-1.0-features.xml";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addsFeatureBundlesRewritesConfigurationAndRepackages() throws Exception {
        DistributionFixture fixture = new DistributionFixture(tmp.getRoot());
        Configuration c = fixture.configuration(fixture.distribution("karaf", "tar.gz", true));
        c.setDescriptors(new ArrayList<String>(Collections.singletonList(APP_FEATURES)));
        c.setFeatures(Collections.singletonList("app/1.0"));
        c.setRepackagedFileName("custom");

        new CustomDistributionCreator(c).execute();

        assertEquals(Collections.emptyList(), openFilesBelow(new File(tmp.getRoot(), "local")));
        assertEquals(Collections.singletonList("custom.tar.gz"), Arrays.asList(c.getDistributionDirectory().list()));
        assertFalse(new File(c.getBuildDirectory(), "karaf-1.0").exists());
        File distro = ArtifactArchiveUtil.unarchive(new File(c.getDistributionDirectory(), "custom.tar.gz"),
                tmp.newFolder("check"));
        assertEquals("karaf-1.0", distro.getName());
        assertEquals(files("bin/start", "etc/org.apache.karaf.features.bak", "etc/org.apache.karaf.features.cfg",
                "system/README", "system/" + APP_XML, "system/" + BASE_XML, "system/" + APP_BUNDLE,
                "system/" + BASE_BUNDLE), files(distro));
        assertEquals("app bundle", read(new File(distro, "system/" + APP_BUNDLE)));
        Properties cfg = load(new File(distro, CustomDistributionCreator.FEATURE_CONFIG_LOCATION));
        assertEquals(APP_FEATURES + "," + BASE_FEATURES, cfg.getProperty("featuresRepositories"));
        assertEquals("app/1.0", cfg.getProperty("featuresBoot"));
        assertEquals("base", load(new File(distro, "etc/org.apache.karaf.features.bak")).getProperty("featuresBoot"));
        assertTrue(new File(distro, "bin/start").canExecute());
    }

    @Test
    public void takesBootFeaturesAndKeepsTheFolderWithoutRepackaging() throws Exception {
        DistributionFixture fixture = new DistributionFixture(tmp.getRoot());
        Configuration c = fixture.configuration(fixture.distribution("karaf", "zip", true));
        c.setRepackage(false);

        new CustomDistributionCreator(c).execute();

        File distro = new File(c.getBuildDirectory(), "karaf-1.0");
        assertEquals(files("README", BASE_XML, BASE_BUNDLE), files(new File(distro, "system")));
        Properties cfg = load(new File(distro, CustomDistributionCreator.FEATURE_CONFIG_LOCATION));
        assertEquals(BASE_FEATURES, cfg.getProperty("featuresRepositories"));
        assertEquals("base", cfg.getProperty("featuresBoot"));
        assertEquals(Collections.singletonList("karaf-1.0"), Arrays.asList(c.getBuildDirectory().list()));
        assertFalse(c.getDistributionDirectory().exists());
    }

    @Test
    public void picksTheGreatestVersionOfAFeatureNamedWithoutOne() throws Exception {
        DistributionFixture fixture = new DistributionFixture(tmp.getRoot());
        Configuration c = fixture.configuration(fixture.distribution("karaf", "zip", true));
        DistributionFixture.deploy(fixture.remote, "multi-features", "features", "xml", DistributionFixture.features(
                "<feature name='multi' version='2.9'><bundle>mvn:com.example/app-bundle/1.0</bundle></feature>"
                + "<feature name='multi' version='2.10'><bundle>mvn:com.example/base-bundle/1.0</bundle></feature>"));
        c.setDescriptors(new ArrayList<String>(Collections.singletonList("mvn:com.example/multi-features/1.0/xml/features")));
        c.setFeatures(Collections.singletonList("multi"));
        c.setRepackage(false);

        new CustomDistributionCreator(c).execute();

        assertEquals(files("README", BASE_XML, "com/example/multi-features/1.0/multi-features-1.0-features.xml",
                BASE_BUNDLE), files(new File(c.getBuildDirectory(), "karaf-1.0/system")));
    }

    @Test
    public void repackagesIntoTheBuildDirectoryWithoutADistributionDirectory() throws Exception {
        DistributionFixture fixture = new DistributionFixture(tmp.getRoot());
        Configuration c = fixture.configuration(fixture.distribution("karaf", "zip", true));
        c.setDistributionDirectory(null);

        new CustomDistributionCreator(c).execute();

        assertEquals(Collections.singletonList("karaf-1.0.zip"), Arrays.asList(c.getBuildDirectory().list()));
    }

    @Test
    public void resolvesFromTheDedicatedRepositoryOfAnHttpLocation() throws Exception {
        DistributionFixture fixture = new DistributionFixture(tmp.getRoot());
        Configuration c = fixture.configuration(fixture.distribution("karaf", "zip", true));
        File served = tmp.newFolder("served");
        try (HttpRepository http = new HttpRepository(served)) {
            String repository = "mvn:" + http.url() + "repo!";
            DistributionFixture.deploy(new File(served, "repo"), "http-bundle", null, "jar", new byte[] { 1 });
            DistributionFixture.deploy(new File(served, "repo"), "http-features", "features", "xml",
                    DistributionFixture.features("<feature name='http' version='1.0'><bundle>" + repository
                            + "com.example/http-bundle/1.0</bundle></feature>"));
            c.setDescriptors(new ArrayList<String>(Collections.singletonList(repository
                    + "com.example/http-features/1.0/xml/features")));
            c.setFeatures(Collections.singletonList("http"));
            c.setRepackage(false);

            new CustomDistributionCreator(c).execute();
        }

        assertEquals(files("README", BASE_XML, "com/example/http-features/1.0/http-features-1.0-features.xml",
                "com/example/http-bundle/1.0/http-bundle-1.0.jar"),
                files(new File(c.getBuildDirectory(), "karaf-1.0/system")));
    }

    @Test
    public void failsOnUnknownFeatureMissingDistributionAndMissingSystemFolder() throws Exception {
        DistributionFixture fixture = new DistributionFixture(tmp.getRoot());
        final Configuration unknown = fixture.configuration(fixture.distribution("karaf", "zip", true));
        unknown.setFeatures(Collections.singletonList("nothing"));
        assertEquals("Unable to find the feature 'nothing'", assertThrows(IllegalArgumentException.class,
                () -> new CustomDistributionCreator(unknown).execute()).getMessage());

        final Configuration missing = fixture.configuration(new DefaultArtifact("com.example", "absent", "zip", "1.0"));
        assertThrows(NoSuchDistributionException.class, () -> new CustomDistributionCreator(missing).execute());

        final Configuration bare = fixture.configuration(fixture.distribution("bare", "zip", false));
        assertThrows(FileNotFoundException.class, () -> new CustomDistributionCreator(bare).execute());
    }

    /** The files below dir that this process holds open, as Linux lists them in /proc/self/fd. */
    private static List<String> openFilesBelow(File dir) throws IOException {
        List<String> answer = new ArrayList<String>();
        File[] descriptors = new File("/proc/self/fd").listFiles();
        for (File descriptor : descriptors == null ? new File[0] : descriptors) {
            try {
                String target = Files.readSymbolicLink(descriptor.toPath()).toString();
                if (target.startsWith(dir.getCanonicalPath())) {
                    answer.add(target);
                }
            } catch (NoSuchFileException e) {
                // closed since the listing, like the listing's own descriptor
            }
        }
        return answer;
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
