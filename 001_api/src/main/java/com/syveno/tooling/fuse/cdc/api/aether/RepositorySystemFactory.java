package com.syveno.tooling.fuse.cdc.api.aether;

import org.apache.maven.repository.internal.DefaultServiceLocator;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.connector.file.FileRepositoryConnectorFactory;
import org.sonatype.aether.connector.wagon.WagonProvider;
import org.sonatype.aether.connector.wagon.WagonRepositoryConnectorFactory;
import org.sonatype.aether.spi.connector.RepositoryConnectorFactory;

/**
 * The factory creates an instance of a repository system.
 */
public class RepositorySystemFactory {

    /**
     * Built once and shared by every caller; the synchronized factory method guards it.
     */
    private static DefaultServiceLocator locator;

    // we shouldn't create an instance of this class.
    private RepositorySystemFactory () {

    }

    /**
     * Creates the repository system, setting up the shared service locator on first use.
     * 
     * @return The repository system
     */
    public static synchronized RepositorySystem newRepositorySystem () {

        // Services are registered only on the first call; later calls reuse the same locator.
        if (locator == null) {

            locator = new DefaultServiceLocator();

            locator.addService (RepositoryConnectorFactory.class, FileRepositoryConnectorFactory.class);
            locator.addService (RepositoryConnectorFactory.class, WagonRepositoryConnectorFactory.class);

            // This provider becomes the WagonProvider for the wagon connector, which is how http
            // and https transfers get an HttpWagon.
            locator.setServices (WagonProvider.class, new AetherWagonProvider());
        }

        return locator.getService (RepositorySystem.class);
    }
}
