package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation that supplies the {@code @Inject} requested
 * allowing this dependency to be injected by dagger.
 * 
 */
public final class ArticleManifestXmlReader$$InjectAdapter extends
		Binding<ArticleManifestXmlReader> implements Provider<ArticleManifestXmlReader> {

	/**
	 * Binds the key for ArticleManifestXmlReader with its members key; the true flag marks the
	 * binding as singleton, matching the class annotation.
	 */
	public ArticleManifestXmlReader$$InjectAdapter() {
		super("au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleManifestXmlReader",
				"members/au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleManifestXmlReader", true,
				ArticleManifestXmlReader.class);
	}

	/**
	 * @see dagger.internal.Binding#get()
	 */
	@Override
	public ArticleManifestXmlReader get() {
		// The constructor takes no dependencies, so no linking is required before get.
		ArticleManifestXmlReader result = new ArticleManifestXmlReader();
		return result;
	}

}
