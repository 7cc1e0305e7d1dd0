/*
 * Checks under Robolectric the rules StickerPackParser applies to server JSON and the rules
 * Decompress applies when it unpacks a sticker zip. The parser test builds one JSON document from
 * pack() and makes each bad variant by string replacement. The unzip test writes a three-entry zip
 * to the cache folder, unpacks it twice, and then inspects the files folder and the StickerDB
 * rows.
 */
package com.garmevo.cameracy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garmevo.cameracy.model.StickerDB;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of StickerPackParser and Decompress. */
@RunWith(RobolectricTestRunner.class)
public class StickerRulesTest {
    /**
     * Builds one pack object with featured always 1, where only id and active vary; id 33 gives
     * name "P33" and photo "p33.png".
     */
    private static String pack(int id, int active) {
        return "{\"idpack\":" + id + ",\"name\":\"P" + id + "\",\"photo\":\"p" + id + ".png\",\"premium\":0,\"numdownloads\":1,"
                + "\"slider\":0,\"featured\":1,\"active\":" + active + ",\"created\":\"2018\"}";
    }

    @Test
    public void parserDropsInactiveNamesFeaturedAndNullsOnMissingKey() {
        // Each list holds one active and one inactive pack (30 and 31 featured, 32 and 33 plain),
        // so each parse must keep exactly one.
        String json = "{\"featured\":[" + pack(30, 1) + "," + pack(31, 0) + "],\"packs\":[" + pack(32, 0) + "," + pack(33, 1) + "],"
                + "\"tags\":[{\"idtag\":4,\"name\":\"cars\",\"name_es\":\"coches\",\"name_pt\":\"carros\"}]}";
        assertEquals(1, StickerPackParser.parsePacks(json).size());
        assertEquals("p33.png", StickerPackParser.parsePacks(json).get(0).getPhoto());
        assertEquals(1, StickerPackParser.parseFeatured(json).size());
        // A featured pack's photo gets "_featured" before the extension, so p30.png becomes
        // p30_featured.png.
        assertEquals("p30_featured.png", StickerPackParser.parseFeatured(json).get(0).getPhoto());
        // Renaming the created key away makes the whole parse return null, not a shorter list.
        assertNull(StickerPackParser.parsePacks(json.replace("\"created\":\"2018\"", "\"other\":1")));
        Context context = RuntimeEnvironment.getApplication();
        // The language code picks the field: en reads name, es reads name_es, pt reads name_pt;
        // the tag id comes from idtag.
        assertEquals("cars", StickerPackParser.parseTags(json, context, "en").get(0).text);
        assertEquals("coches", StickerPackParser.parseTags(json, context, "es").get(0).text);
        assertEquals("carros", StickerPackParser.parseTags(json, context, "pt").get(0).text);
        assertEquals(4, StickerPackParser.parseTags(json, context, "pt").get(0).id);
        // Without name_pt, a pt parse gives null instead of falling back to name.
        assertNull(StickerPackParser.parseTags(json.replace("name_pt", "x"), context, "pt"));
    }

    @Test
    public void unzipSkipsEscapingEntryAndDoesNotDoubleRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File zip = new File(context.getCacheDir(), "cars.z");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The middle entry would resolve from stk_cars to filesDir/evil.png, outside the pack
            // folder.
            for (String name : new String[] {"cars1.png", "../evil.png", "cars2.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(new byte[] {1, 2, 3});
                out.closeEntry();
            }
        }
        // Unpacking twice checks that a repeat run neither fails nor adds rows.
        for (int i = 0; i < 2; i++) {
            new Decompress(zip.getPath(), "stk_cars", 40, context).unzip();
        }
        assertTrue(new File(context.getFilesDir(), "stk_cars/cars2.png").isFile());
        assertFalse(new File(context.getFilesDir(), "evil.png").exists());
        // Two rows, not three or six: the escaping entry gives none, and the second run adds none.
        // Rows come back ordered by id, so index 1 is cars2, named without .png.
        assertEquals(2, DataSupport.where("id_pack = ?", "40").find(StickerDB.class).size());
        assertEquals("cars2", DataSupport.where("id_pack = ?", "40").find(StickerDB.class).get(1).getName());
    }
}
