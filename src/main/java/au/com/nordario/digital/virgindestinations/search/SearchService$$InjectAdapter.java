/*
 * Injection binding for SearchService, keyed by its fully qualified class name. get() answers each
 * request by calling the no-argument constructor, since there are no members to inject.
 */
package au.com.nordario.digital.virgindestinations.search;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SearchService$$InjectAdapter extends Binding<SearchService>
    implements Provider<SearchService> {

  public SearchService$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.search.SearchService", "members/au.com.nordario.digital.virgindestinations.search.SearchService", true, SearchService.class);
  }

  @Override public SearchService get() {
    SearchService result = new SearchService();
    return result;
  }

}
