// The scan modes, each a bit of the usage and crop masks of SO_DocScanHelpRectConfiguration.
package de.almelor.project.android.smingo_docscan.detection.enums;

public enum SO_DocScanTypeEnum {
    LIVE(1),
    CAMERA(2);

    private final int value;

    SO_DocScanTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
