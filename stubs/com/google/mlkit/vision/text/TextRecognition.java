/*
 * Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition-chinese), which no
 * registry reachable here serves: its recognizer reads with Tesseract.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public final class TextRecognition {

    private TextRecognition() {}

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
