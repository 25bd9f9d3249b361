package com.dormerio.blelibrary.bleService.scan;

/** What a scan looks for and how long it runs; built with {@link Builder}. */
public class BleScanRuleConfig {
    private long scanTimeOut = 10000;

    /** Milliseconds after which a scan stops by itself and reports onScanFinished; 0 or less: never. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private long scanTimeOut = 10000;

        public Builder setScanTimeOut(long millis) {
            scanTimeOut = millis;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
