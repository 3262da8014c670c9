package com.jaltatia.weblm.lararchiver;

import java.io.File;

/**
 * A license archive (LAR) file: one XML document whose root element is
 * LicenseArchive (attributes sid and platform) and that holds several License
 * elements and one Signature element.
 */
public class LARFile
{
    private File file;

    public LARFile(File file)
    {
        this.file = file;
    }

    public LARFile(String fileName)
    {
        this(new File(fileName));
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Parses the whole file again on every call.
     */
    public boolean isLARFile()
    {
        return LARFileDecoder.isLARFile(file);
    }
}
