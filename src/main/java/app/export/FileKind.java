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

    /**
     * The file's first bytes decide its kind, whatever the declared content type says: the PNG
     * signature, the JPEG start-of-image marker or "%PDF". Anything else gives null.
     */
    public static FileKind sniff(byte[] header, String contentType) {
        if (startsWith(header, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) return PNG;
        if (startsWith(header, 0xFF, 0xD8, 0xFF)) return JPEG;
        if (startsWith(header, '%', 'P', 'D', 'F')) return PDF;
        return null;
    }

    private static boolean startsWith(byte[] header, int... magic) {
        if (header.length < magic.length) return false;
        for (int i = 0; i < magic.length; i++) {
            if ((header[i] & 0xFF) != magic[i]) return false;
        }
        return true;
    }
}
