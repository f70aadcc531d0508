// Stand-in for the data-binding runtime's android.databinding.ObservableInt, which no registry serves:
// only what the app calls (TintableImageView.bindTint reads get()). Not the real class.
package android.databinding;

public class ObservableInt {
    private int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
