/*
 * SkinManager calls onSkinChanged on each added observer after the active skin changes.
 */
package unnamed;

public interface SkinChangeListener {

    void onSkinChanged();
}
