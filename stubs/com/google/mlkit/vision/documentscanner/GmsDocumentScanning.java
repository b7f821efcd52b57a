// Stand-in for ML Kit's document scanner entry point (not served): makes a scanner for the options.
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScanning {
    private GmsDocumentScanning() {
    }

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner(options);
    }
}
