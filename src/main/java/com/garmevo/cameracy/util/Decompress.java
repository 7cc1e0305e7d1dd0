/*
 * Extracts a zip archive into a folder under the app's internal files directory and records one
 * StickerDB row per extracted file, all tagged with the pack id. The constructor creates the
 * target folder. unzip then deletes any rows already stored for the pack, so running it again
 * replaces that pack's rows instead of adding duplicates. Any IOException is rethrown unchecked.
 */
package com.garmevo.cameracy.util;

import android.content.Context;

import com.garmevo.cameracy.model.StickerDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.litepal.crud.DataSupport;

public class Decompress {
    private static final int BUFFER_SIZE = 8192;

    private String _zipFile;
    /**
     * The folder is resolved relative to getFilesDir and must contain "stk_", because sticker
     * names are built from the text that follows it.
     */
    private String _location;
    private Context _context;
    private int _packID;

    private byte[] _buffer;

    public Decompress(String zipFile, String location, int packID, Context mContext) {
        _zipFile = zipFile;
        _location = location;
        _packID = packID;
        _context = mContext;

        _buffer = new byte[BUFFER_SIZE];

        // An empty dir resolves to the pack folder itself, so it exists before any entry is
        // written.
        dirChecker("");
    }

    private void dirChecker(String dir) {
        // Subfolders from directory entries are created beneath getFilesDir plus _location, and
        // mkdirs builds any missing parents.
        File f = new File(new File(_context.getFilesDir(), _location), dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public void unzip() {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry ze = null;
        FileOutputStream fout = null;

        File file = new File(_location);
        // The counter starts at 1 and advances only for files that are actually extracted, so
        // skipped entries leave no gap in the names.
        int count_stickers = 1;

        try {
            fis = new FileInputStream(_zipFile);
            zis = new ZipInputStream(fis);

            // Clearing the pack's old rows first means the table ends up listing only the files
            // from this archive.
            if (DataSupport.where("id_pack = ?", String.valueOf(_packID)).find(StickerDB.class).size() > 0) {
                DataSupport.deleteAll(StickerDB.class, "id_pack = " + _packID);
            }

            while((ze = zis.getNextEntry()) != null) {
                if(ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    // Skip entries whose name would resolve outside the pack folder
                    String outputDir = new File(_context.getFilesDir(), file.getPath()).getCanonicalPath();
                    // The separator suffix rejects paths such as "../x" that canonicalise outside
                    // the pack folder, while still accepting any file inside it.
                    if (!new File(outputDir, ze.getName()).getCanonicalPath().startsWith(outputDir + File.separator)) {
                        continue;
                    }

                    StickerDB sticker = new StickerDB();

                    sticker.setId_pack(_packID);
                    // With the location "stk_cats", the files are named "cats1", "cats2" and so
                    // on, in archive order.
                    sticker.setName(_location.split("stk_")[1] + count_stickers++);

                    // The file name is taken from the entry name, so a nested entry such as
                    // "a/b.png" relies on dirChecker having already created "a".
                    File outputFile = new File(_context.getFilesDir(), file.getPath() + "/" + ze.getName());
                    fout = new FileOutputStream(outputFile);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    int l = 0;
                    while((l = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, l);
                        fout.write(baos.toByteArray());
                        baos.reset();
                    }

                    fout.close();
                    // Saved once its file is written, so a failed write leaves no row.
                    sticker.save();
                    zis.closeEntry();
                }
            }

            zis.close();
        } catch(IOException e) {
            // Wrapping the exception means callers see failures as unchecked exceptions, and rows
            // saved before the failure stay in the table.
            throw new RuntimeException(e);
        } finally {
            // Each close is attempted separately, so a failure in one does not stop the others,
            // including streams that were already closed in the try block.
            try {
                if (fout != null)
                    fout.close();
            } catch (Exception e) {
            }
            try {
                if (zis != null)
                    zis.close();
            } catch (Exception e) {
            }
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
            }
        }
    }
}
