package com.telnera.commercetoolsapiintegration.model;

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
    String stackTrace;
    String timeStamp;
    String contextPath;
    String requestDescription;
    Map<String, String[]> requestParams;
}
