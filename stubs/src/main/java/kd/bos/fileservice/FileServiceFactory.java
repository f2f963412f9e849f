// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.fileservice;

/** Hands out the platform's file services. */
public final class FileServiceFactory {

    private static final FileService ATTACHMENTS = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
