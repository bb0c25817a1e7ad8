package com.syveno.tooling.fuse.cdc.api;

import com.syveno.tooling.fuse.cdc.api.aether.RepositorySystemFactory;
import com.syveno.tooling.fuse.cdc.api.aether.RepositorySystemSessionFactory;
import com.syveno.tooling.fuse.cdc.api.archive.ArtifactArchiveUtil;
import com.syveno.tooling.fuse.cdc.api.resolver.RepositoryConfiguration;
import com.syveno.tooling.fuse.cdc.api.resolver.ResolverUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.util.artifact.DefaultArtifact;

/**
 * Test fixture: a Maven-layout remote repository in a temporary folder with two features
 * descriptors, their bundles and small Karaf-like distributions made on demand.
 */
public class DistributionFixture {

    public static final String GROUP_ID = "com.example";
    public static final String VERSION = "1.0";
    /** Feature "base" with one bundle, plus a blueprint and a file location that are skipped. */
    public static final String BASE_FEATURES = "mvn:com.example/base-features/1.0/xml/features";
    /** References the base descriptor; feature "app" depends on feature "base". */
    public static final String APP_FEATURES = "mvn:com.example/app-features/1.0/xml/features";
    public static final String BASE_BUNDLE = "com/example/base-bundle/1.0/base-bundle-1.0.jar";
    public static final String APP_BUNDLE = "com/example/app-bundle/1.0/app-bundle-1.0.jar";

    public final File root;
    public final File remote;

    public DistributionFixture(File root) throws IOException {
        this.root = root;
        this.remote = new File(root, "remote");
        deploy(remote, "base-features", "features", "xml", features("<feature name='base' version='1.0'>"
                + "<bundle>mvn:com.example/base-bundle/1.0</bundle><bundle>blueprint:file:etc/base.xml</bundle>"
                + "<bundle>file:lib/base.jar</bundle></feature>"));
        deploy(remote, "app-features", "features", "xml", features("<repository>" + BASE_FEATURES + "</repository>"
                + "<feature name='app' version='1.0'><feature>base</feature>"
                + "<bundle>mvn:com.example/app-bundle/1.0</bundle></feature>"));
        deploy(remote, "base-bundle", null, "jar", "base bundle".getBytes(StandardCharsets.UTF_8));
        deploy(remote, "app-bundle", null, "jar", "app bundle".getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] features(String content) {
        return ("<features name='test'>" + content + "</features>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Packs the distribution folder name-1.0 (features cfg, a bin script and, with system, a file
     * under system/) as type and deploys it as com.example:name:type:1.0.
     */
    public Artifact distribution(String name, String type, boolean withSystem) throws Exception {
        File dir = new File(root, "unpacked/" + name + "-" + VERSION);
        write(new File(dir, CustomDistributionCreator.FEATURE_CONFIG_LOCATION),
                "featuresRepositories=" + BASE_FEATURES + "\nfeaturesBoot=base\n");
        write(new File(dir, "bin/start"), "#!/bin/sh\n");
        if (withSystem) {
            write(new File(dir, "system/README"), "system repository\n");
        }
        File archive = ArtifactArchiveUtil.archive(dir, new File(root, "packed"), type);
        deploy(remote, name, null, type, Files.readAllBytes(archive.toPath()));
        return new DefaultArtifact(GROUP_ID, name, type, VERSION);
    }

    /**
     * A configuration for the distribution on the fixture's remote repository, with build and dist
     * folders under root.
     */
    public Configuration configuration(Artifact distribution) {
        Configuration c = configuration(root, remote.toURI().toString());
        c.setDistributionArtifact(distribution);
        c.setBuildDirectory(new File(root, "build"));
        c.setDistributionDirectory(new File(root, "dist"));
        return c;
    }

    /**
     * A configuration with a repository system and session from the api's factories, a local
     * repository under root and the remote repository at url.
     */
    public static Configuration configuration(File root, String url) {
        RepositorySystem system = RepositorySystemFactory.newRepositorySystem();
        RepositoryConfiguration rc = new RepositoryConfiguration();
        rc.setId("fixture");
        rc.setUrl(url);
        Configuration c = new Configuration();
        c.setRepositorySystem(system);
        c.setRepositorySystemSession(RepositorySystemSessionFactory.newRepositorySystemSession(system,
                new File(root, "local").getPath()));
        c.setRemoteRepositories(Collections.singletonList(ResolverUtils.createRepository(rc)));
        return c;
    }

    /**
     * Writes com.example:artifactId:1.0 in Maven layout with a POM declaring the given
     * artifactIds of com.example as compile dependencies.
     */
    public static void deploy(File repository, String artifactId, String classifier, String extension,
            byte[] content, String... dependencies) throws IOException {
        File dir = new File(repository, "com/example/" + artifactId + "/" + VERSION);
        String base = artifactId + "-" + VERSION;
        StringBuilder pom = new StringBuilder("<project><modelVersion>4.0.0</modelVersion><groupId>" + GROUP_ID
                + "</groupId><artifactId>" + artifactId + "</artifactId><version>" + VERSION + "</version><dependencies>");
        for (String dependency : dependencies) {
            pom.append("<dependency><groupId>" + GROUP_ID + "</groupId><artifactId>" + dependency
                    + "</artifactId><version>" + VERSION + "</version></dependency>");
        }
        write(new File(dir, base + ".pom"), pom + "</dependencies></project>");
        Files.write(new File(dir, base + (classifier == null ? "" : "-" + classifier) + "." + extension).toPath(), content);
    }

    public static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static TreeSet<String> files(String... paths) {
        return new TreeSet<String>(Arrays.asList(paths));
    }

    /** The paths of all files below dir, relative to it. */
    public static TreeSet<String> files(File dir) {
        TreeSet<String> answer = new TreeSet<String>();
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                for (String child : files(file)) {
                    answer.add(file.getName() + "/" + child);
                }
            } else {
                answer.add(file.getName());
            }
        }
        return answer;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
