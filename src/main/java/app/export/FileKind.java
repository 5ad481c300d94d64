package app.export;

import util.DocumentSniffer;

/**
 * Export file types, each with its file extension and MIME type.
 */
public enum FileKind {
    PNG("png", "image/png"),
    JPEG("jpg", "image/jpeg"),
    PDF("pdf", "application/pdf");

    public static final DocumentSniffer URL_CHECKER = new DocumentSniffer(13);
    public final String extension;
    public final String mimeType;

    FileKind(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }
}
