/*
 * Performs Dagger's runtime field injection for SlideshowAnimator. attach asks the linker for the
 * AnimatorSetFactory binding, getDependencies reports that binding as a members-injection
 * dependency, and injectMembers writes its value into the animator's field. attach must run before
 * injectMembers, because until then the binding field is null.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the members of {@link SlideshowAnimator}.
 */
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {
  private Binding<AnimatorSetFactory> _animatorSetFactory;

  public SlideshowAnimator$$InjectAdapter() {
    // The binding is registered only under a members/ key with no provide key, so it fills fields
    // of an instance that already exists and never constructs one.
    super(null, "members/au.com.nordario.digital.virgindestinations.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
  }

  @Override
  public void attach(Linker linker) {
    _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.overlays.AnimatorSetFactory", SlideshowAnimator.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_animatorSetFactory);
  }

  @Override
  public void injectMembers(SlideshowAnimator object) {
    object._animatorSetFactory = _animatorSetFactory.get();
  }
}
