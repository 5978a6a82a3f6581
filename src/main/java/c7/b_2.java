package c7;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Immutable pair of an OkHttp Request and Response; both fields are set once in the constructor.
 */
public final class b_2 {
    public final Request a;
    public final Response b;

    public b_2(Request a, Response b) {
        this.a = a;
        this.b = b;
    }
}
