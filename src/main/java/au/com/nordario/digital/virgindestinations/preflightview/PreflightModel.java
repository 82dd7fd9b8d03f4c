/*
 * Holds the list of master accounts, each with the publications the signed-in user may preview,
 * and keeps that list in step across memory, storage and listeners. The constructor loads the
 * initial list from the entity factory. refreshAccounts fetches permissions on the background
 * executor, filters publications, stores the result through setAccounts and then dispatches the
 * current list on the refresh signal. getAccounts and isPublicationViewPermitted read the
 * in-memory list, while clearAccounts empties it together with the stored table. A separate prompt
 * tells the user that access was revoked and sends them to the drawer.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount;
import au.com.nordario.digital.virgindestinations.model.preflight.PreflightPublication;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.AmasParser;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreflightModel {
    // Injectables
    @Inject BackgroundExecutor _executor;
    @Inject HttpUtils _httpUtils;
    @Inject AmasParser _amasParser;
    /**
     * This field is static, so it is set by static injection rather than per instance, and it must
     * already hold a value when the constructor runs.
     */
    @Inject static SignalFactory _signalFactory;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject PersistenceManager _persistenceManager;
    @Inject PreferencesService _preferencesService;
    
    // Members
    private List<MasterAccount> _accounts = null;
    /**
     * Guards refreshAccounts so that at most one permission request runs at a time; it is set when
     * a request starts and cleared after that request's dispatch.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);
    /**
     * Fired with the current account list after each refresh attempt, whether the request
     * succeeded, failed or threw an IOException.
     */
    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;
    private AlertDialog _alertDialog = null;
    
    public PreflightModel() {
        // Injection must come first, because the next two lines use the injected signal factory
        // and entity factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _accountsListRefreshed = _signalFactory.createSignal();
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }
    
    public List<MasterAccount> getAccounts() {
        return _accounts;
    }
    
    public void refreshAccounts() {
        // A call made while a request is still running returns at once and triggers no request or
        // dispatch of its own.
        if (_hasCalledForAmasPermission.compareAndSet(false, true)) {
            final AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
            // The token is read on the calling thread and captured by the task, so the request
            // uses the token that was current when refresh was called.
            final String token = ims.getAccessToken();

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    ResponseBody body = null;
                    try {
                        Request request = _httpUtils.createRequestBuilder()
                                .url(_settingsService.getAuthEndpoint() + "/permissions")
                                .addHeader("Authorization", "Bearer " + token)
                                .addHeader("x-dps-api-key", "dps-int-Android-previewer")
                                .build();

                        // Runs synchronously on the executor thread; an IOException here jumps to
                        // the finally block with body still null.
                        Response response = _httpUtils.getHttpClient().newCall(request).execute();

                        body = response.body();

                        if (response.isSuccessful()) {
                            ArrayList<MasterAccount> accounts = _amasParser.parsePermissionResponse(body.byteStream());
                            
                            // A null result from the parser skips the filtering but still reaches
                            // setAccounts, which then clears the stored accounts.
                            if (accounts != null) {
                                // Sort and reorganise the accounts array for whats viewable
                                for (MasterAccount account : accounts) {
                                    List<PreflightPublication> publications = account.getPublications();
                                    Collections.sort(publications);

                                    // This removes all publications which can not be viewed
                                    if (!account.getPermissions().contains("master_admin")) {
                                        final List<String> grantingPermissions = Arrays.asList("producer_content_add",
                                                "producer_content_delete",
                                                "producer_content_view",
                                                "producer_content_publish",
                                                "producer_preview",
                                                "producer_layout_add",
                                                "producer_layout_delete",
                                                "producer_layout_view",
                                                "producer_layout_publish");
                                        
                                        Iterator<PreflightPublication> iterator = publications.iterator();
                                        while (iterator.hasNext()) {
                                            PreflightPublication publication = iterator.next();
                                            if (Collections.disjoint(publication.getPermissions(), grantingPermissions)) {
                                                iterator.remove();
                                            }
                                        }
                                    }
                                }
                            }
                            
                            setAccounts(accounts);
                        } else {
                            // Only a 404 clears the accounts; any other failure code keeps the
                            // previous list, which is still dispatched below.
                            if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                                setAccounts(null);
                            }
                            DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                        }
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    } finally {
                        // Closing the body releases the connection; a failure to close is ignored
                        // so that the dispatch below still happens.
                        if (body != null) {
                            try {
                                body.close();
                            } catch (IOException ignored) {
                            }
                        }

                        try {
                            // Dispatches _accounts rather than the parsed list, so listeners
                            // receive the previous accounts after a failure and null after a 404.
                            _accountsListRefreshed.dispatch(_accounts);
                        } finally {
                            // Cleared in a nested finally so that a listener that throws cannot
                            // leave refreshAccounts blocked.
                            _hasCalledForAmasPermission.set(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Check if the requested publication is in the permissions list.
     * @return true    - If it exists in the permissions list.
     */
    public boolean isPublicationViewPermitted(String publicationId) {
        // Returns false for a null id and for a null or empty account list; otherwise it scans
        // every publication of every account and returns true on the first matching id.
        if (publicationId != null && _accounts != null && !_accounts.isEmpty()) {
            for (MasterAccount account : _accounts) {
                for (PreflightPublication publication : account.getPublications()) {
                    if (publication.getId().equals(publicationId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * The dialog is built on the first call and again whenever the calling activity changes. Later
     * calls from the same activity only re-show it if it is hidden, so it is never shown twice at once.
     */
    public void showRevokeAccessPrompt(final Activity activity) {
        // An existing dialog is dismissed only while its owner is present and not finishing;
        // either way the reference is dropped, so a new dialog is built for the new activity.
        if (_alertDialog != null && _alertDialog.getOwnerActivity() != activity) {
            Activity owner = _alertDialog.getOwnerActivity();
            if (_alertDialog.isShowing() && owner != null && !owner.isFinishing()) {
                _alertDialog.dismiss();
            }
            _alertDialog = null;
        }
        if (_alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.preflightPermissionRevoked));
            builder.setMessage(activity.getResources().getString(R.string.preflightNoCurrentPermissions));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                // Clears the stored orientation and publication choices before leaving for the
                // drawer activity.
                public void onClick(DialogInterface dialog, int which) {
                    _preferencesService.setString("PreflightOrientation", null);
                    _preferencesService.setString("PreflightPublication", null);

                    PreflightNavigator.goToDrawerActivity(activity);
                }
            });
            // The dialog is not cancelable, so the OK button is the only way out of the prompt.
            builder.setCancelable(false);
            _alertDialog = builder.show();
            // The owner is recorded after show so that the next call can compare it with its
            // caller.
            _alertDialog.setOwnerActivity(activity);
        } else if (!_alertDialog.isShowing()) {
            _alertDialog.show();
        }
    }
    
    public void clearAccounts() {
        // Removes both the stored table and the in-memory list, so getAccounts returns null
        // afterwards.
        setAccounts(null);
    }
    
    /**
     * First clears the MasterAccount table if it exists, so old rows do not sit beside the new
     * list; an SQLException is only logged, and the new list is still applied. Each account is
     * then handed to backgroundPersist, and the in-memory list is replaced last.
     */
    private void setAccounts(List<MasterAccount> accounts) {
        try {
            if (MasterAccount.getDao().isTableExists()) {
                _persistenceManager.clearTable(MasterAccount.class);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }

        if (accounts != null) {
            for (MasterAccount account : accounts) {
                account.backgroundPersist();
            }
        }

        _accounts = accounts;
    }
}
