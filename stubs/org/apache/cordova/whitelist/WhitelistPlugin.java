// Stand-in for Cordova's old whitelist plugin, which Cordova 10 renamed: an AllowListPlugin under the old names, whose
// allowed navigations are handed out as a Whitelist wrapping the list the plugin checks navigations against.
package org.apache.cordova.whitelist;

import org.apache.cordova.AllowList;
import org.apache.cordova.AllowListPlugin;
import org.apache.cordova.Whitelist;

public class WhitelistPlugin extends AllowListPlugin {
    @Override
    public Whitelist getAllowedNavigations() {
        AllowList allowList = super.getAllowedNavigations();
        if (allowList == null || allowList instanceof Whitelist) {
            return (Whitelist) allowList;
        }
        Whitelist whitelist = new Whitelist(allowList);
        super.setAllowedNavigations(whitelist);
        return whitelist;
    }

    public void setAllowedNavigations(Whitelist allowedNavigations) {
        super.setAllowedNavigations(allowedNavigations);
    }
}
