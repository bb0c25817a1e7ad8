/*
 * Builds a customized Karaf distribution: it resolves the configured distribution archive through
 * the Resolver, unpacks it into the build directory, reads its features configuration, and
 * resolves every feature descriptor (and the repositories those descriptors reference) into an
 * in-memory feature cache. It then collects the bundle locations of the requested features and
 * their dependencies, copies each resolved artifact into the distribution's system directory,
 * rewrites the features configuration, and can re-archive the result. execute drives the sequence,
 * and the order matters: the feature cache must be filled before bundle locations are looked up,
 * and the bundle location map must be filled before the copy loop. The two caches are instance
 * fields that are never cleared, and the run also writes the merged descriptor and feature lists
 * back into the shared Configuration.
 */
package com.syveno.tooling.fuse.cdc.api;

import com.syveno.tooling.fuse.cdc.api.archive.ArtifactArchiveUtil;
import com.syveno.tooling.fuse.cdc.api.resolver.Resolver;
import com.syveno.tooling.fuse.cdc.api.resolver.ResolverUtils;
import com.syveno.tooling.fuse.cdc.api.utils.FileUtils;
import com.syveno.tooling.fuse.cdc.api.utils.ObjectUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.karaf.features.BundleInfo;
import org.apache.karaf.features.Feature;
import org.apache.karaf.features.Repository;
import org.apache.karaf.features.internal.RepositoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.sonatype.aether.util.version.GenericVersionScheme;
import org.sonatype.aether.version.InvalidVersionSpecificationException;
import org.sonatype.aether.version.VersionScheme;

public class CustomDistributionCreator {

    private static final Logger LOG = LoggerFactory.getLogger(CustomDistributionCreator.class);
    /**
     * Used only to compare feature version strings when a requested feature names no version.
     */
    private static final VersionScheme VERSION_SCHEME = new GenericVersionScheme();

    /**
     * Path is relative to the root of the extracted distribution.
     */
    public static final String FEATURE_CONFIG_LOCATION = "etc/org.apache.karaf.features.cfg";
    public static final String FEATURES_REPOSITORIES_KEY = "featuresRepositories";
    public static final String FEATURES_BOOT_KEY = "featuresBoot";

    private final Configuration configuration;
    private Resolver resolver;
    /**
     * Keyed by "name/version" as built in resolveDescriptors, so a later descriptor defining the
     * same name and version replaces the earlier entry.
     */
    private Map<String, Feature> featureCache = new HashMap<String, Feature>();
    /**
     * Maps a bundle location to the name of the first feature that added it; the keys drive the
     * copy loop in execute.
     */
    private Map<String, String> bundleLocationCache = new HashMap<String, String>();

