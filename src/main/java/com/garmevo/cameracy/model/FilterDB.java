/*
 * Holds one editor tile as a LitePal row, with a plain getter and setter per column; MainActivity
 * fills these rows from assets/filters.json on the first run.
 */
package com.garmevo.cameracy.model;

import org.litepal.crud.DataSupport;

/**
 * One tile of the editor's strips: type is "filter", "mask", "gradient" or "light", config is the
 * renderer's chain with {0} where the intensity goes, and fav is 1 for a favourite.
 */
public class FilterDB extends DataSupport {

    /**
     * Row key that LitePal assigns on save; it has no setter, and MainActivity checks for rows
     * with an id above 0 to decide whether to seed.
     */
    private long id;
    /**
     * Filter number taken from the id_filter field of filters.json; it is separate from the row
     * key id.
     */
    private int id_filter;
    private String name;
    private String type;
    private String config;
    /**
     * Taken from the imagename field of filters.json.
     */
    private String imagename;
    private int fav;

    public long getId() {
        return id;
    }

    public int getId_filter() {
        return id_filter;
    }

    public void setId_filter(int id_filter) {
        this.id_filter = id_filter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getImagename() {
        return imagename;
    }

    public void setImagename(String imagename) {
        this.imagename = imagename;
    }

    public int getFav() {
        return fav;
    }

    public void setFav(int fav) {
        this.fav = fav;
    }
}
