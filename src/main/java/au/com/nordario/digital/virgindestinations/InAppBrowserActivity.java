/*
 * Hosts an InAppBrowserFragment in the web_browser_container layout and keeps one fragment
 * instance across recreation. On first creation onCreate adds a retained fragment. On recreation
 * it restores the fragment that onSaveInstanceState saved under "browser_fragment", and adds a new
 * one only when none comes back.
 */
package au.com.nordario.digital.virgindestinations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import au.com.nordario.digital.virgindestinations.utils.DpsActivity;
import au.com.nordario.digital.virgindestinations.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsActivity
{
    private Fragment _fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        if (savedInstanceState == null)
        {
            addFragment();
        }
        else
        {
            // The key must match the one used in onSaveInstanceState; reusing the restored
            // fragment avoids adding a second one to the container.
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");

            if (_fragment == null)
                addFragment();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void addFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        _fragment = new InAppBrowserFragment();
        // Keeps the same fragment object across configuration changes instead of having it
        // recreated.
        _fragment.setRetainInstance(true);
        ft.add(R.id.web_browser_container, _fragment, "browser_fragment");
        ft.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (_fragment != null)
        {
            // Stores a reference under the same key that onCreate reads back.
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }
}
