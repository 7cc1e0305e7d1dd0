/*
 * Holds one pack from the server list in memory and is never saved to the database.
 * StickerPackAdapter reads its photo, name, download count and premium flag for each row.
 * DownloadFile uses its id as the installed pack's id_pack.
 */
package com.garmevo.cameracy.model;

/**
 * A pack as the sticker server lists it (see StickerPackParser).
 */
public class StickerPack {

    private int id;
    private String name;
    /**
     * File name of the pack's picture. The part before its first dot also names the zip and the
     * installed folder, e.g. photo cats.png gives cats.z and stk_cats.
     */
    private String photo;
    /**
     * A value of 1 marks a premium pack: its row shows the premium mark, and DownloadFile refuses
     * it unless the purchase is confirmed. Any other value counts as free.
     */
    private int premium;
    private int numdownloads;
    private int slider;
    private int featured;
    private int active;
    private String created;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getPremium() {
        return premium;
    }

    public void setPremium(int premium) {
        this.premium = premium;
    }

    public int getNumdownloads() {
        return numdownloads;
    }

    public void setNumdownloads(int numdownloads) {
        this.numdownloads = numdownloads;
    }

    public int getSlider() {
        return slider;
    }

    public void setSlider(int slider) {
        this.slider = slider;
    }

    public int getFeatured() {
        return featured;
    }

    public void setFeatured(int featured) {
        this.featured = featured;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
