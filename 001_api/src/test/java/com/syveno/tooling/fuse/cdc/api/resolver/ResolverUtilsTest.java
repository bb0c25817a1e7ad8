package com.syveno.tooling.fuse.cdc.api.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;
import org.sonatype.aether.repository.Proxy;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.repository.RepositoryPolicy;

public class ResolverUtilsTest {

    @Test
    public void turnsMvnUrisOfThreeToFiveSegmentsIntoCoordinates() {
        assertEquals("g:a:1.0", ResolverUtils.toArtifactCoords("mvn:g/a/1.0"));
        assertEquals("g:a:xml:1.0", ResolverUtils.toArtifactCoords("mvn:g/a/1.0/xml"));
        assertEquals("g:a:xml:features:1.0", ResolverUtils.toArtifactCoords(URI.create("mvn:g/a/1.0/xml/features")));
        assertNull(ResolverUtils.toArtifactCoords("mvn:g/a"));
        assertNull(ResolverUtils.toArtifactCoords("mvn:g/a/1.0/xml/features/more"));
    }

    @Test
    public void createsRepositoryWithAuthenticationProxyAndPolicies() {
        RepositoryConfiguration rc = new RepositoryConfiguration();
        rc.setId("releases");
        rc.setUrl("http://repository.example/maven2");
        rc.setUsername("user");

        RemoteRepository repo = ResolverUtils.createRepository(rc);

        assertEquals("http://repository.example/maven2", repo.getUrl());
        assertNull(repo.getAuthentication());
        assertNull(repo.getProxy());
        assertPolicy(repo.getPolicy(false), true, "daily", "warn");
        assertFalse(repo.getPolicy(true).isEnabled());

        rc.setPassword("secret");
        rc.setProxyUri(URI.create("http://proxy-user:proxy-secret@proxy.example:3128"));
        rc.setReleaseEnabled(false);
        rc.setSnapshotEnabled(true);
        rc.setSnapshotUpdatePolicy("always");
        rc.setSnapshotChecksumPolicy("fail");

        repo = ResolverUtils.createRepository(rc);

        assertEquals("user", repo.getAuthentication().getUsername());
        assertEquals("secret", repo.getAuthentication().getPassword());
        Proxy proxy = repo.getProxy();
        assertEquals("http://proxy.example:3128", proxy.getType() + "://" + proxy.getHost() + ":" + proxy.getPort());
        assertEquals("proxy-user", proxy.getAuthentication().getUsername());
        assertEquals("proxy-secret", proxy.getAuthentication().getPassword());
        assertFalse(repo.getPolicy(false).isEnabled());
        assertPolicy(repo.getPolicy(true), true, "always", "fail");
    }

    private static void assertPolicy(RepositoryPolicy policy, boolean enabled, String update, String checksum) {
        assertEquals(enabled, policy.isEnabled());
        assertEquals(update, policy.getUpdatePolicy());
        assertEquals(checksum, policy.getChecksumPolicy());
    }
}
