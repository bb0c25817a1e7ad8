package com.syveno.tooling.fuse.cdc.api.aether;

import java.io.File;
import java.io.IOException;

import org.apache.maven.repository.internal.MavenRepositorySystemSession;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.repository.LocalRepository;

/**
 * Holds one shared session. A call with a different local repository replaces it, and sessions
 * handed out earlier keep their old repository.
 */
public class RepositorySystemSessionFactory {

    private static MavenRepositorySystemSession instance;

    /**
     * Resolved once at class load, for example /home/user/.m2/repository on a Unix-like system.
     */
    public static final String DEFAULT_LOCAL_REPO_DIR = System.getProperty ("user.home")
            + File.separator + ".m2" + File.separator + "repository";

    // Private constructor, as the factory doesn't need to initialize an instance
    private RepositorySystemSessionFactory () {
    }

    /**
     * Returns the session using DEFAULT_LOCAL_REPO_DIR as the local repository.
     * @param aetherRepoSystem
     * @return MavenRepositorySystemSession
     */
    public static synchronized RepositorySystemSession newRepositorySystemSession (RepositorySystem aetherRepoSystem) {
        // Call newRepositorySystemSession with the default local repo dir
        return newRepositorySystemSession (aetherRepoSystem, DEFAULT_LOCAL_REPO_DIR);
    }

    /**
     * Creates or configure the instance local repository
     * @param aetherRepoSystem
     * @param localRepoDir
     * @return MavenRepositorySystemSession
     */
    public static synchronized RepositorySystemSession newRepositorySystemSession (RepositorySystem aetherRepoSystem, String localRepoDir) {

        // If the instance is null, create it
        if (instance == null){ 
            // The first call builds the session without creating the directory; only later calls
            // run mkdirs.
            createNewInstance (aetherRepoSystem, localRepoDir);
        } else {
            
            // Instance is not null, check if it's using the same localRepository, if not create a new Instance using the specified localRepository.
            String currentLocalRepoDirPath = instance.getLocalRepository().getBasedir().getAbsolutePath();
            try {
                File newLocalRepo = new File (localRepoDir);
                
                // If the directories doesn't exist, create them.
                if (!newLocalRepo.exists () && !newLocalRepo.mkdirs ()) {
                    throw new IOException ("Unable to create directories " + localRepoDir);
                }

                // Absolute forms are compared, so a relative path that resolves against the
                // working directory to the current repository keeps the existing session.
                if (!currentLocalRepoDirPath.equals (newLocalRepo.getAbsolutePath ())) {
                    createNewInstance (aetherRepoSystem, localRepoDir);
                }

            } catch (IOException e){
                // The mkdirs failure is rethrown unchecked, with the path in the message.
                throw new IllegalArgumentException ("Unable to resolve the path for argument localRepoDir: " + localRepoDir, e);
            }

        }

        return instance;
    }

    /**
     * Creates a new Instance and set all the required fields
     * @param aetherRepoSystem
     * @param localRepoDir
     */
    private static void createNewInstance (RepositorySystem aetherRepoSystem, String localRepoDir) {

        // Replaces the shared session outright rather than changing the previous one.
        instance = new MavenRepositorySystemSession();

        LocalRepository localRepo = new LocalRepository (localRepoDir);

        instance.setLocalRepositoryManager (aetherRepoSystem.newLocalRepositoryManager (localRepo));

        // Every new session gets its own listeners, so the transfer byte map starts out empty.
        instance.setTransferListener (new TransferListenerLogger());
        instance.setRepositoryListener (new RepositoryListenerLogger());
    }
}
