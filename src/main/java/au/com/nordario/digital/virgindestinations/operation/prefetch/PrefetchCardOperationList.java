/*
 * Builds the three-stage prefetch plan for one card as an OperationList. Each stage says through
 * needsToPerformOperation whether work is needed, and when it says true, submitOperation supplies
 * the Operation. Stage 1 refreshes a shell Collection, stage 2 refreshes offers, and stage 3
 * fetches just enough of the first visible child: article and shared-resource manifests, or a
 * refresh of a shell element. The stages share state through instance fields. Stage 1 records the
 * element name and the shell flag that later stages read, and stage 3's check stores the visible
 * element that its own submit step then uses.
 */
package au.com.nordario.digital.virgindestinations.operation.prefetch;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Card;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationList;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;

import java.io.FileNotFoundException;

public class PrefetchCardOperationList extends OperationList {
    /**
     * Set by stage 1 only when the card's element is a Collection; for any other element it stays
     * false, so stage 2 falls back to its own open-to check.
     */
    private boolean _isShellCollection = false;
    /**
     * Chosen by stage 3's check and read back by its submit step; null means nothing visible was
     * found, and the check then returns false.
     */
    private CollectionElement _visibleChildCollectionElement = null;
    /**
     * Captured in stage 1 only for log messages, so a later stage logs null if stage 1's check has
     * not run yet.
     */
    private String _cardElementName = null;
    private final Card _card;
    private final OperationFactory _operationFactory;
    /**
     * Taken from hashCode() once at construction and put first in every log line here, so
     * interleaved logs from several cards' prefetches can be told apart.
     */
    private final int _hashCode;

    public PrefetchCardOperationList(Card card, OperationFactory operationFactory) {
        _card = card;
        _operationFactory = operationFactory;
        _hashCode = hashCode();
    }

