package c7;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Immutable pair of an OkHttp Request and Response; both fields are set once in the constructor.
 */
public final class RequestResponse {
    public final Request request;
    public final Response response;

    /**
     * Both values are stored as given, and null is not checked; the fields keep these references
     * and never change.
     */
    public RequestResponse(Request request, Response response) {
        this.request = request;
        this.response = response;
    }
}
