package com.telnera.commercetoolsapiintegration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.Map;
import lombok.Builder;
import lombok.Data;

/**
 * This class represents a POJO to organize the data contained within a service Error Response
 */
@Data
@Builder
public class ErrorResponse {
    String correlationId;
    String httpStatus;
    String rootCauseMessage;
    /**
     * Jackson leaves this out of serialized JSON, but the builder still sets it.
     */
    @JsonIgnore
    String stackTrace;
    String timeStamp;
    String contextPath;
    String requestDescription;
    /**
     * Also omitted from serialized JSON.
     */
    @JsonIgnore
    Map<String, String[]> requestParams;
}
