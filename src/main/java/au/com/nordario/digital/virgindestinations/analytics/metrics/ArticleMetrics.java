/*
 * Records an article's name, title and author under "dps.article." keys, either at construction or
 * on any later setMetrics call.
 */
package au.com.nordario.digital.virgindestinations.analytics.metrics;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ContentElement;

public class ArticleMetrics extends AnalyticsMetrics {

	//Statics
	
	private static int COMPLETE_SIZE = 3;
	
	//Initialization
	public ArticleMetrics(){
		
	}
	
	public ArticleMetrics(Article content){	
		setMetrics(content);		
	}
	
	//Public Interface	
	public void setMetrics(ContentElement content) {		
		initializeWithContentElement(content);		
	}
	
	private void initializeWithContentElement(ContentElement content){		
		// Clearing happens only inside this branch, so a null or non-Article input keeps whatever
		// the previous call stored.
		if (content instanceof Article){
			
			clearMetrics();
			Article article = (Article) content;
			
			setData("name", article.getName());
			setData("title", article.getTitle());
			// A missing or blank author is removed by setData rather than kept as an empty value.
			setData("author", article.getAuthor());
			
		}
		else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
		}
		
	}
	
	public String getPrefix() {
		return ("dps.article.");
	}
}
