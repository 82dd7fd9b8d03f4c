package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding from the constructor of {@link FontUtils}.
 */
public final class FontUtils$$InjectAdapter extends Binding<FontUtils>
    implements Provider<FontUtils> {

  /**
   * Registers the binding key, the members key and the singleton flag for FontUtils.
   */
  public FontUtils$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.FontUtils", "members/au.com.nordario.digital.virgindestinations.utils.FontUtils", true, FontUtils.class);
  }

  /**
   * Returns a newly-created {@link FontUtils} based on a constructor
   * that has been annotated with {@link Inject @Inject}.
   */
  @Override public FontUtils get() {
    // FontUtils has no injected fields, so the instance is returned without member injection.
    FontUtils result = new FontUtils();
    return result;
  }
}
