package pl.com.norveno.android.libs.commons.adapter;

/**
 * One entry of an action list: an icon and a title, given either as a string resource or as text.
 * The tag carries any object the caller wants back when the item is picked.
 */
public class ActionItem {
    public final int iconResource;
    public final int titleResource;
    public final String title;
    private Object tag;

    public ActionItem(int iconResource, int titleResource) {
        this.iconResource = iconResource;
        this.titleResource = titleResource;
        this.title = null;
    }

    public ActionItem(int iconResource, String title) {
        this.iconResource = iconResource;
        this.titleResource = 0;
        this.title = title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