    @Override
    protected OperationListItem[] getItems() {
        // Array order matters because later stages read fields set by earlier checks; if stage 2
        // ran before stage 1, it would read the default false shell flag.
        return new OperationListItem[] {
            // Stage 1: Refresh the card's Collection if it is a shell.
            new OperationListItem() {
            @Override
                public boolean needsToPerformOperation() {
                    // Defaults to no refresh, and only a Collection that reports itself as a shell
                    // turns it true; for example, an Article card or a loaded Collection both
                    // return false.
                    boolean shouldRefresh = false;
                    ContentElement element = _card.getContentElement();
                    _cardElementName = element.getName();
                    if (element instanceof Collection) {
                        _isShellCollection = element.isShell();
                        if (!_isShellCollection) {
                            DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a shell. Not refreshing.",
                                    _hashCode,
                                    _cardElementName);
                        }
                        shouldRefresh = _isShellCollection;
                    } else {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.",
                                _hashCode,
                                _cardElementName,
                                element.getClass().getSimpleName());
                    }
                    return shouldRefresh;
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Refreshing shell Collection \"%s\"",
                            _hashCode,
                            _cardElementName,
                            _cardElementName);
                    // The element is fetched from the card again, and the refresh operation is
                    // returned without being resumed here.
                    return _card.getContentElement().refresh();
                }
            },
            // Stage 2: Refresh offers for shell Collections or Collections that open to content.
            new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // Starts true so that a shell Collection found in stage 1 always gets its
                    // offers refreshed with no further check; otherwise only a Collection opening
                    // to CONTENT_VIEW qualifies. For example, a non-shell Collection opening
                    // elsewhere gives false, and an Article card gives false because the
                    // instanceof test fails.
                    boolean shouldRefresh = true;
                    if (!_isShellCollection) {
                        ContentElement element = _card.getContentElement();
                        shouldRefresh = element instanceof Collection && ((Collection) element).getOpenTo() == Collection.OpenTo.CONTENT_VIEW;
                        if (!shouldRefresh) {
                            DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.",
                                    _hashCode,
                                    _cardElementName);
                        }
                    }
                    return shouldRefresh;
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                    ContentElement element = _card.getContentElement();
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"",
                            _hashCode,
                            _cardElementName,
                            element.getName());
                    // The check above only lets this run for Collections, either a shell or one
                    // opening to CONTENT_VIEW.
                    return element.refreshOffers();
                }
            },
            // Stage 3: Prefetch the initially visible child element.
            new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    ContentElement cardElement = _card.getContentElement();
                    if (cardElement instanceof Collection) {
                        Collection collection = (Collection) cardElement;
                        if (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                            ISignalingPagedChunk firstChunk = collection.getLeadingChunk();
                            // For a Collection that opens straight to content, the first viewable
                            // element of its leading chunk is what the reader sees first; a
                            // missing or empty chunk yields null, so nothing is prefetched in this
                            // stage.
                            _visibleChildCollectionElement = (firstChunk != null && !firstChunk.isEmpty()) ? firstChunk.getViewableElement(0) : null;
                        } else {
                            // The Collection does not open to content, so use the card's own element.
                            _visibleChildCollectionElement = _card.getCollectionElement();
                        }
                    } else {
                        // Not a Collection card; use the card's own element.
                        _visibleChildCollectionElement = _card.getCollectionElement();
                    }

                    if (_visibleChildCollectionElement != null) {
                        ContentElement element = _visibleChildCollectionElement.getContentElement();
                        if (element instanceof Article) {
                            // Prefetch the minimum for articles:
                            // 1. Update and download the article manifest.
                            // 2. Check whether the shared resource manifest(s) have been downloaded.
                            //    If they have not, then we need to do that.
                            //    If they have, then there is nothing to do.
                            Article article = (Article) element;

                            // Any one of three gaps means the article needs the full pass: it is
                            // still a shell, its manifest XML is not downloaded, or no parsed
                            // manifest is held yet.
                            boolean needsUpdateDownloadOrParse = article.isShell()
                                    || !article.isDownloaded(Article.DownloadPart.MANIFEST_XML)
                                    || article.getManifest() == null;

                            if (!needsUpdateDownloadOrParse) {
                                // Only reached when the article manifest is ready. The first
                                // shared resource whose JSON is missing or unparsed flips the
                                // result, and break skips the rest; with no shared resources the
                                // loop does nothing and the answer stays false.
                                for (ArticleSharedResource asr : article.getArticleSharedResources()) {
                                    SharedResource sr = asr.getSharedResource();
                                    if (sr.getManifestJson() == null || !sr.isDownloaded(SharedResource.DownloadPart.JSON)) {
                                        needsUpdateDownloadOrParse = true;
                                        break;
                                    }
                                }

                                if (!needsUpdateDownloadOrParse) {
                                    // We've parsed the article manifest and all of the SharedResource manifests, so there is nothing to prefetch.
                                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Article is updated and the manifest(s) are downloaded and parsed. Doing nothing. \"%s\"",
                                            _hashCode,
                                            _cardElementName,
                                            article.getName());
                                }
                            }

                            return needsUpdateDownloadOrParse;
                        } else if (element.isShell()) {
                            return true;
                        } else {
                            DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Not downloading anything for initial visible %s \"%s\". We only process Articles or shell Collections in this stage.",
                                    _hashCode,
                                    _cardElementName,
                                    element.getClass().getSimpleName(),
                                    element.getName());
                        }
                    } else {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: We do not have a visible collection element. Doing nothing.",
                                _hashCode,
                                _cardElementName);
                    }

                    // Reached on every path that did not return above: no visible element, or a
                    // non-shell element that is not an Article.
                    return false;
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                    // Relies on the field set by this stage's check; the element type is tested
                    // again here rather than remembered from the check.
                    ContentElement visibleElement = _visibleChildCollectionElement.getContentElement();
                    Operation op;
                    if (visibleElement instanceof Article) {
                        Article article = (Article) _visibleChildCollectionElement.getContentElement();
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"",
                                _hashCode,
                                _cardElementName,
                                article.getName());
                        // Hands the article work to an operation list built by the factory, given
                        // the visible element, its Collection and the article.
                        op = _operationFactory.createArticleUpdateAndDownloadOperationList(_visibleChildCollectionElement.getCollection(),
                                _visibleChildCollectionElement,
                                article, true);
                    } else {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".",
                                _hashCode,
                                _cardElementName,
                                visibleElement.getName());
                        op = visibleElement.refresh();
                    }

                    // Unlike stages 1 and 2, the operation is resumed here before it is returned
                    // to the caller.
                    op.resume();
                    return op;
                }
            }
        };
    }
}
