/*
 * Stand-in for ML Kit's Text (com.google.mlkit:text-recognition): the text that TextRecognizer read.
 */
package com.google.mlkit.vision.text;

public class Text {

    private final String text;

    Text(String text) {
        this.text = text;
    }

    /** The recognised text, one line of the image a line. */
    public String getText() {
        return text;
    }
}
