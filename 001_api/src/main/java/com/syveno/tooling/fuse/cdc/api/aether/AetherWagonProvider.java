/*
 * Hands the Aether wagon connector a transport for each lookup: a new HttpWagon for web schemes,
 * with nothing held that needs releasing.
 */
package com.syveno.tooling.fuse.cdc.api.aether;

import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.providers.http.HttpWagon;
import org.sonatype.aether.connector.wagon.WagonProvider;

public class AetherWagonProvider implements WagonProvider {

    public AetherWagonProvider() {
    }

    public Wagon lookup(String roleHint) throws Exception {
        // Every other role hint, null included, returns null instead of throwing.
        if ("http".equals(roleHint) || "https".equals(roleHint)) {
            return new HttpWagon();
        }
        // Only http and https are supported
        return null;
    }

    public void release(Wagon wagon) {
        //Do nothing.
    }
}
