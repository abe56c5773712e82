/*
 * Turns controller exceptions into JSON error bodies: login and customer-lookup failures become
 * 400, and not-found becomes 404. Each handler logs the full stack trace and gets a partly filled
 * builder from createNewErrorResponse. It then stamps its own status on that builder before
 * building, so the body's status field matches the HTTP status.
 */
package com.telnera.commercetoolsapiintegration.controller.exception;

import com.telnera.commercetoolsapiintegration.exception.CustomerLookupException;
import com.telnera.commercetoolsapiintegration.exception.NotFoundException;
import com.telnera.commercetoolsapiintegration.model.ErrorResponse;

import java.time.LocalDateTime;
import java.util.Objects;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;

@RestControllerAdvice
public class CustomExceptionHandler {
    
    private static final Logger log = LogManager.getLogger(CustomExceptionHandler.class);

    @ExceptionHandler({LoginException.class,CustomerLookupException.class})
    public ResponseEntity<ErrorResponse> loginExceptionHandler(WebRequest webRequest,Exception ex){
        log.error(ExceptionUtils.getStackTrace(ex));
        ErrorResponse.ErrorResponseBuilder builder;
        builder=createNewErrorResponse(webRequest, ex);
        // HttpStatus.toString() gives the code and name together, e.g. "400 BAD_REQUEST".
        builder.httpStatus(HttpStatus.BAD_REQUEST.toString());
        return new ResponseEntity<>(builder.build(),HttpStatus.BAD_REQUEST);
    }
    @ExceptionHandler(NotFoundException.class)
    public ResponseEntity<ErrorResponse> notFoundExceptionHandler(WebRequest webRequest,Exception ex){
        log.error(ExceptionUtils.getStackTrace(ex));
        ErrorResponse.ErrorResponseBuilder builder;
        builder=createNewErrorResponse(webRequest, ex);
        builder.httpStatus(HttpStatus.NOT_FOUND.toString());
        return new ResponseEntity<>(builder.build(),HttpStatus.NOT_FOUND);
    }

    private ErrorResponse.ErrorResponseBuilder createNewErrorResponse(WebRequest webRequest,Exception ex){
        // The timestamp is server-local time in ISO form without an offset, taken when the error
        // body is built.
        ErrorResponse.ErrorResponseBuilder builder = ErrorResponse.builder().timeStamp(LocalDateTime.now().toString()).correlationId("");
        // The null guards let a body with only the timestamp be built when either argument is
        // missing. getRootCauseMessage reports the innermost cause, so a wrapped exception shows
        // the class and message of the one it wraps.
        if(Objects.nonNull(ex)){
            builder.rootCauseMessage(ExceptionUtils.getRootCauseMessage(ex));
            builder.stackTrace(ExceptionUtils.getStackTrace(ex));
        }
        if(Objects.nonNull(webRequest)){
            // The parameter map holds each name against an array of values. getDescription(false)
            // gives only "uri=/path", leaving out client and session details.
            builder.requestParams(webRequest.getParameterMap());
                builder.requestDescription(webRequest.getDescription(false));
                builder.contextPath(webRequest.getContextPath());
        }
        return builder;
    }
    
}
