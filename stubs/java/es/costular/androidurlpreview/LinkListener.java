package es.costular.androidurlpreview;

// Stand-in for androidurlpreview's listener: the library is not served.
public interface LinkListener {
    void onWebLoading();

    void onWebFinishedLoading();

    void onWebLoaded(Web web);

    void onWebError(String s);
}
