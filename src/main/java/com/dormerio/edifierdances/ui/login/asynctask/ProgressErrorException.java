/*
 * Unchecked error carrying two messages: dlgMessage for the progress UI and the detail message
 * that ProgressAsyncTask logs when no UI exists. The Throwable-only constructor leaves dlgMessage
 * null.
 */
package com.dormerio.edifierdances.ui.login.asynctask;

public class ProgressErrorException extends RuntimeException {

	private static final long serialVersionUID = 8031253455509079663L;

	private String dlgMessage;
	public ProgressErrorException(String dlgMessage, String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
        this.dlgMessage = dlgMessage;
	}

	public ProgressErrorException(String dlgMessage, String detailMessage) {
		super(detailMessage);
        this.dlgMessage = dlgMessage;
	}

	public ProgressErrorException(Throwable throwable) {
		super(throwable);
	}

    public String getDlgMessage() {
        return dlgMessage;
    }
}
