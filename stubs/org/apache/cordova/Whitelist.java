// Stand-in for Cordova's old whitelist, which Cordova 10 renamed: an AllowList under the old names. It can wrap an
// existing AllowList (e.g. the one parsed from config.xml) so entries added here and checks made on it reach that list.
package org.apache.cordova;

public class Whitelist extends AllowList {
    private final AllowList _allowList;

    public Whitelist() {
        this(null);
    }

    public Whitelist(AllowList allowList) {
        _allowList = allowList;
    }

    public void addWhiteListEntry(String origin, boolean subdomains) {
        addAllowListEntry(origin, subdomains);
    }

    @Override
    public void addAllowListEntry(String origin, boolean subdomains) {
        if (_allowList != null) {
            _allowList.addAllowListEntry(origin, subdomains);
        } else {
            super.addAllowListEntry(origin, subdomains);
        }
    }

    @Override
    public boolean isUrlAllowListed(String uri) {
        return _allowList != null ? _allowList.isUrlAllowListed(uri) : super.isUrlAllowListed(uri);
    }
}
