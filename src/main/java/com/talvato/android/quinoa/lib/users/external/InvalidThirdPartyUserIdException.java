package com.talvato.android.quinoa.lib.users.external;

/**
 * Thrown for a third-party user id that is empty or too long. Unchecked, since
 * UserDataManager throws it through @SneakyThrows.
 */
public class InvalidThirdPartyUserIdException extends RuntimeException {

    public InvalidThirdPartyUserIdException(String message) {
        super(message);
    }
}
