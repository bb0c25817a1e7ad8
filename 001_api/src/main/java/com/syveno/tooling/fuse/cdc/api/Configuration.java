package com.syveno.tooling.fuse.cdc.api;

import java.io.File;
import java.util.List;

import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.repository.RemoteRepository;

/**
 * Mutable settings read by CustomDistributionCreator. No setter validates its argument, so callers
 * must provide the non-null values that execute relies on.
 */
public class Configuration {

    private RepositorySystem repositorySystem;
    private RepositorySystemSession repositorySystemSession;
    private List<RemoteRepository> remoteRepositories;
    private Artifact distributionArtifact;
    /**
     * Relative path, resolved against the working directory. execute deletes this directory before
     * each run.
     */
    private File buildDirectory = new File("build");
    /**
     * execute appends the distribution's descriptors to this same list, so a list set here must
     * support add. An empty list is replaced by a new one.
     */
    private List<String> descriptors;
    /**
     * Entries are "name" or "name/version". When null or empty, execute fills this from the
     * distribution's featuresBoot property.
     */
    private List<String> features;
    /**
     * Repackaging is on unless switched off.
     */
    private boolean repackage = true;
    /**
     * Archive output directory when repackaging. If set to null, the build directory is used
     * instead.
     */
    private File distributionDirectory = new File("dist");
    /**
     * Base name only. The distribution artifact's extension is appended, so "custom" with "zip"
     * gives "custom.zip".
     */
    private String repackagedFileName;

    /**
     * @return the repositorySystem
     */
    public RepositorySystem getRepositorySystem() {
        return repositorySystem;
    }

    /**
     * @param repoSystem the repositorySystem to set
     */
    public void setRepositorySystem(RepositorySystem repoSystem) {
        this.repositorySystem = repoSystem;
    }

    /**
     * @return the repositorySystemSession
     */
    public RepositorySystemSession getRepositorySystemSession() {
        return repositorySystemSession;
    }

    /**
     * @param repoSession the repositorySystemSession to set
     */
    public void setRepositorySystemSession(RepositorySystemSession repoSession) {
        this.repositorySystemSession = repoSession;
    }

    /**
     * @return the remoteRepositories
     */
    public List<RemoteRepository> getRemoteRepositories() {
        return remoteRepositories;
    }

    /**
     * @param remoteRepos the remoteRepositories to set
     */
    public void setRemoteRepositories(List<RemoteRepository> remoteRepos) {
        this.remoteRepositories = remoteRepos;
    }

    /**
     * @return the buildDirectory
     */
    public File getBuildDirectory() {
        return buildDirectory;
    }

    /**
     * @param outputDirectory the buildDirectory to set
     */
    public void setBuildDirectory(File outputDirectory) {
        this.buildDirectory = outputDirectory;
    }

    /**
     * @param featureRepositories the feature descriptors to set
     */
    public void setDescriptors(List<String> featureRepositories) {
        this.descriptors = featureRepositories;
    }

    /**
     * @return the feature descriptors
     */
    public List<String> getDescriptors() {
        return descriptors;
    }

    /**
     * @param featureNames the features to set
     */
    public void setFeatures(List<String> featureNames) {
        this.features = featureNames;
    }

    /**
     * @return the features
     */
    public List<String> getFeatures() {
        return features;
    }

    /**
     * @param distributionArtifact the distributionArtifact to set
     */
    public void setDistributionArtifact(Artifact distributionArtifact) {
        this.distributionArtifact = distributionArtifact;
    }

    /**
     * @return the distributionArtifact
     */
    public Artifact getDistributionArtifact() {
        return distributionArtifact;
    }

    /**
     * @param repackage the repackage flag to set
     */
    public void setRepackage(boolean repackage) {
        this.repackage = repackage;
    }

    /**
     * @return the repackage flag
     */
    public boolean isRepackage() {
        return repackage;
    }

    /**
     * @return the distributionDirectory
     */
    public File getDistributionDirectory() {
        return distributionDirectory;
    }

    /**
     * @param repackagedOutputDirectory
     *            the distributionDirectory to set
     */
    public void setDistributionDirectory(File repackagedOutputDirectory) {
        this.distributionDirectory = repackagedOutputDirectory;
    }

    /**
     * @param repackagedFileName
     *            the repackagedFileName to set
     */
    public void setRepackagedFileName(String repackagedFileName) {
        this.repackagedFileName = repackagedFileName;
    }

    /**
     * @return the repackagedFileName
     */
    public String getRepackagedFileName() {
        return repackagedFileName;
    }

}
