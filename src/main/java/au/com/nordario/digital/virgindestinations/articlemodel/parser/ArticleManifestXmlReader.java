/*
 * Reads an article manifest stream into an ArticleManifestDescriptor by handing it to the SAX
 * manifest parser, logging any failure and closing the stream afterwards.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleManifestDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleManifestXmlReader {

	@Inject
	public ArticleManifestXmlReader() {

	}

	/**
	 * Read and parse the article manifest file into an
	 * ArticleManifestDescriptor
	 * 
	 * @param inManifestXml
	 * @return
	 * @throws ArticleReaderException
	 */
	public ArticleManifestDescriptor readArticleManifestXml(InputStream inManifestXml) throws ArticleReaderException {
		try {
			return ArticleManifestXmlSaxParser.parseArticleManifestToInternalModel(inManifestXml);
		} catch (ArticleReaderException e) {
			DpsLog.e(DpsLogCategory.ARTICLE_PROCESSING, e, "Failed to read article manifest!");
			// ArticleReaderException passes through unchanged; any other exception, runtime ones
			// included, is wrapped so callers see one checked type.
			throw e;
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.ARTICLE_PROCESSING, e, "Failed to read article manifest");
			throw new ArticleReaderException(e);
		} finally {
			// The parser also closes this stream; this second close ignores its own errors.
			if (inManifestXml != null) {
				try {
					inManifestXml.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
