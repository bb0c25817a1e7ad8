package com.syveno.tooling.fuse.cdc.maven.plugin;

import com.syveno.tooling.fuse.cdc.api.Configuration;
import com.syveno.tooling.fuse.cdc.api.CustomDistributionCreator;

import java.io.File;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.repository.RemoteRepository;

/**
 * Create a custom Apache Karaf based ESB container.
 *
 */
@Mojo(name = "create", defaultPhase = LifecyclePhase.PACKAGE)
public class CDCMojo extends AbstractMojo {

    /**
     * The Maven Repository System
     */
    @Component
    private RepositorySystem repositorySystem;

    /**
     * The Maven Repository System Session
     */
    @Parameter(defaultValue = "${repositorySystemSession}", readonly = true)
    private RepositorySystemSession repositorySystemSession;

    /**
     * Remote repositories to search
     */
    @Parameter(defaultValue = "${project.remoteProjectRepositories}", readonly = true)
    private List<RemoteRepository> remoteRepositories;

    /**
     * Identifying the Karaf ESB container to use as template
     */
    @Parameter(required = true)
    private ContainerArtifact distributionArtifact;

    /**
     * Build Directory
     */
    @Parameter(defaultValue = "${project.build.directory}/build")
    private File buildDirectory;

    /**
     * Distribution Directory
     */
    @Parameter(defaultValue = "${project.build.directory}/dist")
    private File distributionDirectory;

    /**
     * List of CDC descriptors to process. 
     *  Note: Each descriptor will result into an ESB container to be created.
     */
    @Parameter
    private List<String> descriptors;

    /**
     * List of CDC features.xml to process. 
     *  Note: This list of ESB features will be appended to the above list of descriptors.
     */
    @Parameter
    private List<String> features;

    /**
     * Repackage this ESB container as new Artifact
     */
    @Parameter(defaultValue = "true")
    private boolean repackage = true;

    /**
     * Name used to repackage the CDC container.
     */
    @Parameter
    private String repackagedFileName;

    /**
     * Copies the mojo parameters into a Configuration and runs the CustomDistributionCreator with
     * it; every failure surfaces as MojoFailureException.
     */
    public void execute() throws MojoExecutionException, MojoFailureException {

        if (getLog().isDebugEnabled()) {
            getLog().debug("Start CDCMojo");
            getLog().debug("Mojo Paramters:");
            // With debug logging enabled, distributionArtifact, buildDirectory and
            // distributionDirectory must be non-null, since they are dereferenced here before any
            // other check.
            getLog().debug(" Distribution Artifact  :" + distributionArtifact.toString());
            getLog().debug(" Build Directory        :" + buildDirectory.getAbsolutePath());
            getLog().debug(" Feature Descriptors    :" + descriptors);
            getLog().debug(" Feature Names          :" + features);
            getLog().debug(" Repackage              :" + repackage);
            getLog().debug(" Distribution Directory :" + distributionDirectory.getAbsolutePath());
            getLog().debug(" Repackage Name         :" + repackagedFileName);
        }

        // Build the configuration
        Configuration c = new Configuration();
        c.setDescriptors(descriptors);
        try {
            // Any exception from converting the artifact coordinates is rethrown as
            // MojoFailureException, keeping its message and cause, so Maven reports a build
            // failure rather than an execution error.
            c.setDistributionArtifact(distributionArtifact.toArtifact());
        } catch (Exception e) {
            throw new MojoFailureException(e.getLocalizedMessage(), e);
        }
        c.setFeatures(features);
        c.setBuildDirectory(buildDirectory);
        c.setRemoteRepositories(remoteRepositories);
        // Passed through as configured; the field defaults to true when unset.
        c.setRepackage(repackage);
        c.setRepackagedFileName(repackagedFileName);
        c.setDistributionDirectory(distributionDirectory);

        // Add internals
        c.setRepositorySystem(repositorySystem);
        c.setRepositorySystemSession(repositorySystemSession);
        CustomDistributionCreator dc = new CustomDistributionCreator(c);

        // Execute
        try {
            dc.execute();
        } catch (Exception e) {
            // Every exception from the creator is wrapped with a fixed message; the original cause
            // stays attached for the stack trace.
            throw new MojoFailureException("Unable to create the distribution artifact", e);
        }

    }

}
