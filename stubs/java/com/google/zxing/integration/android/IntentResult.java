// Stand-in for zxing-android-embedded's IntentResult (com.google.zxing.integration.android): the
// contents and format of a scan result.
package com.google.zxing.integration.android;

public final class IntentResult {
    private final String contents;
    private final String formatName;

    IntentResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }

    @Override
    public String toString() {
        return "Format: " + formatName + "\nContents: " + contents;
    }
}
