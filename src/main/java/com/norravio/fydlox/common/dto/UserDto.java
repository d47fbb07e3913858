/*
 * Carries a user's safe id, status, validity end, contract id, mailbox type, names, minimum
 * version and a JSON text; Lombok generates accessors, equality and a builder.
 */
package com.norravio.fydlox.common.dto;

import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.constants.UserConstants;
import lombok.Builder;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@Builder
public class UserDto {
    String safeId;
    UserConstants.Status status;
    LocalDateTime validTill;
    String contractId;
    MailboxType mailboxType;
    String lastName;
    String fullName;
    String minVersion;
    String confidentialMessageJson;
}
