package com.syveno.tooling.fuse.cdc.maven.plugin;

import com.syveno.tooling.fuse.cdc.api.resolver.InvalidArtifactCoordinateRequest;
import com.syveno.tooling.fuse.cdc.api.resolver.ResolverUtils;
import com.syveno.tooling.fuse.cdc.api.utils.ObjectUtils;

import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.util.artifact.DefaultArtifact;

/**
 * Coordinates of the container distribution, filled by Maven from the distributionArtifact
 * parameter.
 */
public class ContainerArtifact {

    private String groupId;
    private String artifactId;
    private String version;
    /**
     * The archive type, used as the artifact's extension, for example tar.gz or zip.
     */
    private String type;

    /**
     * @return the artifact for these coordinates
     * @throws InvalidArtifactCoordinateRequest
     *             If any of the coordinates is empty.
     */
    public Artifact toArtifact() throws InvalidArtifactCoordinateRequest {
        if (ObjectUtils.isStringEmpty(groupId) || ObjectUtils.isStringEmpty(artifactId)
                || ObjectUtils.isStringEmpty(version) || ObjectUtils.isStringEmpty(type)) {
            throw new InvalidArtifactCoordinateRequest("The distributionArtifact needs a groupId, artifactId, version and type: "
                    + toString());
        }
        return new DefaultArtifact(groupId, artifactId, type, version);
    }

    @Override
    public String toString() {
        return ResolverUtils.toArtifactCoords(groupId, artifactId, version, type);
    }
}
