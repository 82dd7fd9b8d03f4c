/*
 * Fetches the article's product ids from the delivery service and writes them into the article.
 * doWork builds a GET request for the article's product-ids href with the PRODUCT_IDS Accept type
 * and runs it synchronously on HttpUtils' client. When the response succeeds and has a valid
 * content type, it parses the JSON productIds array and passes it to Article.updateWith in a new
 * ArticleDescriptor. Any other response is logged, reported to LoggingService as an article update
 * error, and thrown as an IOException. The three services are injected fields and must be set
 * before doWork runs.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class RefreshProductIdsOperation extends Operation<OperationProgress>
{
    private final Article _article;
    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;
    @Inject LoggingService _loggingService;

    public RefreshProductIdsOperation(Article article)
    {
        super(true);
        _article = article;
    }

    @Override
    protected void doWork()
        throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: " + (_article.getName() != null ? _article.getName() : _article.getId()));

        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.createDeliveryUrl(_article.getProductIdsHref()))
                .addHeader("Accept", VersionedEntityMimeTypes.PRODUCT_IDS)
                .build();

        // execute blocks until a response arrives. Network failures throw from here, before the
        // try, so the body is only closed once a response exists.
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();

        try
        {
            // Both checks must pass: a successful status with the wrong content type is rejected
            // too.
            if( !response.isSuccessful() || !_httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.PRODUCT_IDS))
            {
                String responseCode = Integer.toString(response.code());
                DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + response.code());

                LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.httpStatusCode = responseCode;
                clientEventPayload.message = "Invalid product ids response";

                _loggingService.createLogBuilder()
                        .setEntityId(_article.getId())
                        .setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                        .setPayload(clientEventPayload)
                        .send();

                // The exception message is the response body text. Reading it consumes the body
                // before the finally block closes it.
                throw new IOException(body.string());
            }

            ArticleDescriptor articleDescriptor = new ArticleDescriptor();
            articleDescriptor.productIds = parseProductIds(body.byteStream());
            // The descriptor carries only productIds; its other fields keep the defaults from new
            // ArticleDescriptor().
            _article.updateWith(_key, this, articleDescriptor, false);
        }
        finally
        {
            // Errors from closing the body are swallowed, so they never replace the result or an
            // exception thrown in the try.
            if(body != null)
                try { body.close(); } catch(IOException e) {}
        }

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: %s", _article.getName() != null ? _article.getName() : _article.getId());
    }

    /**
     * Reads the whole stream as a JSON tree and collects the text of each element of its
     * productIds field, in order. If the field is absent, path returns a missing node that yields
     * nothing, so {} gives an empty list. A non-text element gives null, e.g.
     * {"productIds":["a",1]} becomes ["a", null].
     */
    private List<String> parseProductIds(InputStream in)
            throws IOException
    {
        List<String> productIds = new ArrayList<String>();

        ObjectMapper mapper = new ObjectMapper();
        JsonNode tree = mapper.readTree(in);
        for(JsonNode node : tree.path("productIds"))
        {
            productIds.add(node.textValue());
        }

        return productIds;
    }
}
