/*
 * Mutable settings for one remote repository: id, URL and layout, optional credentials, separate
 * enable, update and checksum policies for releases and for snapshots, and an optional proxy URI.
 * The defaults give a "default" layout with releases on and snapshots off, both with a "daily"
 * update policy and a "warn" checksum policy. Resolver sets only id, layout and url for a
 * dedicated repository and leaves everything else at these defaults before
 * ResolverUtils.createRepository builds a RemoteRepository from it.
 */
package com.syveno.tooling.fuse.cdc.api.resolver;

import java.net.URI;

public class RepositoryConfiguration {

    private String              id;
    private String              url;
    private String              layout = "default";

    /**
     * Credentials have no default and stay null unless set.
     */
    private String              username;
    private String              password;

    private boolean             releaseEnabled = true;
    private String              releaseUpdatePolicy = "daily";
    private String              releaseChecksumPolicy = "warn";

    /**
     * Snapshots start disabled while releases start enabled; apart from that, the two policy sets
     * have the same defaults.
     */
    private boolean             snapshotEnabled = false;
    private String              snapshotUpdatePolicy = "daily";
    private String              snapshotChecksumPolicy = "warn";

    /**
     * Stays null unless setProxyUri is called, and toString does not include it.
     */
    private URI proxyUri;
    /**
     * Puts one field per line for logging. The password prints as "null" when unset and as six
     * asterisks otherwise, so its value never appears in the output.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RepositoryConfiguration \n");
        builder.append("[id=").append(id).append("url=").append(url).append(", \n");
        builder.append("layout=").append(layout).append(", \n");
        builder.append("username=").append(username).append(", \n");
        builder.append("password=").append(password == null ? null : "******").append(", \n");
        builder.append("releaseEnabled=").append(releaseEnabled).append(", \n");
        builder.append("releaseUpdatePolicy=").append(releaseUpdatePolicy).append(", \n");
        builder.append("releaseChecksumPolicy=").append(releaseChecksumPolicy).append(", \n");
        builder.append("snapshotEnabled=").append(snapshotEnabled).append(", \n");
        builder.append("snapshotUpdatePolicy=").append(snapshotUpdatePolicy).append(", \n");
        builder.append("snapshotChecksumPolicy=").append(snapshotChecksumPolicy).append("]");
        return builder.toString();
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getLayout() {
        return layout;
    }
    public void setLayout(String layout) {
        this.layout = layout;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    /**
     * Returns the plain password, unlike toString, which masks it.
     */
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public boolean isReleaseEnabled() {
        return releaseEnabled;
    }
    public void setReleaseEnabled(boolean releaseEnabled) {
        this.releaseEnabled = releaseEnabled;
    }
    public String getReleaseUpdatePolicy() {
        return releaseUpdatePolicy;
    }
    public void setReleaseUpdatePolicy(String releaseUpdatePolicy) {
        this.releaseUpdatePolicy = releaseUpdatePolicy;
    }
    public String getReleaseChecksumPolicy() {
        return releaseChecksumPolicy;
    }
    public void setReleaseChecksumPolicy(String releaseChecksumPolicy) {
        this.releaseChecksumPolicy = releaseChecksumPolicy;
    }
    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }
    public void setSnapshotEnabled(boolean snapshotEnabled) {
        this.snapshotEnabled = snapshotEnabled;
    }
    public String getSnapshotUpdatePolicy() {
        return snapshotUpdatePolicy;
    }
    public void setSnapshotUpdatePolicy(String snapshotUpdatePolicy) {
        this.snapshotUpdatePolicy = snapshotUpdatePolicy;
    }
    public String getSnapshotChecksumPolicy() {
        return snapshotChecksumPolicy;
    }
    public void setSnapshotChecksumPolicy(String snapshotChecksumPolicy) {
        this.snapshotChecksumPolicy = snapshotChecksumPolicy;
    }

    public void setProxyUri(URI proxyUri) {
        this.proxyUri = proxyUri;
    }

    public URI getProxyUri() {
        return proxyUri;
    }
}
