// Stand-in for ML Kit's document scanner options (not served): the settings ScanCamera gives the
// scanner screen, carried to it as extras of its start intent.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;

public class GmsDocumentScannerOptions {
    private final Intent extras = new Intent();

    private GmsDocumentScannerOptions() {
    }

    Intent toExtras() {
        return new Intent(extras);
    }

    public static class Builder {
        private final GmsDocumentScannerOptions options = new GmsDocumentScannerOptions();

        public Builder setScannerMode(int scannerMode) {
            options.extras.putExtra("scannerMode", scannerMode);
            return this;
        }

        public Builder setResultFormats(int resultFormat, int... moreFormats) {
            int[] formats = new int[moreFormats.length + 1];
            formats[0] = resultFormat;
            System.arraycopy(moreFormats, 0, formats, 1, moreFormats.length);
            options.extras.putExtra("resultFormats", formats);
            return this;
        }

        public Builder setGalleryImportAllowed(boolean allowed) {
            options.extras.putExtra("galleryImportAllowed", allowed);
            return this;
        }

        public Builder setPageLimit(int pageLimit) {
            options.extras.putExtra("pageLimit", pageLimit);
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return options;
        }
    }
}
