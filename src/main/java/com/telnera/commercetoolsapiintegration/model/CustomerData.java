package com.telnera.commercetoolsapiintegration.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class represents the Customer Data of the Application. This is used as an abstract model
 * for the multiple data repositories and data flow within the Application
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerData {

    private String ctCustomerId;
    private String legacyCustomerId;
    private String email;
    private Boolean migrated;
    private String firstName;
    private String lastName;
    private Boolean isStudent;
    private String instructorName;
    private String schoolCity;
    private String schoolAttending;
    private String schoolState;
    private String schoolId;
    private String graduationDate;
    private String enrollmentStatus;
}
