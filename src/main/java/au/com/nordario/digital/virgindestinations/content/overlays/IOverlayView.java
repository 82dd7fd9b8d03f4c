/*
 * Content that shows an overlay and exposes both the Overlay data it renders and its Article.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.content.IContent;
import au.com.nordario.digital.virgindestinations.model.Article;

public interface IOverlayView extends IContent {
    Overlay getData();
    Article getArticle();
}
