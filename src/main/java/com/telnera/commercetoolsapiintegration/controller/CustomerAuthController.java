/*
 * Exposes customer authentication endpoints under /customer as POST handlers that unpack the body,
 * query parameters or a header and pass them to one of four injected services, wrapping each
 * result in a 200 response. Login, refresh and password change go to the login service,
 * registration to the registration service, admin password reset to the password manager service,
 * and password-flow and anonymous tokens to the token service. No handler catches exceptions, so a
 * LoginException thrown by a service propagates to Spring's error handling instead of being turned
 * into a response here.
 */
package com.telnera.commercetoolsapiintegration.controller;

import com.commercetools.api.models.customer.Customer;
import com.commercetools.api.models.customer.CustomerSignin;
import com.commercetools.api.models.customer.MyCustomerChangePassword;
import com.telnera.commercetoolsapiintegration.model.SignUpRequest;
import com.telnera.commercetoolsapiintegration.model.auth.LoginRequest;
import com.telnera.commercetoolsapiintegration.model.auth.LoginResponse;
import com.telnera.commercetoolsapiintegration.model.auth.RefreshRequest;
import com.telnera.commercetoolsapiintegration.service.CustomerLoginService;
import com.telnera.commercetoolsapiintegration.service.CustomerPasswordManagerService;
import com.telnera.commercetoolsapiintegration.service.CustomerRegistrationService;
import com.telnera.commercetoolsapiintegration.service.TokenService;

import io.vrap.rmf.base.client.AuthenticationToken;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/customer")
public class CustomerAuthController {

    private static final Logger log = LogManager.getLogger(CustomerAuthController.class);
    
    TokenService tokenService;
    
    CustomerRegistrationService registrationService;
    
    CustomerLoginService loginService;

    CustomerPasswordManagerService passwordService;

    /**
     * As the only constructor, this is where Spring injects all four services; the fields hold no
     * per-request state.
     */
    public CustomerAuthController(TokenService tokenService, 
        CustomerRegistrationService registrationService,
        CustomerLoginService loginService,
        CustomerPasswordManagerService passwordService){

        this.tokenService=tokenService;
        this.registrationService=registrationService;
        this.passwordService=passwordService;
        this.loginService=loginService;
    }


    /**
     * Both query parameters are optional and reach the login service as null when absent; they are
     * forwarded unchanged alongside the body.
     */
    @PostMapping("/login")
    public ResponseEntity<LoginResponse> login(@RequestBody LoginRequest loginRequest,
                            @RequestParam(value = "anonymousId",required = false) String anonymousId,
                            @RequestParam(value = "anonymousToken",required = false) String anonymousToken) throws LoginException{
        LoginResponse response;

        log.info("Received login request for user "+loginRequest.getEmail());
        
        response=loginService.login(loginRequest,anonymousId,anonymousToken);
        
        return new ResponseEntity<>(response,HttpStatus.OK);

    }

    /**
     * Only the refresh token string is taken from the body; nothing else in RefreshRequest reaches
     * the service.
     */
    @PostMapping("/refresh")
    public ResponseEntity<LoginResponse> refresh(@RequestBody RefreshRequest refreshRequest) throws LoginException{
        LoginResponse response;

        log.info("Received refresh request");
        
        response=loginService.refresh(refreshRequest.getRefreshToken());

        return new ResponseEntity<>(response,HttpStatus.OK);
    }

    /**
     * anonymousId is optional and is passed to the registration service as null when the query
     * parameter is missing.
     */
    @PostMapping("/register")
    public ResponseEntity<Customer> signUp(@RequestBody SignUpRequest signUpRequest,@RequestParam(value = "anonymousId",required = false) String anonymousId) throws LoginException {
        Customer customer;
        log.info("Received register request for user "+signUpRequest.getEmail()+" anonymousID "+anonymousId);
        customer = registrationService.register(signUpRequest,anonymousId);
        return new ResponseEntity<>(customer,HttpStatus.OK);
    }

    @PostMapping("/changePassword")
    public ResponseEntity<Customer> changePassword(@RequestBody MyCustomerChangePassword changePasswordRequest,@RequestHeader String accessToken) throws LoginException{
        Customer customer;

        customer = loginService.changePassword(changePasswordRequest,accessToken);

        return new ResponseEntity<>(customer,HttpStatus.OK);
    }

    /**
     * The body reuses LoginRequest, and success returns an empty 200 with no body, so a caller
     * learns of failure only through a thrown exception.
     */
    @PostMapping("/resetPassword")
    public ResponseEntity resetPassword(@RequestBody LoginRequest loginRequest) throws LoginException {

        passwordService.resetCustomerPasswordAsAdmin(loginRequest);
        return new ResponseEntity(HttpStatus.OK);
    }

    /**
     * The body is a commercetools CustomerSignin, but only its email and password are copied into
     * a new LoginRequest, with null as the first constructor argument; any other signin fields are
     * dropped.
     */
    @PostMapping("/token")
    public ResponseEntity<AuthenticationToken> token(@RequestBody CustomerSignin loginRequest) throws LoginException{
        AuthenticationToken token;
        log.info("Received login request for user "+loginRequest.getEmail());
        token = tokenService.getAccessTokenWithPasswordFlow(new LoginRequest(null,loginRequest.getEmail(),loginRequest.getPassword()));
        return new ResponseEntity<>(token,HttpStatus.OK);
    }

    /**
     * Unlike on login, anonymousId is a required query parameter here, so a request without it is
     * rejected before the token service is called.
     */
    @PostMapping("/anonymousToken")
    public ResponseEntity<AuthenticationToken> getAnonymousToken(@RequestParam String anonymousId) throws LoginException {
        AuthenticationToken token;
        log.info("received request to get anonymous token"+anonymousId);
        token = tokenService.getAnonymousToken(anonymousId); 
        return new ResponseEntity<>(token,HttpStatus.OK);
    }



}
