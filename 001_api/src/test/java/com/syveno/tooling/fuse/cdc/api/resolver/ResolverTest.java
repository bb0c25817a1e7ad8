package com.syveno.tooling.fuse.cdc.api.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syveno.tooling.fuse.cdc.api.DistributionFixture;
import com.syveno.tooling.fuse.cdc.api.HttpRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.util.artifact.DefaultArtifact;

public class ResolverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void resolvesFromAnHttpRepositoryIntoTheLocalRepository() throws Exception {
        File served = tmp.newFolder("served");
        DistributionFixture.deploy(served, "lib", null, "jar", new byte[] { 1 });
        try (HttpRepository http = new HttpRepository(served)) {
            Resolver resolver = new Resolver(DistributionFixture.configuration(tmp.getRoot(), http.url()));

            List<ArtifactResult> results = resolver.resolveArtifact(new DefaultArtifact("com.example:lib:1.0"));

            File local = new File(tmp.getRoot(), "local/com/example/lib/1.0");
            assertEquals(1, results.size());
            assertEquals(new File(local, "lib-1.0.jar").getAbsoluteFile(), results.get(0).getArtifact().getFile());
            assertTrue(new File(local, "lib-1.0.pom").isFile());
        }
    }

    @Test
    public void resolvesTheArtifactBeforeItsDependenciesAndNothingForAMissingOne() throws Exception {
        File remote = tmp.newFolder("remote");
        DistributionFixture.deploy(remote, "lib", null, "jar", new byte[] { 1 }, "dependency");
        DistributionFixture.deploy(remote, "dependency", null, "jar", new byte[] { 2 });
        Resolver resolver = new Resolver(DistributionFixture.configuration(tmp.getRoot(), remote.toURI().toString()));

        List<String> resolved = new ArrayList<String>();
        for (ArtifactResult result : resolver.resolveArtifact(new DefaultArtifact("com.example:lib:1.0"), true)) {
            resolved.add(result.getArtifact().getArtifactId());
            assertTrue(result.getArtifact().getFile().isFile());
        }

        assertEquals(Arrays.asList("lib", "dependency"), resolved);
        assertTrue(resolver.resolveArtifact(new DefaultArtifact("com.example:absent:1.0")).isEmpty());
    }
}
