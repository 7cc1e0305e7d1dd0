/*
 * Stores one installed pack as a LitePal row. MainActivity saves the bundled pack with id_pack 1.
 * DownloadFile saves a downloaded pack only when no row with that id_pack exists yet.
 */
package com.garmevo.cameracy.model;

import org.litepal.crud.DataSupport;

/**
 * An installed sticker pack; name is its folder, e.g. "stk_cats", in the assets when id_pack is
 * below 30 and in the files dir otherwise.
 */
public class PackDB extends DataSupport {

    private long id;
    /**
     * StickersActivity lists only rows with id_pack above 0, because 0 stands for its
     * popular-packs tab.
     */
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
