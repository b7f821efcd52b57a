// Stand-in for ML Kit's recognized text (its runtime can't run off a device): the whole text.
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
