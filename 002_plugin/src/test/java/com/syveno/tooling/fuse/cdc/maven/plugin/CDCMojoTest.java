package com.syveno.tooling.fuse.cdc.maven.plugin;

import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.APP_BUNDLE;
import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.APP_FEATURES;
import static com.syveno.tooling.fuse.cdc.api.DistributionFixture.BASE_BUNDLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syveno.tooling.fuse.cdc.api.Configuration;
import com.syveno.tooling.fuse.cdc.api.DistributionFixture;
import com.syveno.tooling.fuse.cdc.api.resolver.InvalidArtifactCoordinateRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CDCMojoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createsTheRepackagedDistribution() throws Exception {
        DistributionFixture fixture = new DistributionFixture(tmp.getRoot());
        Configuration c = fixture.configuration(fixture.distribution("karaf", "zip", true));
        CDCMojo mojo = new CDCMojo();
        set(mojo, "repositorySystem", c.getRepositorySystem());
        set(mojo, "repositorySystemSession", c.getRepositorySystemSession());
        set(mojo, "remoteRepositories", c.getRemoteRepositories());
        set(mojo, "distributionArtifact", container("karaf"));
        set(mojo, "buildDirectory", c.getBuildDirectory());
        set(mojo, "distributionDirectory", c.getDistributionDirectory());
        set(mojo, "descriptors", new ArrayList<String>(Collections.singletonList(APP_FEATURES)));
        set(mojo, "features", Collections.singletonList("app"));
        set(mojo, "repackagedFileName", "custom");

        mojo.execute();

        assertArrayEquals(new String[] { "custom.zip" }, c.getDistributionDirectory().list());
        try (ZipFile zip = new ZipFile(new File(c.getDistributionDirectory(), "custom.zip"))) {
            assertTrue(zip.getEntry("karaf-1.0/system/" + APP_BUNDLE) != null);
            assertTrue(zip.getEntry("karaf-1.0/system/" + BASE_BUNDLE) != null);
            assertTrue(zip.getEntry("karaf-1.0/etc/org.apache.karaf.features.bak") != null);
        }
    }

    @Test
    public void anEmptyCoordinateFailsTheBuild() throws Exception {
        CDCMojo mojo = new CDCMojo();
        set(mojo, "distributionArtifact", container(""));

        MojoFailureException e = assertThrows(MojoFailureException.class, mojo::execute);

        assertEquals(InvalidArtifactCoordinateRequest.class, e.getCause().getClass());
    }

    private static ContainerArtifact container(String artifactId) throws Exception {
        ContainerArtifact artifact = new ContainerArtifact();
        set(artifact, "groupId", DistributionFixture.GROUP_ID);
        set(artifact, "artifactId", artifactId);
        set(artifact, "version", DistributionFixture.VERSION);
        set(artifact, "type", "zip");
        return artifact;
    }

    /** Sets a private field, as Maven does with the goal's parameters. */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
