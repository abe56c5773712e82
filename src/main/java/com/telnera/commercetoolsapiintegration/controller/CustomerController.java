/*
 * Exposes customer lookup and legacy-id update endpoints under /customer, sharing the base path
 * with the authentication controller; their sub-paths differ, so Spring routes them without
 * conflict. The lookup handler passes its two optional query parameters straight to the manager
 * service. The update handler copies two ids from the body into setExternalId and returns the
 * Customer the service gives back, each wrapped in a 200 response.
 */
package com.telnera.commercetoolsapiintegration.controller;

import com.commercetools.api.models.customer.Customer;
import com.telnera.commercetoolsapiintegration.model.CustomerData;
import com.telnera.commercetoolsapiintegration.service.CustomerManagerService;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/customer")
public class CustomerController {

    
    private static final Logger log = LogManager.getLogger(CustomerController.class);
    
    
    private CustomerManagerService customerManagerService;

    public CustomerController(CustomerManagerService customerManagerService){
        this.customerManagerService=customerManagerService;
    }

    
    @GetMapping("/lookup")
    public ResponseEntity<CustomerData> lookup(@RequestParam(required=false) Optional<String> email,@RequestParam(required=false) Optional<String> token) throws Exception {
        CustomerData customerData;
        log.info("Received request to lookup");

        customerData = customerManagerService.lookupCustomer(email, token);

        return new ResponseEntity<>(customerData,HttpStatus.OK);
    }

    @PostMapping("/update/legacyCustomerId")
    public ResponseEntity<Customer> updateExternalId(@RequestBody CustomerData customerData) throws Exception {
        Customer customer;

        log.info("Received request to update customerData | ctId: "+customerData.getCtCustomerId()+" | legacyId: "+customerData.getLegacyCustomerId());

        // The first argument to setExternalId is null; only the commercetools customer id and the
        // legacy id from the body are forwarded, so other CustomerData fields are ignored.
        customer = customerManagerService.setExternalId(null, customerData.getCtCustomerId(), customerData.getLegacyCustomerId());

        return new ResponseEntity<>(customer,HttpStatus.OK);

    }
        
}
