package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding from the constructor of {@link NotificationHelper}.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper>
    implements Provider<NotificationHelper> {

  /**
   * Registers the singleton binding for NotificationHelper under its class keys.
   */
  public NotificationHelper$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.NotificationHelper", "members/au.com.nordario.digital.virgindestinations.utils.NotificationHelper", true, NotificationHelper.class);
  }

  /**
   * Returns a newly-created {@link NotificationHelper} based on a constructor
   * that has been annotated with {@link Inject @Inject}.
   */
  @Override public NotificationHelper get() {
    // NotificationHelper has no injected fields, so the instance is returned without member
    // injection.
    NotificationHelper result = new NotificationHelper();
    return result;
  }
}
