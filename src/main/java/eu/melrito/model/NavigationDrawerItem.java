package eu.melrito.model;

/**
 * Row of the navigation drawer. A new item is visible and not active.
 */
public class NavigationDrawerItem {
    private String text;
    private boolean visible = true;
    private boolean active = false;

    public NavigationDrawerItem() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The active item is the entry of the screen being shown; the adapter draws it highlighted.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
