// Stand-in for ML Kit's document scanner result (not served): reads the scanned pages, image file
// URIs under the extra "pages", back from the scanner screen's result Intent.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    private final List<Page> pages;

    private GmsDocumentScanningResult(List<Page> pages) {
        this.pages = pages;
    }

    /** Null when the Intent holds no scan result. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null || !data.hasExtra("pages")) {
            return null;
        }
        List<Page> pages = new ArrayList<>();
        for (Uri uri : data.<Uri>getParcelableArrayListExtra("pages")) {
            pages.add(new Page(uri));
        }
        return new GmsDocumentScanningResult(pages.isEmpty() ? null : pages);
    }

    /** Null when the scan has no page. */
    public List<Page> getPages() {
        return pages;
    }

    public static class Page {
        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }
}
