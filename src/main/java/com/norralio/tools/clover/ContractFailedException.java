/*
 * Unchecked exception carrying only a message, so throwers need no throws clause.
 */
package com.norralio.tools.clover;

public class ContractFailedException extends RuntimeException {

    public ContractFailedException(String aMsg) {
	super(aMsg);
    }

}
