package app.language;

import org.jetbrains.annotations.Nullable;

public final class OneShot<T> {
    public final T value;
    public boolean consumed = false;

    public OneShot(T value) {
        this.value = value;
    }

    // Hands out the value on the first call only; later calls get null.
    @Nullable
    public final T take() {
        if (!consumed) {
            consumed = true;
            return value;
        }

        // A null result can't tell a consumed instance from one holding null.
        return null;
    }
}
