package au.com.nordario.digital.virgindestinations.configuration;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.model.enums.Marketplace;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.BackdoorUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An injectable singleton service that exposes publication settings read by the LocalSettingsReader.
 */
@Singleton
public class SettingsService {
  private LocalSettingsReader _localSettingsReader;
  private ConfigurationService _configurationService;
  private NetworkUtils _networkUtils;
  private BackgroundExecutor _backgroundExecutor;
  private HttpUtils _httpUtils;
  private PreferencesService _preferencesService;
  private Map<String, Object> _settings;
  private Boolean _isPreview = null;

  @Inject
  public SettingsService(LocalSettingsReader localSettingsReader, BackgroundExecutor backgroundExecutor,
      NetworkUtils networkUtils, BackdoorUtils backdoorUtils, ConfigurationService configurationService,
      HttpUtils httpUtils, PreferencesService preferencesService) {
    _localSettingsReader = localSettingsReader;
    _configurationService = configurationService;
    _networkUtils = networkUtils;
    _backgroundExecutor = backgroundExecutor;
    _httpUtils = httpUtils;
    _preferencesService = preferencesService;

    // Settings are read once here; every getter below reads this same map, so later changes in the
    // reader are not picked up.
    _settings = _localSettingsReader.getSettings();

    // Fetch the configuration service endpoints now, and retry whenever the network state changes.
    _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
    // The first endpoint fetch runs off the calling thread; if it fails or the device is offline,
    // the network change handler registered above triggers another attempt.
    _backgroundExecutor.execute(_refreshEndpointsRunnable);
    // The preview flag is resolved and pushed to HttpUtils during construction, so any later
    // change to the ShowUnpublishedContent setting or preflight state is not seen by HttpUtils.
    _httpUtils.setIsPreview(isPreview());
  }

  /**
   * Returns the raw String representation of the property matching the provided property path, or
   * null if none is found.
   * @param propertyPath
   * @return
   */
  public String getString(String propertyPath) {
    // The cast assumes every stored value is a String; a value of another type throws
    // ClassCastException instead of returning null.
    String value = (String) _settings.get(propertyPath);
    return value;
  }

  /**
   * Returns the Integer representation of the property matching the provided property path, or
   * null if none is found or if the property value isn't a strict Integer.
   * @param propertyPath
   * @return
   */
  public Integer getInteger(String propertyPath) {
    Integer value = null;

    String stringValue = getString(propertyPath);
    if (stringValue != null) {
      // tryParse returns null for values outside the int range or with extra characters, e.g. "12"
      // gives 12 but "12.0" or "3000000000" give null.
      value = Ints.tryParse(stringValue);
    }

    return value;
  }

  /**
   * Returns the Long representation of the property matching the provided property path, or
   * null if none is found or if the property value isn't a strict Long.
   * @param propertyPath
   * @return
   */
  public Long getLong(String propertyPath) {
    Long value = null;

    String stringValue = getString(propertyPath);
    if (stringValue != null) {
      value = Longs.tryParse(stringValue);
    }

    return value;
  }

  /**
   * Returns the Boolean representation of the property matching the provided property path, or
   * null if none is found or if the property value isn't a strict Boolean.
   * @param propertyPath
   * @return
   */
  public Boolean getBoolean(String propertyPath) {
    Boolean value = null;

    String stringValue = getString(propertyPath);
    if (stringValue != null) {
      // Only "true" or "false" in any letter case are accepted; values like "1" or "yes" give
      // null.
      if ("true".equalsIgnoreCase(stringValue)) {
        value = true;
      } else if ("false".equalsIgnoreCase(stringValue)) {
        value = false;
      }
    }

    return value;
  }
  
  /**
   * Returns the project's ID
   * @return
   */
  public String getProjectId() {
    // In preflight the project ID comes from stored preferences instead of the bundled settings.
    return (MainApplication.isPreflight() ? _preferencesService.getString("PreflightPublication") : getString("ProjectId"));
  }
  
  /**
   * Returns the preview or edge delivery URL, depending on whether we're in preview release mode.
   * @return
   * @throws IOException
   */
  public String getDeliveryEndpoint() throws IOException {
    // Each call asks the configuration service for endpoints and may block on network I/O, so it
    // must not run on the UI thread.
    return (isPreview() ? _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("preview_edge")
				: _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("edge"));
  }
  
  /**
   * Returns the cached preview or edge delivery URL, depending on whether we're in preview release mode.
   * @return
   */
  public String getCachedDeliveryEndpoint() {
    // Reads only what the configuration service has already cached and makes no request; returns
    // null until a fetch has succeeded.
    return (isPreview() ? _configurationService.getCachedEndpoints().get("preview_edge") :
      _configurationService.getCachedEndpoints().get("edge"));
  }
  
  /**
   * Returns the entitlement service URL
   */
  public String getEntitlementEndpoint() throws IOException {
    return _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("entitlement");
  }
  
  /**
   * Returns the logging service URL
   */
  public String getLoggingEndpoint() throws IOException {
    return _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("logging");
  }
  
  /**
   * Returns the auth service URL
   */
  public String getAuthEndpoint() throws IOException {
    return _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("amas");
  }
  
