/*
 * Turns Aether repository events into SLF4J debug lines. The events covered are the deploy,
 * install, resolve and download stages of artifacts, and the deploy, install and resolve stages of
 * metadata. Each handler overrides a no-op from AbstractRepositoryListener and keeps no state
 * between calls, so event types it does not override stay silent. Every handler checks the debug
 * level first, so event getters and message building run only when debug output is on.
 */
package com.syveno.tooling.fuse.cdc.api.aether;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.aether.AbstractRepositoryListener;
import org.sonatype.aether.RepositoryEvent;

public class RepositoryListenerLogger extends AbstractRepositoryListener {

    /**
     * A single static logger is shared by all instances, so the level checks apply to every
     * session using this listener.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryListenerLogger.class);

    /**
     * Messages start with two spaces so they line up under the transfer listener's debug headers.
     */
    public void artifactDeployed(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Deployed {} to {}", event.getArtifact(), event.getRepository());
        }
    }

    public void artifactDeploying(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Deploying {} to {}", event.getArtifact(), event.getRepository());
        }
    }

    /**
     * The exception message is read only inside the debug guard, so at other levels the event's
     * exception is never touched.
     */
    public void artifactDescriptorInvalid(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Invalid artifact descriptor for {}: {}",
                    event.getArtifact(), event.getException().getMessage());
        }
    }

    public void artifactDescriptorMissing(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Missing artifact descriptor for {}", event.getArtifact());
        }
    }

    public void artifactInstalled(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Installed {} to {}", event.getArtifact(), event.getRepository());
        }
    }

    public void artifactInstalling(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Installing {} to {}", event.getArtifact(), event.getRepository());
        }
    }

    /**
     * Resolved and downloaded events name the source repository, while artifactResolving below
     * logs only the artifact.
     */
    public void artifactResolved(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Resolved artifact {} from {}", event.getArtifact(), event.getRepository());
        }
    }

    public void artifactDownloading(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Downloading artifact {} from {}", event.getArtifact(), event.getRepository());
        }
    }

    public void artifactDownloaded(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Downloaded artifact {} from {}", event.getArtifact(), event.getRepository());
        }
    }

    public void artifactResolving(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            // This line builds its message by concatenation instead of a placeholder, and the
            // guard keeps that string work from running below debug level.
            LOGGER.debug("  Resolving artifact " + event.getArtifact());
        }
    }

    /**
     * The metadata handlers reuse the artifact wording, so a log line can only be told apart from
     * its artifact twin by the printed object.
     */
    public void metadataDeployed(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Deployed {} to {}", event.getMetadata(), event.getRepository());
        }
    }

    public void metadataDeploying(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Deploying {} to {}", event.getMetadata(), event.getRepository());
        }
    }

    public void metadataInstalled(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Installed {} to {}", event.getMetadata(), event.getRepository());
        }
    }

    public void metadataInstalling(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Installing {} to {}", event.getMetadata(), event.getRepository());
        }
    }

    /**
     * Invalid metadata is logged without a repository or exception detail, unlike
     * artifactDescriptorInvalid.
     */
    public void metadataInvalid(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Invalid metadata {}", event.getMetadata());
        }
    }

    public void metadataResolved(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Resolved metadata {} from {}", event.getMetadata(), event.getRepository());
        }
    }

    /**
     * Resolving metadata names the repository, unlike artifactResolving, which names only the
     * artifact.
     */
    public void metadataResolving(RepositoryEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  Resolving metadata {} from {}", event.getMetadata(), event.getRepository());
        }
    }
}
