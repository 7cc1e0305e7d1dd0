/*
 * Turns JSON response strings into lists of sticker packs and tag chips. parseFeatured and
 * parsePacks each read one array ("featured" or "packs"), build a StickerPack per element and keep
 * only elements whose "active" is nonzero; parseFeatured also rewrites each photo file name.
 * parseTags reads "tags", picks a name by language code and wraps each entry in a CustomTag
 * coloured from app resources. All methods are static, share no state, and return null instead of
 * a partial list when a JSON lookup fails.
 */
package com.garmevo.cameracy.util;

import android.content.Context;

import com.cunoraz.tagview.Tag;
import com.garmevo.cameracy.R;
import com.garmevo.cameracy.model.StickerPack;
import com.garmevo.cameracy.widget.CustomTag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPackParser {

    /**
     * Parsing and obtain object
     *
     * @return kit list parsed
     */

    public static List<StickerPack> parseFeatured(String json) {

        JSONArray jsonMainNode;
        StickerPack stickerPack;
        JSONObject jsonChildNode;

        try {

            JSONObject obj = new JSONObject(json);
            jsonMainNode = obj.getJSONArray("featured");
            List<StickerPack> list = new ArrayList<>();
            for (int i = 0; i < jsonMainNode.length(); i++) {

                jsonChildNode = jsonMainNode.getJSONObject(i);

                stickerPack = new StickerPack();
                stickerPack.setId(jsonChildNode.getInt("idpack"));
                stickerPack.setName(jsonChildNode.getString("name"));
                // The photo name is split on dots and "_featured" is inserted before the second
                // segment, so "pack.png" becomes "pack_featured.png" and "a.b.c" becomes
                // "a_featured.b"; a name with no dot throws ArrayIndexOutOfBoundsException, which
                // the JSONException handler does not catch.
                stickerPack.setPhoto(jsonChildNode.getString("photo").split("\\.")[0] + "_" + "featured" + "." + jsonChildNode.getString("photo").split("\\.")[1]);
                stickerPack.setPremium(jsonChildNode.getInt("premium"));
                stickerPack.setNumdownloads(jsonChildNode.getInt("numdownloads"));
                stickerPack.setSlider(jsonChildNode.getInt("slider"));
                stickerPack.setFeatured(jsonChildNode.getInt("featured"));
                stickerPack.setActive(jsonChildNode.getInt("active"));
                stickerPack.setCreated(jsonChildNode.getString("created"));
                // Every element is fully parsed before this check, so inactive packs are dropped
                // only after all their fields have been read, and a missing field still aborts the
                // whole parse.
                if (jsonChildNode.getInt("active") != 0) {
                    list.add(stickerPack);
                }
            }
            return list;

        } catch (JSONException e) {
            e.printStackTrace();
            // A missing key or wrong type in any single element discards everything parsed so far,
            // so callers must handle null rather than an empty list.
            return null;
        }
    }

    /**
     * Same flow as parseFeatured, but it reads the "packs" array and keeps the photo name
     * unchanged.
     */
    public static List<StickerPack> parsePacks(String json) {

        JSONArray jsonMainNode;
        StickerPack stickerPack;
        JSONObject jsonChildNode;

        try {

            JSONObject obj = new JSONObject(json);
            jsonMainNode = obj.getJSONArray("packs");
            List<StickerPack> list = new ArrayList<>();
            for (int i = 0; i < jsonMainNode.length(); i++) {

                jsonChildNode = jsonMainNode.getJSONObject(i);

                stickerPack = new StickerPack();
                stickerPack.setId(jsonChildNode.getInt("idpack"));
                stickerPack.setName(jsonChildNode.getString("name"));
                stickerPack.setPhoto(jsonChildNode.getString("photo"));
                stickerPack.setPremium(jsonChildNode.getInt("premium"));
                stickerPack.setNumdownloads(jsonChildNode.getInt("numdownloads"));
                stickerPack.setSlider(jsonChildNode.getInt("slider"));
                stickerPack.setFeatured(jsonChildNode.getInt("featured"));
                stickerPack.setActive(jsonChildNode.getInt("active"));
                stickerPack.setCreated(jsonChildNode.getString("created"));
                if (jsonChildNode.getInt("active") != 0) {
                    list.add(stickerPack);
                }
            }
            return list;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ArrayList<Tag> parseTags(String json, Context context, String lang) {

        JSONArray jsonMainNode;
        JSONObject jsonChildNode;

        try {

            JSONObject obj = new JSONObject(json);
            jsonMainNode = obj.getJSONArray("tags");
            ArrayList<Tag> list = new ArrayList<>();
            for (int i = 0; i < jsonMainNode.length(); i++) {

                jsonChildNode = jsonMainNode.getJSONObject(i);

                String name = jsonChildNode.getString("name");

                // "name" is always read first and kept for any language other than "es" or "pt";
                // for those two, the localized key must exist or the parse returns null, and a
                // null lang throws NullPointerException here.
                if(lang.equals("es")) name = jsonChildNode.getString("name_es");
                if(lang.equals("pt")) name = jsonChildNode.getString("name_pt");

                // Every tag gets the same colour from the azulOscuro resource; the CustomTag
                // wrapper is only used to build the Tag and is not kept.
                list.add(new CustomTag(jsonChildNode.getInt("idtag"),name, context.getResources().getColor(R.color.azulOscuro)).getTag());
            }
            return list;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
