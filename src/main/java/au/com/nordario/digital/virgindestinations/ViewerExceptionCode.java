package au.com.nordario.digital.virgindestinations;

/**
 * Viewer error codes grouped by hundreds: 1000 network, 1200–1490 server, 1600 HTTP, 1800
 * internal, 2000 purchase verification, 2200 download, 2400 store, 2600 file system, 2800
 * purchasing and 3000 search.
 */
public enum ViewerExceptionCode
{
    ////////////////////////////////////////////////////
    // 1000-class errors (Network errors)
    ////////////////////////////////////////////////////

    /**
     * The client has no network access and cannot proceed.
     */
    NETWORK_UNAVAILABLE(1000),

    ////////////////////////////////////////////////////
    // 1200-class errors (Digital Magazine Server errors)
    ////////////////////////////////////////////////////

    /**
     * An unknown/uncategorized error was received from the Digital Magazine Server.
     */
    UNKNOWN_ERROR(1200),

    /**
     * The user entered an invalid (or expired) user identification string, so an access token could not be retrieved from the DPS server.
     */
    INVALID_TICKET(1210),

    /**
     * Invalid parameters were sent to the Digital Magazine Server.
     */
    INVALID_ARGUMENTS(1400),

    /**
     * The client requested a resource that is not present in the Digital Magazine Server.
     */
    NOT_FOUND(1410),

    /**
     * The maximum concurrent requests to the Digital Magazine Server has been reached.
     */
    SERVICE_UNAVAILABLE(1420),

    /**
     * The client attempted to access a restricted resource and either had not authenticated or did not have permission to access the resource.
     */
    UNAUTHORIZED(1430),

    /**
     * The client attempted to perform an operation on a purchase that was not permitted.
     */
    INVALID_PURCHASE(1440),

    /**
     * The client attempted to link two Digital Magazine Server accounts that cannot be linked.
     */
    INVALID_BROKER(1450),

    /**
     * The digital distribution storefront is not available.
     */
    STORE_DOWN(1460),

    /**
     * The client application has not been configured with the correct store credentials.
     */
    PROJECT_CONFIGURATION(1470),

    /**
     * Receipt verification failed.
     */
    VERIFICATION_FAILED(1480),

    /**
     * The client's credentials were not accepted on a web dialog screen used in the OAuth authentication flow.
     */
    INVALID_CREDENTIALS(1490),

    ////////////////////////////////////////////////////
    // 1600-class errors (HTTP communication errors)
    ////////////////////////////////////////////////////

    /**
     * A response from the Digital Magazine Server was in an unexpected or invalid format.
     */
    BAD_RESPONSE(1600),

    /**
     * A response from the Digital Magazine Server contained an unexpected Content-Type.
     */
    UNEXPECTED_CONTENT_TYPE(1610),

    ////////////////////////////////////////////////////
    // 1800-class errors (Internal errors)
    ////////////////////////////////////////////////////

    /**
     * An unknown internal error occurred, an exception was caught, etc.
     */
    INTERNAL_SERVER_ERROR(1800),

    /**
     * A parser error occurred (could be an internal exception or the server could have returned something unexpected).
     */
    PARSE_ERROR(1810),

    ////////////////////////////////////////////////////
    // 2000-class errors (In-app purchase verification errors)
    ////////////////////////////////////////////////////

    /**
     * An operation was reported completed twice to the digital distribution verification service.
     */
    DOUBLE_COMPLETION(2000),

    /**
     * Attempted to verify or complete an operation that was started with different credentials.
     */
    INVALID_OPERATION_STATE(2010),

    ////////////////////////////////////////////////////
    // 2200 series errors (download errors)
    ////////////////////////////////////////////////////

    /**
     * The application version does not match any versions supported by the publication.
     */
    APP_VERSION_NOT_SUPPORTED(2200),

    /**
     * The digital distribution storefront did not accept the download completion notification.
     */
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),

    /**
     * The downloaded bundle failed verification.
     */
    DOWNLOAD_VERIFICATION_FAILED(2220),

    /**
     * The reader was not entitled to the folio being downloaded.
     */
    ENTITLEMENT_VERIFICATION_FAILED(2230),

    /**
     * There isn't enough space on the device to download the folio to internal storage
     */
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),

    /**
     * An unknown downloading-related file system error occurred.
     * This could be caused by, but is not limited to, the following problems:
     * <ul>
     * <li>An error updating a file</li>
     * <li>An error creating a file</li>
     * <li>An error creating a temporary file</li>
     * <li>An error performing a file copy operation</li>
     * </ul>
     */
    SD_FILESYSTEM_ERROR(2250),

    /**
     * Could not access external storage (SD card).
     */
    EXTERNAL_STORAGE_ERROR(2260),

    /**
     * This viewer does not support the folioformatversion for this folio.
     */
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),

    /**
     * The article assets could not be downloaded.
     */
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    ////////////////////////////////////////////////////
    // 2400 series errors
    ////////////////////////////////////////////////////

    /**
     * The store returned an error indicating that there is not enough space to download a folio.
     */
    NO_FREE_DISK_SPACE(2400),

    /**
     * The store returned an error with a status code that indicates a failure to receive an entitlement.
     */
    FULFILLMENT_ERROR(2410),

    /**
     * The store returned an error with a status code that pertains to downloading for a receipt.
     */
    ENTITLEMENT_ERROR(2420),

    ////////////////////////////////////////////////////
    // 2600 series errors
    ////////////////////////////////////////////////////

    /**
     * An unknown file system/indexing error occurred. This could be caused, but is not limited to, the following problems:
     * <ul>
     * <li>Indexing error</li>
     * <li>File open and close inconsistency</li>
     * </ul>
     */
    INTERNAL_FILESYSTEM_EXCEPTION(2600),

    /**
     * An unknown error occurred while extracting a viewer bundle zip archive.
     */
    EXTRACTION_EXCEPTION(2610),

    /**
     * The md5 hash contained in the entity didn't match the hash of the file loaded from the local filesystem
     */
    INVALID_MD5(2620),

    ///////////////////////////////////////////////////
    // 2800 series errors - purchasing
    ///////////////////////////////////////////////////

    /**
     * The user tried to purchase a folio, but the transaction failed (not because they cancelled or backed out of the purchasing screen).
     */
    PURCHASING_EXCEPTION(2800),

    ///////////////////////////////////////////////////
    // 3000 series errors - searching
    ///////////////////////////////////////////////////
    /**
     * The client searching returned no results
     */
    SEARCH_COLLECTION_NO_RESULTS(3000);


    /**
     * The numeric code is stored but no getter exposes it, so toString() and the name are all that
     * reach messages.
     */
    private final int _code;

    ViewerExceptionCode(int code)
    {
        this._code = code;
    }
}
