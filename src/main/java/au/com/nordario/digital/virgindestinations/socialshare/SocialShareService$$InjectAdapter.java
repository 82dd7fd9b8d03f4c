/*
 * Builds a SocialShareService for the Dagger object graph: get() runs the empty constructor, then
 * injectMembers() copies a DeviceUtils instance from the linked binding into the _deviceUtils
 * field. attach() has to run first, because it resolves the binding that injectMembers() reads.
 */
package au.com.nordario.digital.virgindestinations.socialshare;

import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService> implements MembersInjector<SocialShareService>, Provider<SocialShareService> {
  private Binding<DeviceUtils> _deviceUtils;

  public SocialShareService$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.socialshare.SocialShareService", "members/au.com.nordario.digital.virgindestinations.socialshare.SocialShareService", true, SocialShareService.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", SocialShareService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // DeviceUtils is reported as a members-injection dependency, not a get() dependency, because
    // it reaches the object through a field rather than through the constructor.
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public SocialShareService get() {
    SocialShareService result = new SocialShareService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SocialShareService object) {
    object._deviceUtils = _deviceUtils.get();
  }
}
