package app.guide;

/** One guide screen from the company's settings: its order, picture, title and text. */
public class ImageWithText {

    private final int num;
    private final String image;
    private final String title;
    private final String text;

    public ImageWithText(int num, String image, String title, String text) {
        this.num = num;
        this.image = image;
        this.title = title;
        this.text = text;
    }

    public int getNum() {
        return num;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
