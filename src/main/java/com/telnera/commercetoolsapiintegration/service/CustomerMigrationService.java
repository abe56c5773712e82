/*
 * Migrates a customer at login: looks them up by email and, if their migration flag is present and
 * false, sets their password to the one in the login request and then marks them as migrated. The
 * password reset runs first, so if it throws, the flag update is never reached and the customer
 * stays unmigrated for the next attempt.
 */
package com.telnera.commercetoolsapiintegration.service;

import com.commercetools.api.models.customer.Customer;
import com.telnera.commercetoolsapiintegration.model.auth.LoginRequest;
import com.telnera.commercetoolsapiintegration.utils.CommerceToolsUrlConstants;
import com.telnera.commercetoolsapiintegration.utils.CustomerDataUtils;

import java.util.Optional;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomerMigrationService {

    private static final Logger log = LogManager.getLogger(CustomerMigrationService.class);
    @Autowired
    private CustomerPasswordManagerService customerPasswordManagerService;
    @Autowired
    private CustomerManagerService customerManagerService;

    /**
     * Returns the customer as read before any change, so its version and migration flag hold the
     * pre-migration values. An absent flag (empty Optional) and a true flag both skip migration.
     * NotFoundException is thrown when the email does not match exactly one customer.
     */
    public Customer migrateCustomer(LoginRequest loginRequest) throws LoginException {
        Customer customer = customerManagerService.getCustomerDetailsByEmail(loginRequest.getEmail());
        String customerId = customer.getId();
        Optional<Boolean> isMigrated = CustomerDataUtils.isMigrated(customer);
        log.debug("customer isMigrated: " + isMigrated);

        if (isMigrated.isPresent() && !isMigrated.get()) {
            log.debug("Updating customer password when customer is not yet migrated");
            customerPasswordManagerService.resetCustomerPasswordAsAdmin(loginRequest);

            customerManagerService.updateCustomerCustomField(customerId, CommerceToolsUrlConstants.MIGRATED_FLAG, true, Boolean.class);
        }
        return customer;
    }
}
