// Stand-in for ML Kit's Latin-script text recognizer options (its runtime can't run off a device).
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    private TextRecognizerOptions() {
    }

    public static class Builder {
        public TextRecognizerOptions build() {
            return new TextRecognizerOptions();
        }
    }
}
