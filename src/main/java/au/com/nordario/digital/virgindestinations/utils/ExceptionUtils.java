/*
 * Maps I/O failures to DistributionException codes and sorts download failures into three kinds
 * for notifications. getDownloadFailureType walks a throwable's cause chain and sends any
 * IOException through convertIOException, so raw I/O errors and already-coded
 * DistributionExceptions end in the same switch. The offline check reads NetworkUtils, so the
 * result can depend on connectivity at the moment of the call.
 */
package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns low-level I/O failures into the viewer's DistributionException codes and sorts download
 * failures for the user-facing notifications.
 */
@Singleton
public class ExceptionUtils {

    public enum DownloadFailureType {
        NETWORK, FULL_DISK, OTHER
    }

    /**
     * Field-injected, so it is null until the injector fills it; convertIOException reads it
     * whenever the message does not report a full disk.
     */
    @Inject NetworkUtils _networkUtils;

    @Inject
    public ExceptionUtils() {
    }

    /**
     * A full disk gives NOT_ENOUGH_SPACE_TO_DOWNLOAD; socket, host and timeout failures, or any
     * failure while offline, give NETWORK_UNAVAILABLE; anything else is a BAD_RESPONSE with no
     * response code.
     */
    public DistributionException convertIOException(IOException e) {
        ViewerExceptionCode code;
        String message = e.getMessage();
        // Checked first, so a disk-full error while offline still gives
        // NOT_ENOUGH_SPACE_TO_DOWNLOAD; a null message skips straight to the network checks.
        if (message != null && (message.contains("ENOSPC") || message.contains("No space left"))) {
            code = ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD;
        } else if (e instanceof SocketException || e instanceof UnknownHostException
                || e instanceof InterruptedIOException || !_networkUtils.isOnline()) {
            code = ViewerExceptionCode.NETWORK_UNAVAILABLE;
        } else {
            code = ViewerExceptionCode.BAD_RESPONSE;
        }
        // A null message appears as the text "null" in the built message.
        return new DistributionException(code, "IOException: " + message + ", ", e, null, -1);
    }

    /**
     * Looks through the cause chain for the first DistributionException or IOException.
     */
    public DownloadFailureType getDownloadFailureType(Throwable throwable) {
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException) {
                // After conversion the cause is always a DistributionException, so the first
                // IOException in the chain always ends the walk.
                cause = convertIOException((IOException) cause);
            }
            if (cause instanceof DistributionException) {
                switch (((DistributionException) cause).getErrorCode()) {
                    case NETWORK_UNAVAILABLE:
                        return DownloadFailureType.NETWORK;
                    case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                    case NO_FREE_DISK_SPACE:
                        return DownloadFailureType.FULL_DISK;
                    default:
                        return DownloadFailureType.OTHER;
                }
            }
        }
        return DownloadFailureType.OTHER;
    }
}
