/*
 * Keeps this device's standing with a remote entitlement server. It registers the device for an id
 * and bearer ticket, caches entitlements, offers, metering previews and sign-in integrator
 * settings, and posts receipts, logins, logouts and visibility queries. Most state sits in a field
 * that starts null and is filled lazily from the "EntitlementPrefs2" preferences; each setter
 * writes the field and the preference only when the value changes. Every request follows the same
 * pattern: the URL is built from the entitlement endpoint, device id and project id, the call runs
 * synchronously with the device ticket, a non-2xx response becomes an IOException, and the parsed
 * reply passes through updateFromEntitlementResponse. Changes are announced through four signals,
 * and device registration is serialized on one lock.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.util.Base64;

import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationProvider;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.enums.AccessState;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.purchasing.Product;
import au.com.nordario.digital.virgindestinations.purchasing.PurchasingService;
import au.com.nordario.digital.virgindestinations.purchasing.Receipt;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Provides access to the server-side entitlement service.
 *
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
	// region External services

	@Inject
	AnalyticsTracker _analyticsTracker;

	@Inject
	BackgroundExecutor _backgroundExecutor;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	DirectEntitlementService _directEntitlementService;

	@Inject
	EntitlementParser _entitlementParser;

	@Inject
	EntityFactory _entityFactory;

	@Inject
	HttpUtils _httpUtils;

	@Inject
	PurchasingService _purchasingService;

	@Inject
	SettingsService _settingsService;

	/**
	 * Set from a constructor argument rather than injected, because the constructor must subscribe
	 * to its network signal before field injection happens.
	 */
	NetworkUtils _networkUtils;

	/**
	 * Serializes device registration, so concurrent callers of getDeviceTicket, getDeviceId or
	 * logout cannot register the device twice.
	 */
	private final Object _registerDeviceLock = new Object();

	// endregion External services

	// region Cached members

	private String _deviceTicket = null;
	/**
	 * Each nullable cached value below means "not read yet". A value that is absent from the
	 * preferences stays null, so it is read again from the preferences on every call.
	 */
	private String _deviceId = null;
	private String _associatedIntegrator = null;
	private String _associatedToken = null;
	private String _recommendedIntegrator = null;
	private String _integratorEndpoint = null;
	private String _createAccountUrl = null;
	private String _forgotPasswordUrl = null;
	private String _bundleId = null;
	private String _webAuthBaseUrl = null;
	private Set<String> _webAuthParams = null;
	private String _version = null;
	/**
	 * Maps product id to entitlement and is filled from the database on first access. It also
	 * holds in-memory non-entitlement placeholders for products the server denied. The concurrent
	 * map lets entries be removed through iterators while other threads read.
	 */
	private final Map<String, Entitlement> _entitlements = new ConcurrentHashMap<>();
	private Boolean _logoutQueued = null;
	private Boolean _meteringEnabled = null;
	private String _meteringPeriod = null;
	private Long _nextMeteringPeriodStart = null;
	private Integer _remainingPreviews = null;
	private Boolean _shouldShowMeteringToast = null;
	private Set<String> _previewedArticles = null;
	/**
	 * Ids of metered articles viewed locally but not yet accepted by the server. The set is
	 * mutable and concurrent, unlike the previewed set.
	 */
	private Set<String> _queuedArticles = null;
	/**
	 * Keyed by the immutable set of an element's product ids. ImmutableSet equality compares
	 * contents, so elements with the same ids share one entry.
	 */
	private final Map<ImmutableSet<String>, List<Offer>> _offers = new ConcurrentHashMap<>();
	/**
	 * The authentication state last announced, compared in triggerAuthenticatedSignalIfChanged to
	 * decide whether to dispatch.
	 */
	private boolean _isAuthenticated = false;
	/**
	 * Also serves as the monitor that guards the one-time database load in getEntitlements.
	 */
	private final AtomicBoolean _haveLoadedEntitlements = new AtomicBoolean(false);

	// endregion Cached members

	// region Signals

	private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _authenticationChangedSignal;
	private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;
	private final SignalFactory.SignalImpl<Set<String>> _offersChangedSignal;
	private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;

	// endregion Signals

	// region Preferences

	private SharedPreferences _sharedPreferences = null;
	/**
	 * An older preference store, read only to migrate its ticket in registerDevice and cleared
	 * once that registration succeeds.
	 */
	private SharedPreferences _classicPreferences = null;
	private Boolean _reregisterQueued = null;
	/**
	 * Count of previews consumed on this device, used for analytics. It only ever grows.
	 */
	private Integer _consumedPreviews = null;

	// endregion Preferences

	// region Initialization

	/**
	 * Constructs the service.
	 */
	@Inject
	public EntitlementService(SignalFactory signalFactory,
							  SharedPreferencesFactory sharedPreferencesFactory,
							  NetworkUtils networkUtils)
	{
		// Assigned first because the handler subscription below dereferences it.
		_networkUtils = networkUtils;
		_authenticationChangedSignal = signalFactory.createSignal();
		_previewsDepletedSignal = signalFactory.createSignal();
		_offersChangedSignal = signalFactory.createSignal();
		_entitlementsChangedSignal = signalFactory.createSignal();

		_sharedPreferences = sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
		_classicPreferences = sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);

		// _networkChangedHandler is a field initializer, so it is already non-null when the
		// constructor body runs.
		_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

		// Seeds the announced state from stored preferences; isAuthenticated only reads
		// preferences, so the injected fields being null here does no harm.
		_isAuthenticated = isAuthenticated();
	}

	// endregion Initialization

	// region Public accessors
	// networking may be called here

	/**
	 * Gets the device ticket. If the device is not registered, it is registered first.
	 */
	public String getDeviceTicket() throws IOException
	{
		// Registers the device when a re-registration is queued, the analytics device id has
		// changed, or no ticket is stored. Then it retries any queued logout. logout takes this
		// same lock again, which Java monitors allow. The returned field may have been replaced by
		// registerDevice or by logout's response.
		synchronized (_registerDeviceLock)
		{
			if (isReregisterNeeded() || _getDeviceTicket() == null)
			{
				registerDevice();
			}

			if (isLogoutQueued() == true)
			{
				logout();
			}

			return _deviceTicket;
		}
	}

	/**
	 * Gets a map of the current entitlements, keyed by product id, or an empty map if no entitlements are found.
	 * If called for the first time, this will populate the cache.
	 */
	public Map<String, Entitlement> getEntitlements()
	{
		// getAndSet turns the flag on before the query, so the database is read at most once even
		// if it throws. The live map is returned, and other methods put and remove entries in it
		// directly.
		synchronized (_haveLoadedEntitlements)
		{
			if (_haveLoadedEntitlements.getAndSet(true) == false)
			{
				try
				{
					Iterator<Entitlement> it = Entitlement.getDao().iterator();
					while (it.hasNext())
					{
						Entitlement entitlement = it.next();
						_entitlements.put(entitlement.getProductId(), entitlement);
					}
				}
				catch (SQLException ex)
				{
					DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
				}
			}
		}
		return _entitlements;
	}

	/**
	 * Two passes in the set's iteration order, with duplicate ids removed. The first returns the
	 * first stored record whose expiry passes the filter. The second falls back to the first
	 * non-entitlement placeholder, so callers can tell "known not entitled" from "unknown" (null).
	 * Example: for ids [A, B] where A is expired, acceptExpired is false and B is absent, pass one
	 * skips A, pass two finds nothing, and the result is null.
	 */
	public Entitlement getExistingEntitlement(List<String> productIds, boolean acceptExpiredEntitlements)
	{
		ImmutableSet<String> ids = ImmutableSet.copyOf(productIds);
		for (String productId : ids)
		{
			Entitlement entitlement = getEntitlements().get(productId);
			if (entitlement != null
					&& (acceptExpiredEntitlements == true || entitlement.isExpired() == false))
			{
				return entitlement;
			}
		}

		for (String productId : ids)
		{
			Entitlement entitlement = getEntitlements().get(productId);
			if (entitlement != null && entitlement.isEntitlement() == false)
			{
				return entitlement;
			}
		}

		return null;
	}

	public Entitlement getExistingEntitlement(List<String> productIds)
	{
		// When offline, expired entitlements are accepted too; when online, only unexpired ones
		// are.
		return getExistingEntitlement(productIds, _networkUtils.isOnline() == false);
	}

	/**
	 * The headers a PROTECTED article's files are requested with: the entitlement that grants access to
	 * the collection or the article. Empty for other articles, or when no such entitlement exists.
	 */
	public List<NameValuePair> getContentHeaders(Collection collection, Article article)
	{
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		if (article.getAccessState() == AccessState.PROTECTED)
		{
			// Collection product ids come before article ids, so an entitlement on the collection
			// is found before one on the article.
			Entitlement entitlement = getExistingEntitlement(Lists.newArrayList(Iterables.concat(collection.getProductIds(), article.getProductIds())));
			if (entitlement != null && entitlement.isEntitlement())
			{
				headers.add(new BasicNameValuePair("x-es-signature", entitlement.getSignature()));
				headers.add(new BasicNameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
				// The access ticket is Base64-encoded from its UTF-8 bytes with NO_WRAP, so the
				// header value contains no line breaks.
				headers.add(new BasicNameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
			}
		}
		return headers;
	}

	/**
	 * Refresh the current entitlements.
	 * @param productIds Request details for these existing entitlements
	 */
	public void refreshEntitlements(List<String> productIds) throws IOException
	{
		// A null or empty list returns without any network call, device registration or signal.
		if (productIds == null || productIds.isEmpty() == true)
		{
			return;
		}

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		for (String productId : productIds)
		{
			// Each id is sent as a repeated "productId" form field.
			formBuilder.add("productId", productId);
		}

		// getDeviceId and getDeviceTicket may register the device first, so they can throw
		// IOException before this request is sent.
		Request request = _httpUtils.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
						+ "/applications/" + _settingsService.getProjectId() + "/entitlements")
				.post(formBuilder.build())
				.addHeader("Authorization", "Bearer " + getDeviceTicket())
				.build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();

		try
		{
			if (response.isSuccessful() == false)
			{
				throw new IOException(body.string());
			}

			// Parse the response, validate the signature and update state
			EntitlementDetailsResponse edr = _entitlementParser.parseEntitlementDetailsResponse(body.string(),
					response.header("x-es-signature"), response.header("x-es-signing-key-id"));
			// Ticket and integrator state are updated before the entitlements are stored.
			updateFromEntitlementResponse(edr);

			// Update the entitlements and collect the changed ids
			List<String> changedIds = new ArrayList<>();
			// Each returned entitlement replaces the cached one and is written to the database.
			for (EntitlementDescriptor descriptor : edr.entitlements)
			{
				Entitlement entitlement = _entityFactory.createEntitlement(descriptor);
				getEntitlements().put(descriptor.productId, entitlement);
				entitlement.persist();
				changedIds.add(descriptor.productId);
			}

			// Products the server did not return an entitlement for get a placeholder non-entitlement.
			List<String> missingProducts = new ArrayList<>(productIds);
			missingProducts.removeAll(changedIds);

			for(String productId : missingProducts)
			{
				// see if we have an entitlement stored in the cache
				Entitlement entitlement = getEntitlements().get(productId);

				// If an entitlement is present but the API does not have a valid entitlement then
				// remove the entitlement in cache and in DB.
				if(entitlement != null && entitlement.isEntitlement())
				{
					entitlement.unpersist();
					getEntitlements().remove(productId);
					changedIds.add(productId);
				}

				// Cache a non-entitlement placeholder for this product
				getEntitlements().put(productId, _entityFactory.createNonEntitlement());
			}

			// Listeners get only the ids whose real entitlement was added, replaced or removed;
			// placeholder-only changes do not dispatch.
			if (changedIds.isEmpty() == false)
			{
				_entitlementsChangedSignal.dispatch(changedIds);
			}
		}
		finally
		{
			// The body is closed on both the success and the exception paths, and close failures
			// are ignored so they cannot hide the original exception.
			if (body != null)
			{
				try
				{
					body.close();
				}
				catch (IOException e)
				{
					// suppress close exceptions
				}
			}
		}
	}

	/**
	 * Drops only the in-memory placeholders through the entry iterator, so the next lookup for
	 * those products returns null until they are refreshed. Real entitlements and the database are
	 * untouched.
	 */
	public void clearNonEntitlements()
	{
		Iterator<Map.Entry<String, Entitlement>> it = getEntitlements().entrySet().iterator();
		while (it.hasNext())
		{
			Entitlement entitlement = it.next().getValue();

			if (entitlement.isEntitlement() == false)
			{
				it.remove();
			}
		}
	}

	public Signal<List<String>> getEntitlementsChangedSignal()
	{
		return _entitlementsChangedSignal;
	}

	/**
	 * Gets the token for the associated integrator.
	 */
	public String getAssociatedToken()
	{
		// The same lazy pattern applies to each preference-backed getter: read once, then served
		// from the field until a setter changes it.
		if (_associatedToken == null)
		{
			_associatedToken = _sharedPreferences.getString("associatedToken", null);
		}
		return _associatedToken;
	}

	/**
	 * Gets the create account URL for the recommended integrator, or null if one was not found.
	 */
	public String getCreateAccountUrl()
	{
		if (_createAccountUrl == null)
		{
			_createAccountUrl = _sharedPreferences.getString("createAccountUrl", null);
		}
		return _createAccountUrl;
	}

	/**
	 * Gets the forgot password URL for the recommended integrator, or null if one was not found.
	 */
	public String getForgotPasswordUrl()
	{
		if (_forgotPasswordUrl == null)
		{
			_forgotPasswordUrl = _sharedPreferences.getString("forgotPasswordUrl", null);
		}
		return _forgotPasswordUrl;
	}

	/**
	 * Gets the base URL required for web authentication, or null if an integrator was not found.
	 */
	public String getWebAuthenticationBaseURL()
	{
		if (_webAuthBaseUrl == null)
		{
			_webAuthBaseUrl = _sharedPreferences.getString("webAuthenticationBaseUrl", null);
		}
		return _webAuthBaseUrl;
	}

	public Set<String> getWebAuthenticationParams()
	{
		// When nothing is stored this caches an empty set, so the caller gets an empty set rather
		// than null.
		if (_webAuthParams == null)
		{
			// copy the stored set rather than keeping the instance returned by the preferences
			Set<String> params = _sharedPreferences.getStringSet("webAuthenticationParams", null);
			if (params != null)
			{
				_webAuthParams = ImmutableSet.copyOf(params);
			}
			else
			{
				_webAuthParams = ImmutableSet.of();
			}
		}

		return _webAuthParams;
	}

	/**
	 * Gets the auth version supported by the recommended integrator, or null if an integrator was not found.
	 */
	public String getAuthVersion()
	{
		if (_version == null)
		{
			_version = _sharedPreferences.getString("authenticationVersion", null);
		}
		return _version;
	}

	/**
	 * Gets whether metering is enabled for the recommended integrator.
	 */
	public boolean isMeteringEnabled()
	{
		if (_meteringEnabled == null)
		{
			// Defaults to false when the server has never reported metering.
			_meteringEnabled = _sharedPreferences.getBoolean("meteringEnabled", false);
		}
		return _meteringEnabled;
	}

	/**
	 * Register a view of the article. A metered article consumes a preview and is queued for
	 * registration with the server.
	 *
	 * If the user is entitled to access the article, it is not counted.
	 *
	 * If the article has already been previewed or is already queued, it is not counted again.
	 *
	 * @param article The article that has been viewed.
	 */
	public void registerArticleViewed(Article article)
	{
		// Returns without consuming a preview when metering is off, the article is not metered or
		// is already entitled, no previews remain, or the article was already previewed or is
		// already queued.
		if (isMeteringEnabled() == false
				|| article.getAccessState() != AccessState.METERED
				|| article.isEntitled() == true
				|| getRemainingPreviews() == 0
				|| getPreviewedArticles().contains(article.getId()) == true
				|| getQueuedArticles().contains(article.getId()) == true)
		{
			return;
		}

		DpsLog.d(DpsLogCategory.METERING, "Registering metered article as viewed %s", article.getId());

		// The local count drops before any network call. setRemainingPreviews dispatches the
		// depleted signal when the count reaches zero, for example when it goes from 1 to 0.
		setRemainingPreviews(getRemainingPreviews() - 1);
		// The article id is persisted in the queue, so the view still counts if the upload below
		// fails or the app restarts.
		addQueuedArticle(article.getId());

		updateConsumedForAnalytics();

		try
		{
			// Sends the queue right away. On failure the queue is kept, and the network handler
			// retries when connectivity returns.
			registerQueuedArticles();
		}
		catch (IOException e)
		{
			DpsLog.w(DpsLogCategory.METERING, e, "Register article views failed");
		}
	}

	/**
	 * If metering is enabled, is the provided article previewable (either by being previously checked or having access to remaining previews)
	 * @param article The article to check if it can be previewed
	 * @return true if this view can be previewed, false otherwise.
	 */
	public boolean canPreview(Article article)
	{
		// An article already previewed or queued stays viewable even with zero previews left.
		// Example: with 0 remaining and the id in the previewed set, the result is true.
		return isMeteringEnabled() == true
					&& article.getAccessState() == AccessState.METERED
					&& (getPreviewedArticles().contains(article.getId()) == true || getQueuedArticles().contains(article.getId()) == true || getRemainingPreviews() > 0);
	}

	/**
	 * Gets the signal that is dispatched when the previews change from zero to non-zero
	 * or from non-zero to zero.
	 */
	public Signal<Boolean> getPreviewsDepletedSignal()
	{
		return _previewsDepletedSignal;
	}

	/**
	 * Requests updated metering info from the server.
	 */
	public void refreshMeteringInfo() throws IOException
	{
		DpsLog.d(DpsLogCategory.METERING, "Refreshing metering info.");

		Request request = _httpUtils.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
						+ "/applications/" + _settingsService.getProjectId() + "/previews")
				.get()
				.addHeader("Authorization", "Bearer " + getDeviceTicket())
				.build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();

		try
		{
			if (response.isSuccessful() == false)
			{
				throw new IOException(body.string());
			}

			// Parsed from the stream; the entitlement fields are applied first, then the metering
			// state.
			ArticlePreviewResponse apr = _entitlementParser.parseArticlePreviewResponse(body.byteStream());
			updateFromEntitlementResponse(apr);
			updateFromPreviewResponse(apr);
		}
		finally
		{
			if (body != null)
			{
				try
				{
					body.close();
				}
				catch (IOException e)
				{
					// suppress close exceptions
				}
			}
		}
	}

	/**
	 * Gets the metering period for the recommended integrator, or null if not found.
	 */
	public String getMeteringPeriod()
	{
		if (_meteringPeriod == null)
		{
			_meteringPeriod = _sharedPreferences.getString("meteringPeriod", null);
		}
		return _meteringPeriod;
	}

	/**
	 * Returns whether a toast should be shown to indicate metering status.
	 *
	 * @return true if a toast should be shown.
	 */
	public boolean shouldShowMeteringToast()
	{
		// A one-shot flag: it returns true once and then persists false.
		// setNextMeteringPeriodStart sets it again when a new period begins, and it defaults to
		// true when nothing is stored.
		boolean returnValue = false;
		if (_shouldShowMeteringToast() == true)
		{
			setShouldShowMeteringToast(false);
			returnValue = true;
		}

		return returnValue;
	}

	public void refreshOffers(final ContentElement<?> element) throws IOException
	{
		// Without a purchasing service, offers are never fetched or cached.
		if (_purchasingService == null)
		{
			return;
		}

		// Copied to an ImmutableSet so duplicates collapse and the set can serve as the cache key
		// used by getExistingOffers.
		ImmutableSet<String> productIds = ImmutableSet.copyOf(element.getProductIds());
		if (productIds.isEmpty() == true)
		{
			return;
		}

		DpsLog.d(DpsLogCategory.OFFERS, "Refreshing offers for element %s", element.getId());

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		for (String productId : productIds)
		{
			formBuilder.add("productId", productId);
		}

		Request request = _httpUtils.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() +
						"/applications/" + _settingsService.getProjectId() + "/offers/products")
				.post(formBuilder.build())
				.addHeader("Authorization", "Bearer " + getDeviceTicket())
				.build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();

		try
		{
			if (response.isSuccessful() == false)
			{
				throw new IOException(body.string());
			}

			OffersResponse offersResponse = _entitlementParser.parseOffersResponse(body.byteStream());
			updateFromEntitlementResponse(offersResponse);

			if (offersResponse.offers.isEmpty() == false)
			{
				List<String> offerIds = new ArrayList<>();
				for (Offer offer : offersResponse.offers)
				{
					// Only paid offers are looked up in the store for prices.
					if (offer.isFree == false)
					{
						offerIds.add(offer.id);
					}
				}

				if (offerIds.isEmpty() == false)
				{
					List<Product> products = _purchasingService.getProducts(offerIds);
					// A null product list aborts with IOException before the cache or signal is
					// touched.
					if (products == null)
					{
						throw new IOException("Error retrieving products");
					}

					// Each offer takes the price of the store product with the same id. Any offer
					// whose price is still null after matching is dropped from the response list.
					// This pass runs only when at least one paid offer exists.
					Iterator<Offer> offerIterator = offersResponse.offers.iterator();
					while (offerIterator.hasNext())
					{
						Offer offer = offerIterator.next();
						for (Product product : products)
						{
							if (offer.id.equals(product.id))
							{
								offer.price = product.price;
								break;
							}
						}

						// if we could not identify the price, dont use the offer
						if (offer.price == null)
						{
							offerIterator.remove();
						}
					}
				}
			}

			List<Offer> existingOffers = _offers.get(productIds);
			// Compared with List.equals against the cached list. On the first refresh the cached
			// value is null, so even an empty result is stored and dispatched; a later identical
			// result changes nothing.
			if (offersResponse.offers.equals(existingOffers) == false)
			{
				if (offersResponse.offers.isEmpty() == false)
				{
					DpsLog.d(DpsLogCategory.OFFERS, "New offers for %s:", Arrays.toString(productIds.toArray()));
					for (Offer offer : offersResponse.offers)
					{
						DpsLog.d(DpsLogCategory.OFFERS, "  %s", offer.toString());
					}
				}
				else
				{
					DpsLog.d(DpsLogCategory.OFFERS, "No offers for %s", Arrays.toString(productIds.toArray()));
				}

				_offers.put(productIds, offersResponse.offers);
				_offersChangedSignal.dispatch(productIds);
			}
		}
		finally
		{
			if (body != null)
			{
				try
				{
					body.close();
				}
				catch (IOException e)
				{
					// suppress close exceptions
				}
			}
		}
	}

	/**
	 * Retrieves the cached offers for this element. Returns an empty list when there is no
	 * purchasing service or the element has no product ids, and null if no offers were loaded yet.
	 * @param element
	 */
	public List<Offer> getExistingOffers(ContentElement<?> element)
	{
		if (_purchasingService == null)
		{
			return new ArrayList<>();
		}

		ImmutableSet<String> productIds = ImmutableSet.copyOf(element.getProductIds());
		if (productIds.isEmpty() == true)
		{
			return new ArrayList<>();
		}

		// Returns null when offers for these ids have never been refreshed.
		return _offers.get(productIds);
	}

	/**
	 * Signal that is dispatched when offers for products change
	 */
	public Signal<Set<String>> getOffersChangedSignal()
	{
		return _offersChangedSignal;
	}

	public void addReceipt(Receipt receipt) throws IOException, EntitlementException
	{
		// Without a purchasing service the receipt is ignored silently.
		if (_purchasingService == null)
		{
			return;
		}

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		formBuilder.add("productId", receipt.productId);
		// The receipt is sent as its toString() text.
		formBuilder.add("receipt", receipt.toString());

		Request request = _httpUtils.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
						+ "/applications/" + _settingsService.getProjectId() + "/receipts")
				.post(formBuilder.build())
				.addHeader("Authorization", "Bearer " + getDeviceTicket())
				.build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();

		try
		{
			if (response.isSuccessful() == false)
			{
				// Only a 400 response is parsed as a structured error and mapped to an
				// EntitlementException code; unknown codes keep the server code and message. Every
				// other failure becomes an IOException carrying the body text.
				if (response.code() == 400)
				{
					ErrorResponse er = _entitlementParser.parseErrorResponse(body.byteStream());

					if (ErrorResponse.INVALID_PURCHASE.equals(er.errorCode))
					{
						throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, er.errorMessage);
					}
					else if (ErrorResponse.PROJECT_CONFIGURATION.equals(er.errorCode))
					{
						throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, er.errorMessage);
					}
					else
					{
						throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, er.errorCode + ": " + er.errorMessage);
					}
				}

				throw new IOException(body.string());
			}

			EntitlementResponse er = _entitlementParser.parseEntitlementResponse(body.byteStream());
			updateFromEntitlementResponse(er);
		}
		finally
		{
			if (body != null)
			{
				try
				{
					body.close();
				}
				catch (IOException e)
				{
					// suppress close exceptions
				}
			}
		}
	}

	public void restorePurchases() throws IOException, EntitlementException
	{
		if (_purchasingService == null)
		{
			return;
		}

		// A null receipt list means nothing to restore, and the placeholders are kept in that
		// case.
		List<Receipt> receipts = _purchasingService.getReceipts();
		if (receipts == null)
		{
			return;
		}

		// get rid of cached non-entitlements
		clearNonEntitlements();

		// collect all the product ids we were able to "refresh"
		final List<String> productIds = new ArrayList<>();

		for (Receipt receipt : receipts)
		{
			Entitlement entitlement = getEntitlements().get(receipt.productId);
			// A receipt is sent unless a real entitlement already lists "receipt" among its
			// sources.
			if (entitlement == null || entitlement.isEntitlement() == false
					|| entitlement.getSources().contains("receipt") == false)
			{
				try
				{
					// An id is collected only after its receipt posts successfully; the first
					// failure is logged and rethrown, so the remaining receipts and the refresh
					// are skipped.
					addReceipt(receipt);
					productIds.add(receipt.productId);
				}
				catch (IOException e)
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s'", receipt.productId, e);
					throw e;
				}
				catch (EntitlementException e)
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s': %s", receipt.productId, e.getErrorCode().name(), e);
					throw e;
				}
			}
		}

		// refresh the entitlements in batches of at most 100 product ids
		List<List<String>> partitionedProductIds = Lists.partition(productIds, 100);

		for(List<String> subListProductIds : partitionedProductIds)
		{
			// try and refresh the entitlements associated with the restored product ids.
			try
			{
				refreshEntitlements(subListProductIds);
			}
			catch (IOException e)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't refresh entitlements on restored receipt ids");
				throw e;
			}
		}
	}

	// endregion

	// region AuthenticationProvider interface

	@Override
	public boolean isAuthenticationEnabled()
	{
		boolean isEnabled = false;

		// A version of null or "2" needs a recommended integrator and a service endpoint, and
		// "2.1" needs a recommended integrator and a web base URL. Any other version reports
		// authentication as disabled.
		if (getAuthVersion() == null || getAuthVersion().equals("2"))
		{
			isEnabled = getRecommendedIntegrator() != null && getIntegratorEndpoint() != null;
		}
		else if (getAuthVersion().equals("2.1"))
		{
			isEnabled = getRecommendedIntegrator() != null && getWebAuthenticationBaseURL() != null;
		}

		return isEnabled;
	}

	@Override
	public boolean isAuthenticationUsingWebView()
	{
		return "2.1".equals(getAuthVersion());
	}

	@Override
	public boolean isAuthenticated()
	{
		// Requires a stored associated integrator and no pending logout, so a failed logout
		// already reads as signed out.
		return (getAssociatedIntegrator() != null && isLogoutQueued() == false);
	}

	@Override
	public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal()
	{
		return _authenticationChangedSignal;
	}

	/**
	 * Authenticate an user. If a token is provided, this will be used for authentication.
	 * @return true if the user successfully authenticated, or false otherwise
	 */
	@Override
	public boolean authenticate(String username, String password, String token) throws IOException, EntitlementException
	{
		// Either a token, or both a username and a password, must be non-empty. The exception is
		// marked as not to be persisted.
		if (Strings.isNullOrEmpty(token) == true
				&& (Strings.isNullOrEmpty(username) == true || Strings.isNullOrEmpty(password) == true))
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false /* we do not want to persist this */);
		}

		if (Strings.isNullOrEmpty(token) == true)
		{   //Get token relative to username and password
			// With no token, the credentials are exchanged for one at the integrator endpoint. A
			// non-success code or an empty token is reported as invalid credentials.
			DirectEntitlementResponse response = _directEntitlementService.getToken(getIntegratorEndpoint(),
					username, password, getBundleId());

			if(HttpUtils.isHttpSuccessful(response.httpResponseCode) == false || Strings.isNullOrEmpty(response.token) == true)
			{
				throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false /* we do not want to persist this */);
			}
			else
			{
				token = response.token;
			}
		}

		// The token is stored before the server call. The result is read from the state the
		// response leaves behind: it is true only when the recommended integrator is among the
		// associated devices and no logout is queued.
		setAssociatedToken(token);
		authenticate(token);

		return isAuthenticated();
	}

	/**
	 * Queues a re-registration of the device, performed the next time the device id or ticket is requested.
	 */
	public void queueReregisterDevice()
	{
		// The flag is persisted, and getDeviceTicket or getDeviceId acts on it the next time one
		// of them is called.
		setReregisterQueued(true);
	}

	@Override
	public void logout()
	{
		// Runs when signed in, or to retry a logout that failed earlier.
		if (isAuthenticated() || isLogoutQueued()) //If we are authenticated or we have a queued logout
		{
			try
			{
				// Makes sure a ticket exists without going through getDeviceTicket, which would
				// call logout again whenever a logout is queued.
				synchronized (_registerDeviceLock)
				{
					if (_getDeviceTicket() == null)
					{
						registerDevice();
					}
				}

				Request request = _httpUtils.createRequestBuilder()
						.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() +
								"/applications/" + _settingsService.getProjectId() + "/integrators/"
								+ getAssociatedIntegrator() + "/associations")
						.delete()
						.addHeader("Authorization", "Bearer " + _getDeviceTicket())
						.build();

				Response response = _httpUtils.getHttpClient().newCall(request).execute();
				ResponseBody body = response.body();

				try
				{
					if ( response.isSuccessful() == false )
					{
						throw new IOException(body.string());
					}

					EntitlementResponse er = _entitlementParser.parseEntitlementResponse(body.byteStream());
					// A response that does not list the recommended integrator clears the token
					// and the association, and also clears the queued-logout flag.
					updateFromEntitlementResponse(er);
				}
				finally
				{
					if (body != null)
					{
						try
						{
							body.close();
						}
						catch (IOException e)
						{
							// suppress close exceptions
						}
					}
				}
			}
			catch (IOException e)
			{
				// Any I/O failure, including one from device registration or getDeviceId, marks
				// the logout as queued. That immediately removes integrator-sourced entitlements
				// and signals the change, and the logout is retried on the next getDeviceTicket
				// call.
				setLogoutQueued(true);
				DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Logout failed");
			}
		}
	}

	public ContentVisibilityResponse getContentVisibility(Map<String, String> restrictionMap) throws IOException
	{
		// Returns null with no request when there are no restrictions or the app is in preview
		// mode.
		if (restrictionMap == null || restrictionMap.isEmpty() == true
				|| _settingsService.isPreview() == true)
		{
			return null;
		}

		// Builds a JSON body of the form {"content":{"<key>":{"metadata":"<value>"}}}. Example:
		// the map {a1: m} becomes {"content":{"a1":{"metadata":"m"}}}.
		ObjectNode rootNode = new ObjectMapper().createObjectNode();

		ObjectNode contentNode = rootNode.putObject("content");

		for (Map.Entry<String, String> entry : restrictionMap.entrySet())
		{
			ObjectNode entityIdNode = contentNode.putObject(entry.getKey());

			entityIdNode.put("metadata", entry.getValue());
		}

		RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), rootNode.toString());

		Request request = _httpUtils.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
						+ "/applications/" + _settingsService.getProjectId() + "/visibility")
				.post(requestBody)
				.addHeader("Authorization", "Bearer " + getDeviceTicket())
				.build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody responseBody = response.body();

		try
		{
			if (response.isSuccessful() == false)
			{
				throw new IOException(responseBody.string());
			}

			ContentVisibilityResponse cvr = _entitlementParser.parseContentVisibility(responseBody.byteStream());
			updateFromEntitlementResponse(cvr);

			return cvr;
		}
		finally
		{
			if (responseBody != null)
			{
				try
				{
					responseBody.close();
				}
				catch (IOException e)
				{
					// suppress close exceptions
				}
			}
		}
	}

	// endregion

	// region Internal accessors

	private String getDeviceId() throws IOException
	{
		synchronized (_registerDeviceLock)
		{
			// Applies the same re-registration rules as getDeviceTicket but never retries a queued
			// logout.
			if (isReregisterNeeded() || _getDeviceId() == null)
			{
				registerDevice();
			}

			return _deviceId;
		}
	}

	/**
	 * The underscore-prefixed getters only read the cache or the preferences and never register
	 * the device.
	 */
	private String _getDeviceId()
	{
		if (_deviceId == null)
		{
			_deviceId = _sharedPreferences.getString("deviceId", null);
		}
		return _deviceId;
	}

	private String _getDeviceTicket()
	{
		if (_deviceTicket == null)
		{
			_deviceTicket = _sharedPreferences.getString("deviceTicket", null);
		}
		return _deviceTicket;
	}

	private String getAssociatedIntegrator()
	{
		if (_associatedIntegrator == null)
		{
			_associatedIntegrator = _sharedPreferences.getString("associatedIntegrator", null);
		}
		return _associatedIntegrator;
	}

	private String getIntegratorEndpoint()
	{
		if (_integratorEndpoint == null)
		{
			_integratorEndpoint = _sharedPreferences.getString("integratorEndpoint", null);
		}
		return _integratorEndpoint;
	}

	private String getRecommendedIntegrator()
	{
		if (_recommendedIntegrator == null)
		{
			_recommendedIntegrator = _sharedPreferences.getString("recommendedIntegrator", null);
		}
		return _recommendedIntegrator;
	}

	public String getBundleId()
	{
		if (_bundleId == null)
		{
			_bundleId = _sharedPreferences.getString("bundleId", null);
		}
		// Falls back to the application id when no bundle id is stored. The fallback is not
		// cached.
		return _bundleId == null ? _deviceUtils.getApplicationId() : _bundleId;
	}

	private long getNextMeteringPeriodStart()
	{
		if (_nextMeteringPeriodStart == null)
		{
			// Defaults to 0 when nothing is stored.
			_nextMeteringPeriodStart = _sharedPreferences.getLong("nextMeteringPeriodStart", 0);
		}
		return _nextMeteringPeriodStart;
	}

	private boolean _shouldShowMeteringToast()
	{
		if (_shouldShowMeteringToast == null)
		{
			_shouldShowMeteringToast = _sharedPreferences.getBoolean("shouldShowMeteringToast", true);
		}
		return _shouldShowMeteringToast;
	}

	private int getRemainingPreviews()
	{
		if (_remainingPreviews == null)
		{
			// Defaults to 0, so metering shows no remaining previews until the server reports a
			// count.
			_remainingPreviews = _sharedPreferences.getInt("remainingPreviews", 0);
		}
		return _remainingPreviews;
	}

	private Set<String> getPreviewedArticles()
	{
		if (_previewedArticles == null)
		{
			Set<String> articleIds = _sharedPreferences.getStringSet("previewedArticles", null);

			// copy the stored set rather than keeping the instance returned by the preferences
			if (articleIds != null)
			{
				// Kept as an immutable copy; the set is only ever replaced as a whole, through
				// setPreviewedArticles.
				_previewedArticles = ImmutableSet.copyOf(articleIds);
			}
			else
			{
				_previewedArticles = ImmutableSet.of();
			}
		}

		return _previewedArticles;
	}

	private Set<String> getQueuedArticles()
	{
		if (_queuedArticles == null)
		{
			Set<String> articleIds = _sharedPreferences.getStringSet("queuedArticles", null);

			// copy the stored set rather than keeping the instance returned by the preferences
			if (articleIds != null)
			{
				// Kept mutable because addQueuedArticle, removeQueuedArticles and
				// clearQueuedArticles change it in place.
				_queuedArticles = Sets.newConcurrentHashSet(articleIds);
			}
			else
			{
				_queuedArticles = Sets.newConcurrentHashSet();
			}
		}

		return _queuedArticles;
	}

	// endregion Internal accessors

	// region Setters

	private void setDeviceTicket(String newTicket)
	{
		// Storing the current value again is a no-op. Changing the ticket to null or empty throws
		// IllegalArgumentException, which propagates out of registerDevice and
		// updateFromEntitlementResponse. Example: with "t1" stored, a response carrying no ticket
		// throws.
		if (Objects.equal(_getDeviceTicket(), newTicket) == false)
		{
			if (Strings.isNullOrEmpty(newTicket) == true)
			{
				throw new IllegalArgumentException("Ticket must be non-null and non-empty");
			}

			_deviceTicket = newTicket;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("deviceTicket", _deviceTicket);
			// apply() updates the in-memory preferences immediately and writes to disk
			// asynchronously; the setters below follow the same pattern.
			editor.apply();
		}
	}

	private void setDeviceId(String newId)
	{
		if (Objects.equal(_getDeviceId(), newId) == false)
		{
			if (Strings.isNullOrEmpty(newId) == true)
			{
				throw new IllegalArgumentException("Device id must be non-null and non-empty");
			}

			_deviceId = newId;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("deviceId", _deviceId);
			editor.apply();
		}
	}

	private void setAssociatedIntegrator(String newValue)
	{
		if (Objects.equal(getAssociatedIntegrator(), newValue) == false)
		{
			_associatedIntegrator = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("associatedIntegrator", _associatedIntegrator);
			editor.apply();

			// Losing the association removes integrator-sourced entitlements and refreshes the
			// integrator list. refreshIntegrators passes its response through
			// updateFromEntitlementResponse, but setting null again is unchanged, so the setter
			// does not recurse. A failed refresh is only logged.
			if (_associatedIntegrator == null)
			{
				clearIntegratorEntitlements();

				try
				{
					refreshIntegrators();
				}
				catch (IOException e)
				{
					DpsLog.i(DpsLogCategory.ENTITLEMENT, "Could not refresh integrators after clearing associatedIntegrator. ");
				}
			}

			// The signal fires only when the computed authentication state differs from the last
			// one announced.
			triggerAuthenticatedSignalIfChanged();
		}
	}

	private void setAssociatedToken(String newValue)
	{
		if (Objects.equal(getAssociatedToken(), newValue) == false)
		{
			_associatedToken = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("associatedToken", _associatedToken);
			editor.apply();
		}
	}

	private void setRecommendedIntegrator(String newValue)
	{
		if (Objects.equal(getRecommendedIntegrator(), newValue) == false)
		{
			_recommendedIntegrator = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("recommendedIntegrator", _recommendedIntegrator);
			editor.apply();
		}
	}

	private void setIntegratorEndpoint(String newValue)
	{
		if (Objects.equal(getIntegratorEndpoint(), newValue) == false)
		{
			_integratorEndpoint = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("integratorEndpoint", _integratorEndpoint);
			editor.apply();
		}
	}

	private void setBundleId(String newValue)
	{
		// The comparison is against getBundleId, which includes the fallback, so storing a value
		// equal to the application id while none is stored is skipped.
		if (Objects.equal(getBundleId(), newValue) == false)
		{
			_bundleId = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("bundleId", _bundleId);
			editor.apply();
		}
	}

	private void setCreateAccountUrl(String newValue)
	{
		if (Objects.equal(getCreateAccountUrl(), newValue) == false)
		{
			_createAccountUrl = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("createAccountUrl", _createAccountUrl);
			editor.apply();
		}
	}

	private void setForgotPasswordUrl(String newValue)
	{
		if (Objects.equal(getForgotPasswordUrl(), newValue) == false)
		{
			_forgotPasswordUrl = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("forgotPasswordUrl", _forgotPasswordUrl);
			editor.apply();
		}
	}

	private void setWebAuthenticationBaseURL(String newValue)
	{
		if (Objects.equal(getWebAuthenticationBaseURL(), newValue) == false)
		{
			_webAuthBaseUrl = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("webAuthenticationBaseUrl", _webAuthBaseUrl);
			editor.apply();
		}
	}

	private void setWebAuthenticationParams(Set<String> newValue)
	{
		if (Objects.equal(getWebAuthenticationParams(), newValue) == false)
		{
			_webAuthParams = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putStringSet("webAuthenticationParams", _webAuthParams);
			editor.apply();
		}
	}

	private void setAuthVersion(String newValue)
	{
		if (Objects.equal(getAuthVersion(), newValue) == false)
		{
			_version = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("authenticationVersion", _version);
			editor.apply();
		}
	}

	private void setMeteringEnabled(boolean enabled)
	{
		if (enabled != isMeteringEnabled())
		{
			_meteringEnabled = enabled;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putBoolean("meteringEnabled", _meteringEnabled);
			editor.apply();
		}
	}

	private void setMeteringPeriod(String newValue)
	{
		if (Objects.equal(getMeteringPeriod(), newValue) == false)
		{
			_meteringPeriod = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putString("meteringPeriod", _meteringPeriod);
			editor.apply();
		}
	}

	private void setNextMeteringPeriodStart(long newValue)
	{
		// A change of period start also re-arms the metering toast.
		if (newValue != getNextMeteringPeriodStart())
		{
			_nextMeteringPeriodStart = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putLong("nextMeteringPeriodStart", _nextMeteringPeriodStart);
			editor.apply();

			// Show the toast on the first view of the periodic preview-limit.
			setShouldShowMeteringToast(true);
		}
	}

	private void setShouldShowMeteringToast(boolean newValue)
	{
		if (newValue != _shouldShowMeteringToast())
		{
			_shouldShowMeteringToast = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putBoolean("shouldShowMeteringToast", _shouldShowMeteringToast);
			editor.apply();
		}
	}

	private void setRemainingPreviews(int newValue)
	{
		if (newValue != getRemainingPreviews())
		{
			// Negative values throw. registerArticleViewed returns early at zero, so its decrement
			// never goes below 0.
			if (newValue < 0)
			{
				throw new IllegalArgumentException("Remaining previews must be non-negative");
			}

			boolean updated = false;

			// transition between zero and non-zero
			if (_remainingPreviews == 0 || newValue == 0)
			{
				updated = true;
			}

			_remainingPreviews = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putInt("remainingPreviews", _remainingPreviews);
			editor.apply();

			if (updated)
			{
				_previewsDepletedSignal.dispatch(_remainingPreviews == 0);
			}
		}
	}

	private void updateConsumedForAnalytics()
	{
		// Incremented and persisted on every counted view, independent of the server's previewed
		// list.
		_consumedPreviews = getConsumedPreviews() + 1;
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		editor.putInt("consumedPreviews", _consumedPreviews);
		editor.apply();
	}

	public int getConsumedPreviews()
	{
		if (_consumedPreviews == null)
		{
			_consumedPreviews = _sharedPreferences.getInt("consumedPreviews", 0);
		}
		return _consumedPreviews;
	}

	private void setPreviewedArticles(Set<String> articleIds)
	{
		// A null argument differs from the current set, so it reaches the check and throws. The
		// given set is stored as is.
		if (getPreviewedArticles().equals(articleIds) == false)
		{
			if(articleIds == null)
			{
				throw new IllegalArgumentException("articleIds must be non-null");
			}

			_previewedArticles = articleIds;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putStringSet("previewedArticles", _previewedArticles);
			editor.apply();
		}
	}

	// endregion Setters

	// region Internal methods

	private void addQueuedArticle(String articleId)
	{
		// Writes the preferences only when the id was not already queued.
		if (getQueuedArticles().add(articleId))
		{
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putStringSet("queuedArticles", _queuedArticles);
			editor.apply();
		}
	}

	private void clearQueuedArticles()
	{
		if (getQueuedArticles().isEmpty() == false)
		{
			getQueuedArticles().clear();
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putStringSet("queuedArticles", _queuedArticles);
			editor.apply();
		}
	}

	private void removeQueuedArticles(Set<String> articleIds)
	{
		if (getQueuedArticles().removeAll(articleIds))
		{
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putStringSet("queuedArticles", _queuedArticles);
			editor.apply();
		}
	}

	private void registerDevice() throws IOException
	{
		// The analytics device id is sent as userClientId and stored after success, so
		// userClientIdHasChanged then returns false until that id changes.
		String userClientId = _analyticsTracker.getDeviceId();
		String existingTicket = _getDeviceTicket();
		String classicTicket = null;

		// With no current ticket, the ticket from the older store is tried instead.
		if (existingTicket == null)
		{
			classicTicket = _classicPreferences.getString("entitlementTicket", null);
			existingTicket = classicTicket;
		}

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();

		formBuilder.add("store", "android");
		formBuilder.add("deviceSegment", _settingsService.getSegmentName());
		formBuilder.add("userClientId", userClientId);

	    //The project id is only sent when registering with a ticket from the classic preferences.
	    if (classicTicket != null)
		{
			formBuilder.add("projectId", _settingsService.getProjectId());
		}

		Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices")
				.post(formBuilder.build());

		// Without any ticket the request carries no Authorization header, and the device registers
		// afresh.
		if (Strings.isNullOrEmpty(existingTicket) == false)
		{
			requestBuilder.addHeader("Authorization", "Bearer " + existingTicket);
		}

		Request request = requestBuilder.build();
		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();

		try
		{
			if (response.isSuccessful() == false)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "Device registration failed with a %s", response.code());
				throw new IOException(body.string());
			}

			RegisterDeviceResponse rdr = _entitlementParser.parseRegisterDeviceResponse(body.byteStream());

			// The ticket is stored first, then the device id. Either setter throws if the server
			// returns an empty value that differs from the stored one.
			setDeviceTicket(rdr.deviceTicket);
			setDeviceId(rdr.deviceId);
			setUserClientId(userClientId);
			if (isReregisterQueued() == true)
			{
				setReregisterQueued(false);
			}

			// The older store is cleared only after a registration that used its ticket has
			// succeeded.
			if (classicTicket != null)
			{
				clearOldEntitlementPreferences();
			}
		}
		finally
		{
			if (body != null)
			{
				try
				{
					body.close();
				}
				catch (IOException e)
				{
					// suppress close exceptions
				}
			}
		}
	}

	private void updateFromEntitlementResponse(EntitlementResponse entitlementResponse)
	{
		// The response's ticket is stored first, so later requests use the newest one.
		setDeviceTicket(entitlementResponse.deviceTicket);

		String recommendedIntegrator = getRecommendedIntegrator();

		// search for the recommended integrator in the response
		for (EntitlementResponse.AssociatedDevice device : entitlementResponse.associatedDevices)
		{
			// The device entry matching the recommended integrator becomes the association. With
			// no recommended integrator nothing matches, and the association is cleared below.
			// Returning early here leaves the queued-logout flag as it is.
			if (device.id.equals(recommendedIntegrator))
			{
				setAssociatedToken(device.authToken);
				setAssociatedIntegrator(device.id);

				return;
			}
		}

		// No matching entry means signed out on the server, so the token and integrator are
		// cleared and any pending logout counts as done.
		setAssociatedToken(null);
		setAssociatedIntegrator(null);
		setLogoutQueued(false);
	}

	private void updateFromPreviewResponse(ArticlePreviewResponse previewResponse)
	{
		setMeteringEnabled(previewResponse.enabled);
		setMeteringPeriod(previewResponse.period);
		setPreviewedArticles(previewResponse.consumedPreviews);
		setNextMeteringPeriodStart(previewResponse.nextPeriodStart);

		// update the number of remaining previews only when we have no queued articles
		if(getQueuedArticles().isEmpty() == true)
		{
			setRemainingPreviews(previewResponse.remainingPreviews);
		}

		// Once metering is off, queued views are discarded rather than uploaded.
		if(isMeteringEnabled() == false)
		{
			clearQueuedArticles();
		}
	}

	private boolean isReregisterQueued()
	{
		if (_reregisterQueued == null)
		{
			_reregisterQueued = _sharedPreferences.getBoolean("reregisterQueued", false);
		}
		return _reregisterQueued;
	}

	private void setReregisterQueued(boolean newValue)
	{
		if (newValue != isReregisterQueued())
		{
			_reregisterQueued = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putBoolean("reregisterQueued", _reregisterQueued);
			editor.apply();
		}
	}

	private boolean isReregisterNeeded()
	{
		return isReregisterQueued() || userClientIdHasChanged();
	}

	private boolean userClientIdHasChanged()
	{
		// Both ids null counts as unchanged. A new analytics id, or one never stored, forces
		// re-registration.
		return Objects.equal(_analyticsTracker.getDeviceId(), _sharedPreferences.getString("userClientId", null)) == false;
	}

	private void setUserClientId(String userClientId)
	{
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		editor.putString("userClientId", userClientId);
		editor.apply();
	}

	private void clearOldEntitlementPreferences(){
		//Clear all of the classic entitlement preferences.
		_classicPreferences.edit().clear().apply();
	}

	public void refreshIntegrators() throws IOException
	{
		List<NameValuePair> queryParams = new ArrayList<>();
		// Both supported auth versions are requested as repeated "v" parameters.
		queryParams.add(new BasicNameValuePair("v", "2"));
		queryParams.add(new BasicNameValuePair("v", "2.1"));

		Request request = _httpUtils.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
						+ "/applications/" + _settingsService.getProjectId() + "/integrators?" + _httpUtils.encodeUrlParameters(queryParams))
				.get()
				.addHeader("Authorization", "Bearer " + getDeviceTicket())
				.build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();

		try
		{
			if (response.isSuccessful() == false)
			{
				throw new IOException(body.string());
			}

			IntegratorsResponse ir = _entitlementParser.parseIntegratorsResponse(body.byteStream());

			// Captured before any change so a single signal can report the before and after
			// values.
			boolean wasAuthEnabled = isAuthenticationEnabled();

			IntegratorsResponse.Integrator integrator = ir.integrators.get(ir.recommendedIntegrator);
			// A missing or id-less recommended integrator clears every stored integrator setting.
			if (integrator == null || Strings.isNullOrEmpty(integrator.id) == true)
			{
				clearIntegratorInformation();
			}
			else
			{
				// The id, bundle id and version are stored first; a later branch below may clear
				// them again.
				setRecommendedIntegrator(integrator.id);
				setBundleId(integrator.bundleId);
				setAuthVersion(integrator.version);

				//Set older integrator endpoint if version 2 or null
				if (integrator.version == null || integrator.version.equals("2") == true)
				{
					if(Strings.isNullOrEmpty(integrator.serviceAuthUrl) == false)
					{
						setIntegratorEndpoint(integrator.serviceAuthUrl);
						setCreateAccountUrl(integrator.createAccountUrl);
						setForgotPasswordUrl(integrator.forgotPasswordUrl);
					}
					else
					{
						clearIntegratorInformation();
					}
				}
				else if(integrator.version.equals("2.1") == true)
				{
					// Version "2.1" stores the web-auth base URL and parameters instead of an
					// endpoint. Any other version clears everything.
					setWebAuthenticationBaseURL(integrator.baseUrl);
					setWebAuthenticationParams(integrator.parameters);
				}
				else
				{
					clearIntegratorInformation();
				}
			}

			// Runs after the integrator settings are updated, so the association is matched
			// against the newly stored recommended integrator.
			updateFromEntitlementResponse(ir);

			if (wasAuthEnabled != isAuthenticationEnabled())
			{
				_authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(
						this, "isAuthenticationEnabled", wasAuthEnabled, isAuthenticationEnabled(), this));
			}
		}
		finally
		{
			if (body != null)
			{
				try
				{
					body.close();
				}
				catch (IOException e)
				{
					// suppress close exceptions
				}
			}
		}
	}

	private void clearIntegratorInformation()
	{
		setRecommendedIntegrator(null);
		setIntegratorEndpoint(null);
		setBundleId(null);
		setCreateAccountUrl(null);
		setForgotPasswordUrl(null);
		setAuthVersion(null);
		setWebAuthenticationBaseURL(null);
		setWebAuthenticationParams(null);
	}

	private void authenticate(String authToken) throws IOException, EntitlementException
	{
		// Requires a non-empty token and a known recommended integrator; both failures are
		// reported as UNKNOWN_ERROR.
		if (Strings.isNullOrEmpty(authToken) == true)
		{
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "authToken was null or empty");
		}

		String recommendedIntegrator = getRecommendedIntegrator();
		if (recommendedIntegrator == null)
		{
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "recommended integrator is null");
		}

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();

		formBuilder.add("authToken", authToken);
		formBuilder.add("bundleId", getBundleId());
		formBuilder.add("bundleVersion", _deviceUtils.getMarketingVersion());

		Request request = _httpUtils.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
						+ "/applications/" + _settingsService.getProjectId() + "/integrators/"
						+ recommendedIntegrator + "/authTokens")
				.post(formBuilder.build())
				.addHeader("Authorization", "Bearer " + getDeviceTicket())
				.build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();

		try
		{
			if (response.isSuccessful() == false)
			{
				// A 401 becomes an UNAUTHORIZED EntitlementException that is not persisted; any
				// other failure becomes an IOException.
				if (response.code() == 401)
				{
					throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, body.string(), false /* do not persist */);
				}

				throw new IOException(body.string());
			}

			// Placeholders are dropped after a successful login, so products are looked up again
			// under the new account.
			clearNonEntitlements();

			EntitlementResponse er = _entitlementParser.parseEntitlementResponse(body.byteStream());
			updateFromEntitlementResponse(er);
		}
		finally
		{
			if (body != null)
			{
				try
				{
					body.close();
				}
				catch (IOException e)
				{
					// suppress close exceptions
				}
			}
		}
	}

	private void registerQueuedArticles() throws IOException
	{
		if (getQueuedArticles().isEmpty())
		{
			return;
		}

		// A snapshot is sent, so articles queued during the request stay queued; only the snapshot
		// is removed afterwards.
		Set<String> queuedArticles = ImmutableSet.copyOf(getQueuedArticles());
		FormEncodingBuilder formBuilder = new FormEncodingBuilder();

		for (String articleId : queuedArticles)
		{
			formBuilder.add("contentId", articleId);
		}

		Request request = _httpUtils.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
						+ "/applications/" + _settingsService.getProjectId() + "/previews")
				.post(formBuilder.build())
				.addHeader("Authorization", "Bearer " + getDeviceTicket())
				.build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();

		try
		{
			if (response.isSuccessful() == false)
			{
				throw new IOException(body.string());
			}

			ArticlePreviewResponse apr = _entitlementParser.parseArticlePreviewResponse(body.byteStream());
			updateFromEntitlementResponse(apr);
			// Removing the sent ids before the preview update lets the server's remaining count
			// apply when nothing new was queued.
			removeQueuedArticles(queuedArticles);
			updateFromPreviewResponse(apr);
		}
		finally
		{
			if (body != null)
			{
				try
				{
					body.close();
				}
				catch (IOException e)
				{
					// suppress close exceptions
				}
			}
		}
	}

	private boolean isLogoutQueued()
	{
		if (_logoutQueued == null)
		{
			_logoutQueued = _sharedPreferences.getBoolean("logoutQueued", false);
		}
		return _logoutQueued;
	}

	private void setLogoutQueued(boolean newValue)
	{
		if (newValue != isLogoutQueued())
		{
			_logoutQueued = newValue;

			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putBoolean("logoutQueued", _logoutQueued);
			editor.apply();

			// if we've just set the queued flag, clear the integrator entitlements
			if (_logoutQueued == true)
			{
				clearIntegratorEntitlements();
			}

			triggerAuthenticatedSignalIfChanged();
		}
	}

	private void clearIntegratorEntitlements()
	{
		List<String> changedProductIds = new ArrayList<>();
		Iterator<Map.Entry<String, Entitlement>> it = getEntitlements().entrySet().iterator();
		while (it.hasNext())
		{
			Entitlement entitlement = it.next().getValue();

			if (entitlement.isEntitlement() == true)
			{
				List<String> sources = entitlement.getSources();

				// if this is the only source, remove the entitlement
				if (sources.size() == 1 && "integrator".equals(sources.get(0)))
				{
					entitlement.unpersist();
					it.remove();

					changedProductIds.add(entitlement.getProductId());
				}
				// otherwise remove the integrator source and update the entitlement in the db
				else if (sources.remove("integrator") == true)
				{
					entitlement.setSources(sources);
					entitlement.persist();

					changedProductIds.add(entitlement.getProductId());
				}
			}
		}

		if (changedProductIds.isEmpty() == false)
		{
			_entitlementsChangedSignal.dispatch(changedProductIds);
		}
	}

	private void triggerAuthenticatedSignalIfChanged()
	{
		if (_isAuthenticated != isAuthenticated())
		{
			_isAuthenticated = isAuthenticated();

			// The old value is the negation of the new one, because this dispatch happens only on
			// a flip.
			_authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(
					this, "isAuthenticated", !isAuthenticated(), isAuthenticated(), this));
		}
	}

	// endregion Internal methods

	// region Signal Handlers

	/**
	 * Listener for changes in network connectivity
	 */
	private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler =
			new Signal.Handler<PropertyChange<NetworkUtils>>()
			{
				@Override
				public void onDispatch(PropertyChange<NetworkUtils> data)
				{
					// The change event's values are cast to NetworkInfo, and either of them may be
					// null.
					NetworkInfo oldValue = (NetworkInfo) data.getOldValue();
					NetworkInfo newValue = (NetworkInfo) data.getNewValue();

					// if we just came online and there are queued articles, register them with the entitlement service
					if (getQueuedArticles().isEmpty() == false
							&& (oldValue == null || oldValue.isConnected() == false)
							&& newValue != null && newValue.isConnected() == true)
					{
						// registerQueuedArticles makes a blocking HTTP call, so it runs on the
						// background executor instead of the thread that dispatched the signal.
						_backgroundExecutor.execute(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									registerQueuedArticles();
								}
								catch (IOException e)
								{
									DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Register article views failed");
								}
							}
						});
					}
				}
			};

	// endregion Signal Handlers
}
