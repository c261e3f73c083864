package com.tellerel.captiongenerator;

/**
 * One caption row: its text, whether the user saved it, how many users saved it, and whether its
 * polaroid shows the picked image.
 */
public class Caption {
    private String text;
    private boolean favourite;
    /**
     * Starts at 0; UtilTest expects captions with no entry in the likes map to keep it.
     */
    private int favouriteCount = 0;
    /**
     * False until set, so a new caption's polaroid shows no picked image.
     */
    private boolean polaroidImage;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public int getFavouriteCount() {
        return favouriteCount;
    }

    public void setFavouriteCount(int favouriteCount) {
        this.favouriteCount = favouriteCount;
    }

    public boolean isPolaroidImage() {
        return polaroidImage;
    }

    public void setPolaroidImage(boolean polaroidImage) {
        this.polaroidImage = polaroidImage;
    }
}
