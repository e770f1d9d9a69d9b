package com.yahoo.mobile.client.share.account.model.exception;

/**
 * A reply of the membership services that lacks a required field or holds an invalid one.
 */
public class MembershipException extends Exception {

    /**
     * Fixed serialization version; change it only when the serialized fields change.
     */
    private static final long serialVersionUID = 1L;

    public MembershipException(String message) {
        super(message);
    }
}
