/*
 * Holds a school's name, city, state abbreviation and id, with Lombok-generated accessors,
 * constructors and builder; Jackson ignores unknown JSON fields.
 */
package com.telnera.commercetoolsapiintegration.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchoolResponse {

  private String name;
  private String city;
  private String stateAbbr;
  private String schoolId;
}
