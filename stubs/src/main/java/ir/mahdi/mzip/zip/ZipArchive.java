/*
 * Stand-in for the mzip library (ir.mahdi.mzip), which no package registry serves: writes a
 * password-protected zip of a folder by handing on to zip4j (net.lingala.zip4j, from Maven
 * Central). Only the member that the app calls is here.
 */
package ir.mahdi.mzip.zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.IOException;

public class ZipArchive {

    /**
     * Writes zipFile anew with every file under the folder dir, encrypted with the password
     * (standard zip encryption, which common unzip tools open).
     */
    public static void zip(String dir, String zipFile, String password) throws IOException {
        File target = new File(zipFile);
        if (target.exists() && !target.delete()) {
            throw new IOException("Cannot replace " + zipFile);
        }
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        parameters.setIncludeRootFolder(false);
        try (ZipFile zip = new ZipFile(target, password.toCharArray())) {
            zip.addFolder(new File(dir), parameters);
        }
    }
}
