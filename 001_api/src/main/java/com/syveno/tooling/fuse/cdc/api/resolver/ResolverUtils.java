package com.syveno.tooling.fuse.cdc.api.resolver;

import com.syveno.tooling.fuse.cdc.api.utils.ObjectUtils;

import java.net.URI;

import org.sonatype.aether.repository.Authentication;
import org.sonatype.aether.repository.Proxy;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.repository.RepositoryPolicy;

/**
 * Various utiltiy methods for artifact uris and dependency resolution.
 *
 */
public class ResolverUtils {

    private static final String ARTIFACT_COORDS_FORMAT_LONG = "%s:%s:%s:%s:%s"; // group,artifact,type,classifier,version
    private static final String ARTIFACT_COORDS_FORMAT = "%s:%s:%s"; // group,artifact,version
    private static final String ARTIFACT_COORDS_FORMAT_WITH_TYPE = "%s:%s:%s:%s"; // group,artifact,type,version

    /**
     * Converts the specified parameters to an aether artifact coords string.
     * @param groupId
     * @param artifactId
     * @param version
     * @return
     */
    public static String toArtifactCoords(String groupId, String artifactId, String version) {
        return String.format(ARTIFACT_COORDS_FORMAT, groupId, artifactId, version);
    }

    /**
     * Converts the specified parameters to an aether artifact coords string.
     * @param groupId
     * @param artifactId
     * @param version
     * @param type
     * @return
     */
    public static String toArtifactCoords(String groupId, String artifactId, String version, String type) {
        // The version is taken before the type but written last, so ("g", "a", "1.0", "jar") gives
        // "g:a:jar:1.0".
        return String.format(ARTIFACT_COORDS_FORMAT_WITH_TYPE, groupId, artifactId, type, version);
    }

    /**
     * Converts the specified parameters to an aether artifact coords string.
     * @param groupId
     * @param artifactId
     * @param version
     * @param type
     * @param classifier
     * @return
     */
    public static String toArtifactCoords(String groupId, String artifactId, String version, String type, String classifier) {
        // Output order is group, artifact, type, classifier, version, so ("g", "a", "1.0", "jar",
        // "tests") gives "g:a:jar:tests:1.0".
        return String.format(ARTIFACT_COORDS_FORMAT_LONG, groupId, artifactId, type, classifier, version);
    }

    /**
     * Converts the specified uri to an aether artifact coords string.
     * The supported urls should comply to the following patterns:
     * groupId/artifactId/version
     * groupId/artifactId/version/type
     * groupId/artifactId/version/type/classifier
     * @param featureUri a valid featureUri
     * @return
     */
    public static String toArtifactCoords(URI featureUri) {
        return toArtifactCoords(featureUri.toString());
    }

    /**
     * Converts the specified uri to an aether artifact coords string.
     * The supported urls should comply to the following patterns:
     * groupId/artifactId/version
     * groupId/artifactId/version/type
     * groupId/artifactId/version/type/classifier
     * @param featureUri a valid featureUri
     * @return
     */
    public static String toArtifactCoords(String featureUri) {
        String answer = null;
        String cleanedURI = null;
        // if this is a fully qualified uri with a scheme etc just strip that stuff away.
        if (featureUri.contains(":")) {
        	// Only the text up to the first colon is removed, so "mvn:g/a/1.0" becomes "g/a/1.0".
        	// Any later colons stay in the path.
        	cleanedURI = featureUri.substring(featureUri.indexOf(':') + 1);
        } else {
        	cleanedURI = featureUri;
        }
        // String.split drops trailing empty parts, so "g/a/1.0/" still yields three segments. A
        // leading slash produces an empty first segment.
        String[] coords = cleanedURI.split("/");
        if (coords.length == 3) {
            // The path segments are in group/artifact/version/type/classifier order, as in Karaf's
            // mvn urls. They are passed to the overloads, which reorder them into the coords format.
            answer = ResolverUtils.toArtifactCoords(coords[0], coords[1], coords[2]);
        } else if (coords.length == 4) {
            answer = ResolverUtils.toArtifactCoords(coords[0], coords[1], coords[2], coords[3]);
        } else if (coords.length == 5) {
            answer = ResolverUtils.toArtifactCoords(coords[0], coords[1], coords[2], coords[3], coords[4]);
        }
        // Stays null when the path has fewer than 3 or more than 5 segments.
        return answer;
    }

    /**
     * Creates an aether remote repository based on the specified configuration.
     * @param repositoryConfiguration the configuration
     * @return a remote repository that embeds all the specified configuration.
     */
    public static RemoteRepository createRepository(final RepositoryConfiguration repositoryConfiguration) {
        RemoteRepository repo = new RemoteRepository(repositoryConfiguration.getId(), repositoryConfiguration.getLayout(), repositoryConfiguration.getUrl());

        // apply the authentication
        if (ObjectUtils.isStringNotEmpty(repositoryConfiguration.getUsername()) && ObjectUtils.isStringNotEmpty(repositoryConfiguration.getPassword())) {
            repo.setAuthentication(new Authentication(repositoryConfiguration.getUsername(), repositoryConfiguration.getPassword()));
        }
        // apply the proxy
        URI proxyUri = repositoryConfiguration.getProxyUri();
        Proxy proxy = null;
        if (proxyUri != null) {
            // Raw user info is not decoded, so percent-encoded characters reach the proxy
            // credentials as they are.
            String userInfo = proxyUri.getRawUserInfo();
            Authentication auth = null;
            if (ObjectUtils.isStringNotEmpty(userInfo)) {
                // Expects user:password. Text after a second colon is not included in the
                // password.
                String[] pair = userInfo.split(":");
                auth = new Authentication(pair[0], pair[1]);
            }
            // URI.getPort returns -1 when the proxy URI has no explicit port.
            proxy = new Proxy(proxyUri.getScheme(), proxyUri.getHost(), proxyUri.getPort(), auth);
            repo.setProxy(proxy);
        }
        // setup the release repo policy
        if (repositoryConfiguration.isReleaseEnabled()) {
            RepositoryPolicy rp = new RepositoryPolicy();
            rp = rp.setEnabled(true);
            rp = rp.setChecksumPolicy(repositoryConfiguration.getReleaseChecksumPolicy());
            rp = rp.setUpdatePolicy(repositoryConfiguration.getReleaseUpdatePolicy());
            // A false flag selects the release policy and true selects the snapshot policy. Each
            // branch sets a policy, so the disabled state is explicit.
            repo.setPolicy(false, rp);
        } else {
            RepositoryPolicy rp = new RepositoryPolicy();
            rp = rp.setEnabled(false);
            repo.setPolicy(false, rp);
        }
        // setup the snapshot repo policy
        if (repositoryConfiguration.isSnapshotEnabled()) {
            RepositoryPolicy sp = new RepositoryPolicy();
            sp = sp.setEnabled(true);
            sp = sp.setChecksumPolicy(repositoryConfiguration.getSnapshotChecksumPolicy());
            sp = sp.setUpdatePolicy(repositoryConfiguration.getSnapshotUpdatePolicy());
            repo.setPolicy(true, sp);
        } else {
            RepositoryPolicy sp = new RepositoryPolicy();
            sp = sp.setEnabled(false);
            repo.setPolicy(true, sp);
        }
        return repo;
    }

}
