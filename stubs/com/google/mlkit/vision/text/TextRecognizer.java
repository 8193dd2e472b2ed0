/*
 * Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition-chinese), whose native
 * recognizer is not served here and cannot run on the JVM. It reads the image with Debian's
 * Tesseract (packages tesseract-ocr and tesseract-ocr-chi-sim), run as a process.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class TextRecognizer implements Closeable {

    /** Tesseract's simplified Chinese model, which reads the province characters too. */
    private static final String LANGUAGE = "chi_sim";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    TextRecognizer() {}

    /** Listeners added without an executor run on the main thread. */
    public Task<Text> process(InputImage image) {
        return Tasks.call(executor, () -> new Text(recognize(image)));
    }

    private static String recognize(InputImage image) throws IOException, InterruptedException {
        File file = File.createTempFile("ocr", ".pgm");
        try {
            Files.write(file.toPath(), image.toPgm());
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", LANGUAGE)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String out = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) throw new IOException("tesseract exited with " + tesseract.exitValue());
            return out.lines().map(String::strip).filter(line -> !line.isEmpty())
                    .collect(Collectors.joining("\n"));
        } finally {
            file.delete();
        }
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
