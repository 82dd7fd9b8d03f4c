/*
 * Builds and fills ApplicationOpenHelper instances for the Dagger object graph. attach looks up
 * the context, upgrade helper and superclass-members bindings by key through the Linker.
 * getDependencies reports the context as a construction dependency and the other two as member
 * dependencies. get builds the helper from the context, then injectMembers sets the upgrade helper
 * field and hands the object to the superclass binding. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package au.com.nordario.digital.virgindestinations.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<UpgradeHelper> upgradeHelperBinding;
  private Binding<Context> contextBinding;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    // The third argument is Dagger's singleton flag, which matches the @Singleton annotation on
    // ApplicationOpenHelper.
    super("au.com.nordario.digital.virgindestinations.persistence.ApplicationOpenHelper", "members/au.com.nordario.digital.virgindestinations.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    contextBinding = (Binding<Context>)linker.requestBinding("android.content.Context", ApplicationOpenHelper.class, getClass().getClassLoader());
    upgradeHelperBinding = (Binding<UpgradeHelper>)linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
    // The false mustHaveInjections flag lets linking succeed even if OrmLiteSqliteOpenHelper
    // declares no @Inject members.
    supertype = (Binding<OrmLiteSqliteOpenHelper>)linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, getClass().getClassLoader(), false, true);
  }

  /** {@inheritDoc} */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(contextBinding);
    injectMembersBindings.add(upgradeHelperBinding);
    injectMembersBindings.add(supertype);
  }

  /** {@inheritDoc} */
  @Override public ApplicationOpenHelper get() {
    // The constructor runs before injectMembers, so _upgradeHelper is still null for the whole
    // constructor body.
    ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override public void injectMembers(ApplicationOpenHelper object) {
    object._upgradeHelper = upgradeHelperBinding.get();
    // The subclass field is set first, then any injectable members inherited from the superclass
    // are filled.
    supertype.injectMembers(object);
  }
}
