/*
 * Unchecked exception signalling a duplicate entry; any handler catching IllegalArgumentException
 * also catches it.
 */
package com.eltetix.ncluster.util;

public class DuplicateEntryException extends IllegalArgumentException {

    private static final long serialVersionUID = -7658256968197156353L;

    public DuplicateEntryException() {}

    public DuplicateEntryException(String errorMessage) {
       super(errorMessage);
    }

}
