/*
 * A single shared instance whose DeviceUtils field is filled by injection after its empty
 * constructor returns.
 */
package au.com.nordario.digital.virgindestinations.socialshare;

import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SocialShareService {

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    public SocialShareService() { }
}
