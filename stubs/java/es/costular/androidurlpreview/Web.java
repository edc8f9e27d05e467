package es.costular.androidurlpreview;

// Stand-in for androidurlpreview's Web: the library is not served. What a page says about itself.
public class Web {
    private final String title;
    private final String description;
    private final String imageURL;

    Web(String title, String description, String imageURL) {
        this.title = title;
        this.description = description;
        this.imageURL = imageURL;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageURL() {
        return imageURL;
    }
}
