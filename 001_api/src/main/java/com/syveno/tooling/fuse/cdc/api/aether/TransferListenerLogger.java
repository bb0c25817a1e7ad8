/*
 * Reports Aether transfers in two ways: a progress line on standard output while info is enabled,
 * and diagnostics through SLF4J at debug and trace. A concurrent map keyed by resource holds the
 * last byte count for each transfer. Initiation seeds that count with zero. The first progress
 * event for an absent or zero entry prints the resource name, and later events overwrite one
 * status line using a carriage return. Success, failure and corruption remove the entry, and
 * success also ends the status line and reports size and throughput.
 */
package com.syveno.tooling.fuse.cdc.api.aether;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.aether.transfer.AbstractTransferListener;
import org.sonatype.aether.transfer.TransferEvent;
import org.sonatype.aether.transfer.TransferResource;

/**
 * The Listener used to print activity to the rendering (console or messages)
 */
public class TransferListenerLogger extends AbstractTransferListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransferListenerLogger.class);

    /**
     * A missing or zero value marks a transfer that has not yet reported progress. The concurrent
     * map lets events from parallel transfers update it without extra locking.
     */
    private Map<TransferResource, Long> downloads = new ConcurrentHashMap<TransferResource, Long>();

    // This method is invoked when the transfer of a resource is initiated.
    public void transferInitiated (TransferEvent event) {

        TransferResource resource = event.getResource();

        if (LOGGER.isDebugEnabled()) {
            // Log only in debug level
            LOGGER.debug ("Transfer initiated of {}", event.getResource().getResourceName());
            LOGGER.debug ("  {} : {}", getRequestType (event), event.getResource().getRepositoryUrl());
        }

        // Seeding zero makes the next progress event for this resource print its start header.
        downloads.put (resource, new Long (0));
    }


    // This method is invoked when the transfer of a resource had made progress.
    public void transferProgressed (TransferEvent event) {

        TransferResource resource = event.getResource();

        // A progress event that reports 0 bytes leaves the value at zero, so the start header is
        // printed again on the following event.
        if (!downloads.containsKey (resource) || downloads.get (resource) == 0) {
            // Transfer start
            // track the logging

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug ("Transfer Started");
                LOGGER.debug ("  Artifact      : {}", event.getResource().getResourceName());
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace ("  Rsrc Location : {}", event.getResource().getRepositoryUrl());
                LOGGER.trace ("  Transfer Type : {}", getRequestType (event));
            }

            // progress output to the console
            if (LOGGER.isInfoEnabled()) {
                System.out.println (event.getResource().getResourceName());
            }
        }

        // Update the amount of transferred bytes
        long transferred = event.getTransferredBytes();
        // Storing the count before printing is what stops the header from repeating on later
        // events.
        downloads.put (resource, transferred);

        // progress output to the console
        if (LOGGER.isInfoEnabled()) {

            long total = resource.getContentLength();

            // For example, 2048 of 5000 bytes gives "2/5 KB ", because toKB rounds up.
            System.out.print ("\r" + getStatus (transferred, total));
        }
    }

    
    // This method is invoked when the transfer of a resource has succeeded.
    public void transferSucceeded (TransferEvent event) {

        // Removing the entry first stops a later progress event for the same resource from being
        // treated as a continuation.
        downloads.remove (event.getResource());

        TransferResource resource = event.getResource();
        long contentLength = event.getTransferredBytes();

        if (contentLength > 0) {

            // Sizes of 1024 bytes and up are rounded up to KB, so 1500 bytes gives "2 KB" and 800
            // bytes gives "800 B".
            String len = contentLength >= 1024 ? toKB (contentLength) + " KB" : contentLength + " B";

            String throughput = "";
            // Elapsed time runs from the resource's recorded start time to now, so it includes any
            // time spent before the first bytes arrived.
            long duration = System.currentTimeMillis() - resource.getTransferStartTime();

            if (duration > 0) {
                // Locale.ENGLISH fixes the decimal separator as a dot, whatever the default
                // locale.
                DecimalFormat format = new DecimalFormat ("0.0", new DecimalFormatSymbols (Locale.ENGLISH));
                // For example, 2048 bytes over 500 ms gives 2 / 0.5 = 4.0 KB/sec.
                double kbPerSec = (contentLength / 1024.0) / (duration / 1000.0);
                throughput = " at " + format.format (kbPerSec) + " KB/sec";
            }

            // This ends the carriage-return status line, and unlike the progress output it is not
            // gated on info level.
            System.out.println();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug ("Transfer Completed");
                LOGGER.debug ("  Throughput    : {}", len + throughput);
            }
        }
    }

    
    // This method is invoked when the transfer of a resource had failed
    public void transferFailed (TransferEvent event) {

        // The entry is dropped so a failed resource starts fresh if it is transferred again.
        downloads.remove (event.getResource());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug ("Transfer Failed");
            LOGGER.debug ("  Artifact         : {}", event.getResource().getResourceName());

            LOGGER.debug ("  RequestType      : {} ", getRequestType (event));
            LOGGER.debug ("  Error Message    : {} ", event.getException().getLocalizedMessage());
        }
    }
    

    public void transferCorrupted (TransferEvent event) {

        downloads.remove (event.getResource());

        if (LOGGER.isDebugEnabled()) {
            // Log only in debug level
            LOGGER.debug ("Transfer Corrupted");
            LOGGER.debug ("  Artifact         : {}", event.getResource().getResourceName());
            LOGGER.debug ("  RequestType      : {} ", getRequestType (event));
            LOGGER.debug ("  Error Message    : {} ", event.getException().getLocalizedMessage());
        }
    }

    /**
     * A negative total is treated as unknown length, so only the completed count is shown, in KB
     * from 1024 bytes up.
     */
    private String getStatus (long complete, long total) {

        if (total >= 1024) {
            return toKB (complete) + "/" + toKB (total) + " KB ";

        } else if (total >= 0) {
            return (complete) + "/" + total + " B ";

        } else if (complete >= 1024) {
            return toKB (complete) + " KB ";

        } else {
            return (complete) + " B ";
        }
    }

    protected long toKB (long bytes) {
        // This adds 1023 before dividing so any partial kilobyte counts as a whole one: 1 gives 1,
        // 1024 gives 1, and 1025 gives 2.
        return (bytes + 1023) / 1024;
    }

    protected String getRequestType (TransferEvent event) {
        // Every request type other than PUT is reported as Downloading.
        return event.getRequestType() == TransferEvent.RequestType.PUT ? "Uploading" : "Downloading";
    }
}
