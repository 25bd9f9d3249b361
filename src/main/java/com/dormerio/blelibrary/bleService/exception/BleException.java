package com.dormerio.blelibrary.bleService.exception;

/** Why an operation failed: {@link #TIMEOUT}, {@link #GATT} (the link reported a failure status) or {@link #OTHER}. */
public class BleException {
    public static final int TIMEOUT = 100;
    public static final int GATT = 101;
    /** The operation could not be started: not connected, no such characteristic, the stack refused it. */
    public static final int OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}
