/*
 * Whether a BleManager scan is running; set and cleared by Scan.
 */
package com.dormerio.blelibrary.bleService.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
