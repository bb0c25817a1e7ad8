/*
 * Resolves Maven artifacts through Aether, using the RepositorySystem, session and remote
 * repositories held by a Configuration. Each resolveArtifact call first fetches the artifact's
 * POM, unless the artifact is itself a POM, then fetches the artifact and, if requested, its
 * compile-scope transitive dependencies. A non-empty repository URL replaces the configured
 * repositories for the direct fetches, but transitive collection always uses the configured ones.
 * Resolution failures are logged and yield a shorter or empty list instead of an exception.
 */
package com.syveno.tooling.fuse.cdc.api.resolver;

import com.syveno.tooling.fuse.cdc.api.Configuration;
import com.syveno.tooling.fuse.cdc.api.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.collection.CollectRequest;
import org.sonatype.aether.collection.DependencyCollectionException;
import org.sonatype.aether.graph.Dependency;
import org.sonatype.aether.graph.DependencyFilter;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.resolution.ArtifactRequest;
import org.sonatype.aether.resolution.ArtifactResolutionException;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.sonatype.aether.util.filter.DependencyFilterUtils;

public class Resolver {

    private static final Logger LOG = LoggerFactory.getLogger(Resolver.class);
    private Configuration configuration;

    /**
     * Create a Resolver using the specified Configuration.
     *
     * @param configuration the Configuration for the Resolver
     */
    public Resolver(Configuration configuration) {
        // A null configuration is rejected here, so the private getters below can use it without
        // checks.
        this.configuration = configuration;

        if (configuration == null) {
            throw new IllegalArgumentException("Configuration must not be null");
        }
    }

    public List<ArtifactResult> resolveArtifact(Artifact artifact) {
        // Uses the configured repositories and fetches no transitive dependencies.
        return resolveArtifact(artifact, null, false);
    }

    public List<ArtifactResult> resolveArtifact(Artifact artifact, boolean transitive) {
        // Uses the configured repositories; when transitive is true, compile-scope dependencies
        // are added after the artifact.
        return resolveArtifact(artifact, null, transitive);
    }

    /**
     * @param artifact the Artifact to resolve
     * @param dedicatedRepository the URL of the Repository to resolve from
     * @return all ArtifactResults for this resolution operation
     */
    public List<ArtifactResult> resolveArtifact(Artifact artifact, String dedicatedRepository) {
        return resolveArtifact(artifact, dedicatedRepository, false);
    }

    /**
     * @param artifact the Artifact to resolve
     * @param dedicatedRepository the URL of the Repository to resolve from
     * @return all ArtifactResults for this resolution operation
     */
    public List<ArtifactResult> resolveArtifact(Artifact artifact, String dedicatedRepository, boolean transitive) {
        // Returns only the list from the artifact's own fetch, with the resolved artifact first
        // and any transitive results after it. The POM fetch result is discarded, and a failure
        // there is only logged.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Fetching Artifact:");
            LOG.debug("  Artifact Details:");
            LOG.debug("  Group ID        : {}", artifact.getGroupId());
            LOG.debug("  Artifcat ID     : {}", artifact.getArtifactId());
            LOG.debug("  Version         : {}", artifact.getVersion());
        }


        // Always fetch the POM as well
        if (!artifact.getExtension().equals("pom")) {
            // The POM keeps group, artifact id and version but gets no classifier, so
            // g:a:jar:sources:1.0 gives g:a:pom:1.0.
            Artifact pom = new DefaultArtifact(artifact.getGroupId(), artifact.getArtifactId(), "pom", artifact.getVersion());

            fetchArtifact(pom, dedicatedRepository, transitive);
        }

