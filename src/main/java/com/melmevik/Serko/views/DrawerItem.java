package com.melmevik.Serko.views;

/**
 * One row of the side menu: its title, icon resource and whether the title is drawn bold.
 */
public class DrawerItem {

    private String title;
    private int icon;
    private boolean bold;

    public DrawerItem(String title, int icon, boolean bold) {
        this.title = title;
        this.icon = icon;
        this.bold = bold;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isBold() {
        return bold;
    }
}
