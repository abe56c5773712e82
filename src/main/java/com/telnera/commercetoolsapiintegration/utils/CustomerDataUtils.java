/*
 * Customer helpers: one turns a login name into an email address, building a generated address
 * when validation fails; the other reads the isMigrated custom field as an Optional.
 */
package com.telnera.commercetoolsapiintegration.utils;

import com.commercetools.api.models.customer.Customer;

import java.util.Objects;
import java.util.Optional;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class CustomerDataUtils {

    public static String getUsernameAsEmailAddress(String username) {
        try {
            InternetAddress emailAddress = new InternetAddress(username);
            emailAddress.validate();
            return username;
        } catch (AddressException e) {
            return "ctimporteduser+" + username + "@shop.example";
        }
    }

    /**
     * Returns the value for "isMigrated" custom field for given customer object, if not set returns an empty Optional.
     */
    public static Optional<Boolean> isMigrated(Customer customer) {
        Boolean isMigrated = null;
        // Each level is null-checked, so a customer without custom fields or without this key
        // yields an empty Optional instead of throwing.
        if (Objects.nonNull(customer.getCustom()) && Objects.nonNull(customer.getCustom().getFields()) && Objects.nonNull(customer.getCustom().getFields().values().get(CommerceToolsUrlConstants.MIGRATED_FLAG))) {
            isMigrated = (Boolean) customer.getCustom().getFields().values().get(CommerceToolsUrlConstants.MIGRATED_FLAG);
        }
        return Optional.ofNullable(isMigrated);
    }

}