        return fetchArtifact(artifact, dedicatedRepository, transitive);

    }

    /**
     * Returns an empty list if the artifact itself cannot be resolved, and only the main result if
     * dependency collection fails after that.
     */
    private List<ArtifactResult> fetchArtifact(Artifact artifact, String dedicatedRepository, boolean transitive) {
        LOG.debug("Fetching {}", artifact.getExtension().toUpperCase());

        List<ArtifactResult> artifactResults = new ArrayList<>();

        ArtifactRequest artifactRequest = new ArtifactRequest();

        artifactRequest.setArtifact(artifact);

        // A dedicated URL becomes the only repository for this request, with id "dedicated.repo"
        // and the default layout; credentials, policies and proxy stay at the
        // RepositoryConfiguration defaults.
        if (ObjectUtils.isStringNotEmpty(dedicatedRepository)) {
            LOG.warn("Remote Repository Override! Attempting to connect to {}", dedicatedRepository);

            List<RemoteRepository> dedicateRemoteRepositories = new ArrayList<>();

            RepositoryConfiguration rc = new RepositoryConfiguration();
            rc.setId("dedicated.repo");
            rc.setLayout("default");
            rc.setUrl(dedicatedRepository);

            dedicateRemoteRepositories.add(ResolverUtils.createRepository(rc));

            artifactRequest.setRepositories(dedicateRemoteRepositories);
        } else {
            artifactRequest.setRepositories(getRemoteRepositories());
        }

        ArtifactResult artifactResult = null;
        try {
            artifactResult = getRepositorySystem().resolveArtifact(getRepositorySystemSession(), artifactRequest);
            artifactResults.add(artifactResult);
            // The request artifact is replaced by the resolved one, which carries its file, and
            // that resolved artifact becomes the root for transitive collection and the equality
            // check below.
            artifact = artifactResult.getArtifact();

            if (LOG.isDebugEnabled()) {
                LOG.debug("  Artifact location: {}", artifact.getFile());
            }

            if (transitive) {
                // Fetch all the transitive dependencies for this artifact
                List<ArtifactResult> transitiveResults = resolveTransitiveDependencies(artifact);

                if (transitiveResults != null ) {
                    for (ArtifactResult result : transitiveResults) {
                        // A result that matches the root on all five coordinates is skipped, since
                        // the main artifact is already first in the list.
                        if (!artifactsAreEqual(artifact, result.getArtifact())) {
                            artifactResults.add(result);
                        }
                    }
                }
            }

        } catch (ArtifactResolutionException e) {
            // Both failure kinds end here: the message is logged at error level and whatever was
            // collected so far is returned.
            LOG.error("ArtifactResolutionException: " + e.getLocalizedMessage());
        } catch (DependencyCollectionException e) {
            LOG.error("DependencyResolutionException: " + e.getLocalizedMessage());
        }

        return artifactResults;
    }

    /**
     * Collects the graph rooted at the artifact as a compile dependency and resolves only the
     * nodes the compile classpath filter accepts. It uses the configured remote repositories even
     * when a dedicated URL was given for the direct fetch.
     */
    private List<ArtifactResult> resolveTransitiveDependencies(Artifact artifact) throws DependencyCollectionException, ArtifactResolutionException {
        LOG.debug("Fetching Transitive Dependencies:");
        DependencyFilter classpathFlter = DependencyFilterUtils.classpathFilter( "compile");

        CollectRequest collectRequest = new CollectRequest();
        collectRequest.setRoot(new Dependency(artifact, "compile"));
        collectRequest.setRepositories(getRemoteRepositories());

        List<ArtifactResult> artifactResults = getRepositorySystem().resolveDependencies(getRepositorySystemSession(), collectRequest, classpathFlter);

        if (LOG.isDebugEnabled()) {
            for (ArtifactResult artifactResult : artifactResults) {
                LOG.debug(artifactResult.getArtifact() + " resolved to "  + artifactResult.getArtifact().getFile());
            }
        }

        return artifactResults;
    }

    private RepositorySystem getRepositorySystem() {
        return configuration.getRepositorySystem();
    }


    private RepositorySystemSession getRepositorySystemSession() {
        return configuration.getRepositorySystemSession();
    }


    private List<RemoteRepository> getRemoteRepositories() {
        return configuration.getRemoteRepositories();
    }

    /**
     * Compares group, artifact id, version, extension and classifier; a null artifact on either
     * side counts as unequal.
     */
    private boolean artifactsAreEqual(Artifact first, Artifact second) {
        if (first == null) {
            return false;
        }
        if (second == null) {
            return false;
        }

        if (first.getGroupId().equals(second.getGroupId()) && 
                first.getArtifactId().equals(second.getArtifactId()) &&
                first.getVersion().equals(second.getVersion()) &&
                first.getExtension().equals(second.getExtension()) &&
                first.getClassifier().equals(second.getClassifier())) {
            return true;
        }

        return false;
    }
}
