/*
 * Collects the arguments for LoggingService's ten-argument logClientEvent through chained setters,
 * each of which returns the builder. When send is invoked, it passes them all on in one call. The
 * fields keep their values after send, so one builder can send the same event again.
 */
package au.com.nordario.digital.virgindestinations.logging;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

/**
 * Builder class to help streamline the process of calling {@link LoggingService}
 */
public class LoggingServiceParameterBuilder {

    private String _entityId;
    private LoggingService.ClientEvent _event;
    private LoggingService.ClientEventErrorType _errorType;
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;
    /**
     * This field starts as "" rather than null. An event sent without setMessage therefore still
     * carries "message=" in its data string, while setMessage(null) removes the pair.
     */
    private String _message = "";
    private LoggingService.ClientEventUnderlyingReason _reason;
    private LoggingService.ClientEventPayload _payload;
    private LoggingService _service;

    /**
     * send calls through this reference, so service must be non-null.
     */
    public LoggingServiceParameterBuilder(LoggingService service) {
        _service = service;
    }

    public LoggingServiceParameterBuilder setEntityId(String entityId) {
        _entityId = entityId;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event) {
        _event = event;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType) {
        _errorType = errorType;
        return this;
    }

    public LoggingServiceParameterBuilder setMessage(String message) {
        _message = message;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason) {
        _reason = reason;
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload) {
        _payload = payload;
        return this;
    }

    /**
     * Logs every field at debug level, then delegates to the service, which runs the request
     * itself on its background executor.
     */
    public void send() {
        DpsLog.d(DpsLogCategory.LOGGING, "entityId: " + _entityId + " _event: " + _event + " _errorType: " + _errorType + " _integratorId: " + _integratorId + " _articleId: " + _articleId + " _responseSizeExpected: " + _responseSizeExpected + " _responseSizeActual: " + _responseSizeActual + "_message: " + _message + " _reason: " + _reason + " _payload: " + _payload);
        _service.logClientEvent(_entityId, _event, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _message, _reason, _payload);
    }
}
