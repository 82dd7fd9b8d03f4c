package au.com.nordario.digital.virgindestinations.utils;

import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the fields and constructor of {@link HttpUtils}.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils>
    implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  private Binding<OkHttpClient> _httpClient;

  public HttpUtils$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.HttpUtils", "members/au.com.nordario.digital.virgindestinations.utils.HttpUtils", true, HttpUtils.class);
  }

  /**
   * Links not based on a constructor annotated with {@link Inject @Inject}.
   * Binds only those member fields annotated with {@link Inject @Inject}.
   */
  @Override public void attach(Linker linker) {
    // Resolves the OkHttpClient binding through the linker, by its fully qualified class name.
    _httpClient = (Binding<OkHttpClient>) linker.requestBinding("com.squareup.okhttp.OkHttpClient",
        HttpUtils.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members dependency, since the constructor takes no arguments.
    injectMembersBindings.add(_httpClient);
  }

  /**
   * Returns a newly-created {@link HttpUtils} based on a constructor
   * that has been annotated with {@link Inject @Inject}. Also
   * performs any field and method injections on the returned instance.
   */
  @Override public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    // The client is assigned here after the constructor has already injected it from the
    // application graph, so it ends up set twice.
    injectMembers(result);
    return result;
  }

  /**
   * Performs field and method injections on {@code object}. This
   * includes all fields and methods from superclasses.
   */
  @Override public void injectMembers(HttpUtils object) {
    object._httpClient = _httpClient.get();
  }
}