    /**
     * The Resolver is built once from the same configuration, so repository settings must already
     * be set on it.
     */
    public CustomDistributionCreator(Configuration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("The configuration argument man not be null");
        }
        this.configuration = configuration;
        resolver = new Resolver(configuration);
    }

    private void printConfig() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Distribution Configuration: ");
            LOG.debug(" Distribution Artifact  : {}", configuration.getDistributionArtifact().toString());
            LOG.debug(" Output Directory       :" + configuration.getBuildDirectory().getAbsolutePath());
            LOG.debug(" Feature Descriptors    :" + configuration.getDescriptors());
            LOG.debug(" Feature Names          :" + configuration.getFeatures());
            LOG.debug(" Repackage              :" + configuration.isRepackage());
            LOG.debug(" Repackage Directory    :" + (configuration.getDistributionDirectory() == null ? null
                    : configuration.getDistributionDirectory().getAbsolutePath()));
            LOG.debug(" Repackage Name         :" + configuration.getRepackagedFileName());

        }
    }

    /**
     * Execute the process of download the specified distribution for the
     * configuration and install the desired features in it.
     * 
     * @throws Exception
     *             If an error occurs during the feature install.
     */
    public void execute() throws Exception {

        LOG.info("Execute Customization");

        // 0) Startup tasks
        // 0.1) Clean the build directory
        FileUtils.delete(configuration.getBuildDirectory());
        // 0.2) Print config
        printConfig();

        // 1) Resolve the distribution artifact
        Artifact distroArtifact = resolveDistribution();

        // 2) Extract.
        File distro = extractDistributionArtifact(distroArtifact);
        // The distribution's local repository; resolveBundle copies every resolved artifact below
        // it in Maven directory layout.
        File repository = new File(distro, "system");
        if (!repository.exists()) {
            throw new FileNotFoundException("The system directory does not exist for distribution "
                    + distro.getAbsolutePath());
        }

        // 3) Determine features to use
        // 3.1) Get featureRepositories and featureBoot for defaults
        Map<String, String> featureCfgMap = getFeatureCfgMap(distro);

        // 3.2) Add the distribution's feature descriptors to the configured
        // list, skipping duplicates.
        List<String> distroFeatureDescriptorLocations = retrieveDistributionFeatureDescriptors(distro, featureCfgMap);
        // Distribution descriptors are appended after any configured ones and compared after
        // trimming, so an entry already configured is not added twice.
        for (String featureDescriptor : distroFeatureDescriptorLocations) {
            if (ObjectUtils.isListEmpty(configuration.getDescriptors())) {
                configuration.setDescriptors(new ArrayList<String>());
            }
            if (!configuration.getDescriptors().contains(featureDescriptor.trim())) {
                configuration.getDescriptors().add(featureDescriptor.trim());
            }
        }
        // 3.3) Resolve the configured and distribution feature descriptors.
        for (String uri : configuration.getDescriptors()) {
            resolveDescriptors(repository, uri);
        }

        // 3.4) Get default features from the featuresBoot property
        if (configuration.getFeatures() == null || configuration.getFeatures().isEmpty()) {
            // Entries are split on commas and used without trimming, so they must match feature
            // names in featureCache exactly.
            String[] bootFeatures = featureCfgMap.get(FEATURES_BOOT_KEY).split(",");
            if (ObjectUtils.isArrayNotEmpty(bootFeatures)) {
                List<String> defaultFeatures = new ArrayList<String>();
                for (String bootFeature : bootFeatures) {
                    defaultFeatures.add(bootFeature);
                }
                configuration.setFeatures(defaultFeatures);
            }
        }

        // 4) Apply the features
        //
        // Neither blueprint nor file bundles will be copied.
        //
        resolveBundleLocations(configuration.getFeatures());
        LOG.info("Adding Artifacts to the distribution system repository");
        // HashMap iteration order is unspecified, so bundles are fetched in no particular order.
        for (String bundle : bundleLocationCache.keySet()) {
            // Checks only the location prefix, so any location whose text begins with these
            // letters is skipped.
            if (bundle.startsWith("blueprint")) {
                LOG.warn("  Artifact URI type blueprint is unsupported.  Skipping bundle {}.", bundle);
            } else if (bundle.startsWith("file")) {
                LOG.warn("  Artifact URI type file is unsupported. Skipping bundle {}.", bundle);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("  Adding : " + bundle);
                }
                resolveBundle(bundle, repository);
            }
        }

        // 5) Write out features.cfg file
        featureConfigWriter(distro);

        // 6) Repackage the distro
        if (configuration.isRepackage()) {
            // Falls back to the build directory when no separate distribution directory is
            // configured.
            File finalOutputDir = null;
            if (configuration.getDistributionDirectory() == null) {
                finalOutputDir = configuration.getBuildDirectory();
            } else {
                finalOutputDir = configuration.getDistributionDirectory();
            }
            // The archive format follows the distribution artifact's extension, so the output
            // matches the type of the input.
            File archive = ArtifactArchiveUtil.archive(distro, finalOutputDir,
                    configuration.getDistributionArtifact().getExtension());
            // The extracted tree is removed once archived, leaving only the archive in the output
            // directory.
            FileUtils.delete(distro);
            if (ObjectUtils.isStringNotEmpty(configuration.getRepackagedFileName())) {
                // For example, a repackaged name "custom" and extension "zip" give "custom.zip"
                // inside finalOutputDir; the archive is copied there and the original deleted.
                String newFileName = configuration.getRepackagedFileName() + "."
                        + configuration.getDistributionArtifact().getExtension();
                LOG.info("Moving file to {}", newFileName);
                FileInputStream fis = new FileInputStream(archive);
                FileOutputStream fos = new FileOutputStream(new File(finalOutputDir, newFileName));
                IOUtils.copy(fis, fos);
                fis.close();
                fos.flush();
                fos.close();
                FileUtils.delete(archive);
            }
        }

    }

    /**
     * Turns the comma-separated featuresRepositories value into a list of descriptor URIs.
     */
    private List<String> retrieveDistributionFeatureDescriptors(File distro, Map<String, String> featuresCfgMap)
            throws FileNotFoundException, IOException {

        List<String> descriptorList = null;

        String defaultDescriptorProp = featuresCfgMap.get(FEATURES_REPOSITORIES_KEY);
        // String.split drops trailing empty strings, so a value made only of commas yields an
        // empty array and takes the empty-list branch.
        String[] defaultDescriptors = defaultDescriptorProp.split(",");
        if (LOG.isTraceEnabled()) {
            for (String descriptor : defaultDescriptors) {
                LOG.trace("    {}", descriptor);
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("  Loading the return array");
        }
        if (ObjectUtils.isArrayEmpty(defaultDescriptors)) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("    No default descriptors found.  Returning empty List.");
            }
            // The empty branch returns an immutable list, while the other returns a mutable copy;
            // execute only iterates over the result.
            descriptorList = Collections.<String> emptyList();
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("    Descriptors found.");
            }
            descriptorList = new ArrayList<String>(Arrays.<String> asList(defaultDescriptors));
            if (LOG.isTraceEnabled()) {
                for (String descriptor : defaultDescriptors) {
                    LOG.trace("    {}", descriptor);
                }
            }
        }

        return descriptorList;
    }

    /**
     * Reads the distribution's own features configuration file and keeps only the two keys this
     * class rewrites later.
     */
    private Map<String, String> getFeatureCfgMap(File distro) throws IOException {

        Map<String, String> featureCfgMap = new HashMap<String, String>();

        LOG.info("Loading distribution feature configuration");
        if (LOG.isDebugEnabled()) {
            LOG.debug("  Load properties from {}", FEATURE_CONFIG_LOCATION);
        }
        Properties defaultFeatureProperties = new Properties();
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(distro, FEATURE_CONFIG_LOCATION)));
        defaultFeatureProperties.load(bis);
        bis.close();
        if (LOG.isTraceEnabled()) {
            Set<Object> keys = defaultFeatureProperties.keySet();
            LOG.trace("  Feature Configuration Properties");
            for (Object key : keys) {
                LOG.trace("    Property Pair : {}={}", key, defaultFeatureProperties.getProperty((String) key));
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("  Splitting the featureRepositories property");
        }
        // Feature Repositories
        featureCfgMap.put(FEATURES_REPOSITORIES_KEY, defaultFeatureProperties.getProperty(FEATURES_REPOSITORIES_KEY));
        // Feature Boot
        featureCfgMap.put(FEATURES_BOOT_KEY, defaultFeatureProperties.getProperty(FEATURES_BOOT_KEY));

        return featureCfgMap;
    }

    private File extractDistributionArtifact(Artifact distroArtifact) throws FileNotFoundException, IOException,
            ArchiveException, CompressorException {
        LOG.info("Extracting...");
        // The returned directory is the unpacked distribution root that all later steps use.
        File distro = ArtifactArchiveUtil.unarchive(distroArtifact.getFile(), configuration.getBuildDirectory());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Extracted Distribution Location : {}", distro.getAbsolutePath());
        }
        return distro;
    }

    /**
     * Resolves the configured distribution artifact so its file is available locally for
     * extraction.
     */
    private Artifact resolveDistribution() throws NoSuchDistributionException {
        final Artifact dist = configuration.getDistributionArtifact();
        Object[] args = { dist.getGroupId(), dist.getArtifactId(), dist.getVersion(), dist.getExtension() };
        LOG.info("Resolving Distribution: {}:{}:{}:{}", args);
        List<ArtifactResult> results = resolver.resolveArtifact(configuration.getDistributionArtifact());
        if (ObjectUtils.isListEmpty(results)) {
            throw new NoSuchDistributionException("No distribution was found for the target artifact: "
                    + configuration.getDistributionArtifact().toString());
        }
        // Only the first result is used; any further results are ignored.
        return results.get(0).getArtifact();
    }

    /**
     * Resolves one descriptor URI, copies it into the system repository, loads its features into
     * featureCache, and then recurses into every repository URI the descriptor itself declares.
     */
    private void resolveDescriptors(File repository, String uri) throws Exception {
        Artifact descriptor = null;
        if (uri != null) {
            descriptor = resolveBundle(uri, repository);
        }
        // Throws when the URI is null or when resolveBundle finds no result.
        if (descriptor == null) {
            throw new FileNotFoundException("Unable to resolve the feature descriptor " + uri);
        }
        // Karaf's RepositoryImpl parses the descriptor file that resolveBundle has fetched.
        Repository repo = new RepositoryImpl(descriptor.getFile().toURI());
        for (Feature f : repo.getFeatures()) {
            featureCache.put(f.getName() + "/" + f.getVersion(), f);
        }
        URI[] definedRepos = repo.getRepositories();
        if (ObjectUtils.isArrayNotEmpty(definedRepos)) {
            for (URI r : definedRepos) {
                resolveDescriptors(repository, r.toString());
            }
        }
    }

    /**
     * 
     * @param uri
     *            the URI definition of the artifact
     * @param repository
     *            the repository
     * @return the artifact that's resolved from the provided URI.
     * @throws IOException
     *             thrown if there is a problem with the files.
     */
    private Artifact resolveBundle(String uri, File repository) throws IOException {

        // Used both for feature descriptors and for bundles; returns null when the resolver gives
        // no result, and otherwise copies the artifact into the system repository.
        Artifact descriptor = null;

        String dedicatedRepository = null;
        // A location of the form "mvn:" followed by an http repository, '!' and coordinates
        // carries its own repository: the text between "mvn:" and '!' becomes that repository, and
        // "mvn:" plus the part after '!' becomes the plain coordinates.
        if (uri.startsWith("mvn:http://")) {
            int repoDelimIntex = uri.indexOf('!');
            dedicatedRepository = uri.substring(4, repoDelimIntex);
            uri = "mvn:" + uri.substring(repoDelimIntex + 1);
        }

        // Coordinates come from the URI once any dedicated repository prefix is removed above.
        DefaultArtifact da = new DefaultArtifact(ResolverUtils.toArtifactCoords(uri));

        Object[] args = { da.getExtension().toUpperCase(), da.getGroupId(), da.getArtifactId(), da.getVersion() };
        LOG.info("Fetching {}: {}:{}:{}", args);

        List<ArtifactResult> results = null;
        // A dedicated repository is passed to the resolver only when one was found in the URI.
        if (ObjectUtils.isStringNotEmpty(dedicatedRepository)) {
            results = resolver.resolveArtifact(da, dedicatedRepository);
        } else {
            results = resolver.resolveArtifact(da);
        }

        if (ObjectUtils.isListNotEmpty(results)) {
            if (results.size() > 1) {
                LOG.warn("The resolver returned more than one result: " + results);
            }

            descriptor = results.get(0).getArtifact();

            // For example, group org.example, artifact foo and base version 1.0 give directory
            // "org/example/foo/1.0/" and file "foo-1.0.jar", or "foo-1.0-features.xml" with
            // classifier "features" and extension "xml".
            String dir = descriptor.getGroupId().replace('.', '/') + "/" + descriptor.getArtifactId() + "/" + descriptor.getBaseVersion() + "/";
            String name = descriptor.getArtifactId() + "-" + descriptor.getBaseVersion()
                    + (ObjectUtils.isStringNotEmpty(descriptor.getClassifier()) ? "-" + descriptor.getClassifier() : "") + "." + descriptor.getExtension();
            LOG.info("Copying {} to the System Repository." , name);
            // Reads from the first result's file, the same artifact whose coordinates built dir
            // and name.
            FileInputStream fis = new FileInputStream(results.get(0).getArtifact().getFile());
            try {
                copy(fis, 
                    repository, 
                    name, 
                    dir, 
                    new byte[8192]);
            } finally {
                fis.close();
            }
        }

        return descriptor;
    }

    /**
     * Copy the stream to the repository.
     * 
     * @param is
     *            the input stream to move to the repository.
     * @param dir
     *            the repository root directory
     * @param destName
     *            the name of the destination file
     * @param destDir
     *            the directory below the repository root
     * @param buffer
     *            a buffer for writing data from the input stream to the output
     *            stream.
     * @throws IOException
     *             If an IO problem is observed.
     */
    public static void copy(InputStream is, File dir, String destName, String destDir, byte[] buffer) throws IOException {

        // A null subdirectory means the file is written directly under the repository root.
        if (destDir == null) {
            destDir = "";
        }

        File targetDir = new File(dir, destDir);
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                throw new IOException("Unable to create target directory: " + targetDir);
            }
        } else if (!targetDir.isDirectory()) {
            throw new IOException("Target is not a directory: " + targetDir);
        }

        File destinationFile = new File(targetDir, destName);
        // An existing destination file is left untouched, so the first copy of an artifact stays
        // in place and a second resolve of it writes nothing.
        if (!destinationFile.exists()) {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destinationFile));
            int count = 0;
            // Copies until read returns zero or -1; the input stream is not closed here, which is
            // left to the caller.
            while ((count = is.read(buffer)) > 0) {
                bos.write(buffer, 0, count);
            }
            bos.close();
        }
    }

    /**
     * Looks up each feature in featureCache, first walks its dependency features recursively, and
     * then records each of its bundle locations under the feature's name.
     */
    private void resolveBundleLocations(List<String> features) throws InvalidVersionSpecificationException {

        for (String feature : features) {
            LOG.info("Adding Artifacts for feature: {}", feature);
            Feature f = null;
            // A '/' after at least one character marks an explicit version, as in "name/version".
            int delimIndex = feature.indexOf('/');
            if (delimIndex > 0) {
                // Rebuilds the same "name/version" form that resolveDescriptors uses as the cache
                // key, so only an exact version matches.
                String featureKey = feature.substring(0, delimIndex) + "/" + feature.substring(delimIndex + 1);
                f = featureCache.get(featureKey);
            } else {
                // Without a version, the matching feature with the greatest version is chosen,
                // compared as Maven versions, so 2.10 is greater than 2.9.
                for (String key : featureCache.keySet()) {
                    // Cache keys have the form "name/version", so index 0 is the feature name.
                    String[] nameVersion = key.split("/");
                    if (feature.equals(nameVersion[0])) {
                        if (f == null) {
                            f = featureCache.get(key);
                        } else if (VERSION_SCHEME.parseVersion(f.getVersion())
                                .compareTo(VERSION_SCHEME.parseVersion(featureCache.get(key).getVersion())) < 0) {
                            f = featureCache.get(key);
                        }
                    }
                }
            }
            if (f != null) {
                if (ObjectUtils.isListNotEmpty(f.getDependencies())) {
                    // Dependencies are handled before the feature's own bundles, so a bundle
                    // shared with a dependency is recorded under the dependency's name.
                    for (Feature transitiveFeature : f.getDependencies()) {
                        String value = transitiveFeature.getName();
                        // A dependency is skipped when some bundle is already recorded under its
                        // name; it is resolved by name only, so the versionless rule above picks
                        // its greatest version.
                        if (!bundleLocationCache.containsValue(value)) {
                            List<String> transitiveFeaturesNames = new ArrayList<String>();
                            transitiveFeaturesNames.add(transitiveFeature.getName());
                            resolveBundleLocations(transitiveFeaturesNames);
                        }
                    }
                }
                // Bundle locations
                for (BundleInfo bundleInfo : f.getBundles()) {
                    String key = bundleInfo.getLocation();
                    // Name of the feature that added the bundle
                    String value = f.getName();
                    // The first feature to record a location keeps it; later features listing the
                    // same location are only logged.
                    if (!bundleLocationCache.containsKey(key)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("  Adding BundleInfo for Feature   : {} : {}",
                                    (f.getName() + "/" + f.getVersion()), bundleInfo.getLocation());
                        }
                        bundleLocationCache.put(key, value);
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("  Skipping BundleInfo for Feature : {} : {}",
                                    f.getName() + "/" + f.getVersion(), bundleInfo.getLocation());
                        }
                    }
                }
            } else {
                // Any requested or dependency feature missing from featureCache stops the whole
                // run.
                throw new IllegalArgumentException("Unable to find the feature '" + feature + "'");
            }
        }
    }

    /**
     * Keeps the original configuration as a backup, then writes a new one from a template loaded
     * from the classpath, replacing the featuresRepositories and featuresBoot lines with the
     * merged lists from the configuration.
     */
    private void featureConfigWriter(File distroDir) throws FileNotFoundException, IOException {

        // 1.) Rename original file
        FileUtils.move(new File(distroDir, FEATURE_CONFIG_LOCATION), new File(distroDir,
                "etc/org.apache.karaf.features.bak"));

        File newCfg = new File(distroDir, FEATURE_CONFIG_LOCATION);
        ClassLoader cl = CustomDistributionCreator.class.getClassLoader();

        // 2.) Open for reading and writing
        BufferedReader br = new BufferedReader(new InputStreamReader(
                cl.getResourceAsStream("org.apache.karaf.features.cfg")));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newCfg)));

        // 3.) Read from bundled file and write to new file
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            if (line.contains(FEATURES_REPOSITORIES_KEY + "=")) {
                StringBuilder descriptorsLine = new StringBuilder(FEATURES_REPOSITORIES_KEY + "=");
                for (String featureDescriptor : configuration.getDescriptors()) {
                    descriptorsLine.append(featureDescriptor + ",");
                }
                // Drops the trailing comma; for example descriptors a and b give
                // "featuresRepositories=a,b".
                String descriptors = descriptorsLine.substring(0, descriptorsLine.length() - 1);
                bw.write(descriptors + "\n");
            } else if (line.contains(FEATURES_BOOT_KEY + "=")) {
                StringBuilder featuresLine = new StringBuilder(FEATURES_BOOT_KEY + "=");
                for (String feature : configuration.getFeatures()) {
                    featuresLine.append(feature + ",");
                }
                // Same trailing-comma trim as above, applied to the feature list.
                String features = featuresLine.substring(0, featuresLine.length() - 1);
                bw.write(features + "\n");
            } else {
                bw.write(line + "\n");
            }
        }

        // 4.) close
        br.close();
        bw.flush();
        bw.close();

    }

}
