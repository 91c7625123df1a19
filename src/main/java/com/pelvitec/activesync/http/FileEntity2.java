package com.pelvitec.activesync.http;

import java.io.File;

/**
 * Wraps a file as request content. getLength asks File.length, which returns 0 for a missing file.
 */
public class FileEntity2 implements Entity {

    private File file;

    public FileEntity2(File file) {
        this.file = file;
    }

    public Object getContent() {
        return file;
    }

    public long getLength() {
        return file.length();
    }
}
