package au.com.nordario.digital.virgindestinations.content;

import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link CrossfadeView}. Note that this
 * implementation does not support injection of constructors or static fields.
 * Nor does it support method injection.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView>
    implements MembersInjector<CrossfadeView> {
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    // This binding covers members only. The null provide key and false singleton flag mean this
    // adapter never constructs a CrossfadeView.
    super(null, "members/au.com.nordario.digital.virgindestinations.content.CrossfadeView", false, CrossfadeView.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", CrossfadeView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(CrossfadeView object) {
    // This runs from the inject call in the constructor, before the field is first used.
    object._threadUtils = _threadUtils.get();
  }

}
