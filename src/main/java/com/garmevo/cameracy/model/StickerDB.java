/*
 * Stores one sticker as a LitePal row, tied to its pack by id_pack; MainActivity seeds basic1 to
 * basic3 for the bundled pack 1.
 */
package com.garmevo.cameracy.model;

import org.litepal.crud.DataSupport;

/**
 * One sticker of a pack; its image is <name>.png in the pack's folder.
 */
public class StickerDB extends DataSupport {

    private long id;
    private int id_pack;
    private String name;

    public long getId() {
        return id;
    }

    public int getId_pack() {
        return id_pack;
    }

    public void setId_pack(int id_pack) {
        this.id_pack = id_pack;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
