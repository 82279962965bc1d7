/*
 * Record of one program entry: type, id, name, description, image URL and an update time, all set
 * in the constructor. Only type has a setter. updatedAt is stored but has no getter.
 */
package com.galronor.radiovietnamonline.model;

public class ProgramItem {

    private long
        updatedAt,
        id;

    private int type;
    private String
            imageUrl,
            name,
            description;

    public ProgramItem(int type, long id, String name, String description, String imageUrl, long updatedAt) {
        setType(type);
        this.id = id;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.updatedAt = updatedAt;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setType(int type) {
        this.type = type;
    }
}
