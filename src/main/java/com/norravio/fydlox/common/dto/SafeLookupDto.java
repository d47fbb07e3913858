/*
 * Reduces a SafeEntity to given name, surname, city and title for lookup results, with Lombok
 * generating accessors, equality, toString and a builder.
 */
package com.norravio.fydlox.common.dto;

import com.norravio.fydlox.ben.authentication.dto.SafeEntity;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SafeLookupDto {
    String givenName;
    String surname;
    String city;

    String titel;

    public static SafeLookupDto fromSafeEntity(SafeEntity safeEntity) {
        // A null entity yields null, and a missing address card yields a null city rather than an
        // exception.
        return safeEntity == null ? null : SafeLookupDto.builder()
                .givenName(safeEntity.getGivenName())
                .surname(safeEntity.getSurname())
                .city(safeEntity.getAddressCard() == null ? null : safeEntity.getAddressCard().getCity())
                .titel(safeEntity.getTitle())
                .build();
    }
}
