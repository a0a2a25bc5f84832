/*
 * Receives each batched array string of beacon readings, on the scanner's timer thread.
 */
package com.obvatec.indoor.blescanner;

public interface BLEScannerResult {
    void onScanResults(String results);
}
