package c7;

import a7.c0_2;
import a7.z_2;

/**
 * Immutable pair of an a7 z_2 and c0_2; both fields are set once in the constructor.
 */
public final class b_2 {
    public final z_2 a;
    public final c0_2 b;

    public b_2(z_2 a, c0_2 b) {
        this.a = a;
        this.b = b;
    }
}
