package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding from the constructor of {@link MediaUtils}.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils>
    implements Provider<MediaUtils> {

  /**
   * Registers FontUtils-style keys for the MediaUtils singleton binding.
   */
  public MediaUtils$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.MediaUtils", "members/au.com.nordario.digital.virgindestinations.utils.MediaUtils", true, MediaUtils.class);
  }

  /**
   * Returns a newly-created {@link MediaUtils} based on a constructor
   * that has been annotated with {@link Inject @Inject}.
   */
  @Override public MediaUtils get() {
    // MediaUtils has no injected fields, so plain construction is enough.
    MediaUtils result = new MediaUtils();
    return result;
  }
}