  /**
   * Returns false if the configuration service URL points to a stage or jupiter environment.
   */
  public boolean isProduction() {
    // Throws NullPointerException if the Endpoints/ConfigurationService setting is missing.
    String endPoint = getString("Endpoints/ConfigurationService").toLowerCase(); 
    return !(endPoint.contains("stage") || endPoint.contains("jupiter"));
  }

  /**
   * Returns the publication's href
   * @return
   */
  public String getPublicationHref() {
    String projectId = getProjectId();
    String segment = getSegmentName();
    // For example, project "abc" on a tablet gives
    // "/publication/abc?deviceSegment=tablet_android".
    return "/publication/" + projectId + "?deviceSegment=" + segment;
  }
  
  /**
   * Returns a full url that points to the specified relative delivery service path. 
   * @param relativeUrl
   * @return
   * @throws IOException
   */
  public String createDeliveryUrl(String relativeUrl) throws IOException {
    if (relativeUrl == null || relativeUrl.isEmpty()) { 
      throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
    }
    
    String deliveryEndpoint = getDeliveryEndpoint();
    if (deliveryEndpoint == null) {
      throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
    }
    
    // The endpoint and path are joined as given, so any slash between them must come from one of
    // the two.
    return deliveryEndpoint + relativeUrl;
  }
  
  /**
   * Same as createDeliveryUrl, but uses the cached endpoints so it makes no network request.
   * Returns null if no delivery endpoint has been cached yet.
   * @param relativeUrl
   * @return
   */
  public String createDeliveryUrlOnUiThread(String relativeUrl) {
    if (relativeUrl == null || relativeUrl.isEmpty()) { 
      throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
    }
    
    String deliveryEndpoint = getCachedDeliveryEndpoint();
    if (deliveryEndpoint == null) {
      // Unlike createDeliveryUrl, a missing endpoint returns null here rather than throwing, so
      // callers on the UI thread must handle null.
      return null;
    }
    
    return deliveryEndpoint + relativeUrl;
  }
  
  /**
   * Returns a fully realized URL from the provided path and relative URL, which may be either absolute or relative itself
   * @param path
   * @param relativeUrl
   * @return
   * @throws IOException
   */
  public String createDeliveryUrl(String path, String relativeUrl) throws IOException {
    // A colon is taken to mean the URL already has a scheme and is returned unchanged.
    if (!relativeUrl.contains(":")) {
      if (relativeUrl.startsWith("/")) {
        // this is an actually relative reference, so it must resolve to point to the delivery host
        relativeUrl = createDeliveryUrl(relativeUrl);
      } else {
        // 이 URL이 실제로 경로를 기준으로하도록 수정해야합니다.
        String dir = path.substring(0, path.lastIndexOf("/") + 1);
        // The path is cut after its last slash, e.g. "a/b/page.html" with "img.png" gives
        // "a/b/img.png"; a path without a slash leaves the URL unchanged.
        relativeUrl = dir + relativeUrl;
      }
    }
    
    return relativeUrl;
  }
  
  /**
   * Returns the current publication marketplace. Currently returns NONE or GOOGLE.
   * @return
   */
  public Marketplace getMarketplace() {
    Marketplace marketplace = Marketplace.NONE;
    
    try {
      String marketString = getString("Marketplace");
      // A missing Marketplace setting throws here and is caught below, giving NONE.
      if (marketString.equals("GooglePlay")) {
        marketplace = Marketplace.GOOGLE;
      }
    } catch (Throwable t) { 
      // default to none. 
    }
    return marketplace;
  }

  /**
   * Returns true if the application is set to request preview articles rather than published
   * articles. Always true in preflight; otherwise read from the ShowUnpublishedContent setting,
   * defaulting to false.
   * @return
   */
  public boolean isPreview() {
    // The result is computed once and cached; unsynchronized, so concurrent first calls may both
    // compute it, with the same result.
    if (_isPreview == null) {
      if (MainApplication.isPreflight()) {
        _isPreview = true;
      } else {
        _isPreview = getBoolean("ShowUnpublishedContent");
  
        if (_isPreview == null) {
          _isPreview = false;
        }
      }
    }
      
    return _isPreview;
  }
  
  /**
   * Returns the appropriate delivery service segment for this device. 
   * @return
   */
  public String getSegmentName() {
    return (MainApplication.isTablet() ? "tablet_android" : "phone_android");
  }
  
  // -----------------------------------------------------------------------------------------------
  // PRIVATE MEMBERS

  /**
   * A private Runnable that is passed to BackgroundExecutors when we have or need to make an HTTP request to the Configuration Service. 
   */
  private final Runnable _refreshEndpointsRunnable = new Runnable() {
    @Override
    public void run() {
      //디바이스의 네트워크 연결 유무를 확인
      if (_networkUtils.isOnline()) {
        try {
          // The returned endpoints are discarded; the call is made so the configuration service
          // holds them for later cached lookups.
          _configurationService.getEndpoints(getString("Endpoints/ConfigurationService"));
          
          // we've got a configuration service response, so we don't need to keep tracking network state.
          _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
          
        } catch (IOException e) {
          // we'll keep trying and listening to network changes.
        }
      }
    }
  };
  
  private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
    @Override
    public void onDispatch(PropertyChange<NetworkUtils> data) {
      // Every network change schedules a fetch, so several may run at once while the handler is
      // still registered.
      _backgroundExecutor.execute(_refreshEndpointsRunnable);
    }
  };

}
