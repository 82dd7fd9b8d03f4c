/*
 * Downloads articles.json from a given host over plain HTTP and parses it into article
 * descriptors. execute hands the request to the injected BackgroundExecutor and blocks the caller
 * on a one-count latch until the task finishes. It then returns what the task stored, or null if
 * nothing was parsed.
 */
package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class DownloadAndParseArticlesJsonOperation {
	
	@Inject
	HttpUtils _httpUtils;
	
	@Inject
	ArticlesJsonParser _articlesJsonParser;
	
	@Inject
	BackgroundExecutor _executor;
	
	/**
	 * Written on the executor thread and read after the latch wait, which orders the write before
	 * the read. A later call on the same instance keeps the earlier list if it parses nothing.
	 */
	private ArrayList<ArticleDescriptor> _articleDescriptors;
	
	public ArrayList<ArticleDescriptor> execute(final String server) {
		
		final CountDownLatch _latch = new CountDownLatch(1);
		
		_executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					final String articlesJsonUrl = "http://" + server + "/articles.json";
					
					Request request = _httpUtils.createRequestBuilder().url(articlesJsonUrl).build();	
					Response response = null;
					ResponseBody body = null;
					
					try {
						response = _httpUtils.getHttpClient().newCall(request).execute();
						
						body = response.body();
					
						if (response.isSuccessful()) {
							
							_articleDescriptors = _articlesJsonParser.parse(body.byteStream());
						}
					} catch (IOException e) {
						// a failed download leaves the result empty
					} finally {
						// in order to allow the connection to be re-established for subsequent operations
						try {
							if (body != null) {
								body.close();
							}
						} catch (IOException e) {
							// ignore failures while closing
						}
					} 				
				}
				finally {
					// Runs even if parsing throws, so the waiting caller is always released.
					_latch.countDown();
				}
			}
		});
		
		try {
			_latch.await();
		} catch (InterruptedException e) {
			// interrupted while waiting; return whatever has been parsed
		}
		
		return _articleDescriptors;
	}

}
