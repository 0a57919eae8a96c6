package app.api;

/**
 * Its type is always QA. isAnswer and text are set independently.
 */
public class QaHeader implements HeaderItem {

    public final boolean isAnswer;
    public final String text;

    public QaHeader(boolean isAnswer, String text) {
        this.isAnswer = isAnswer;
        this.text = text;
    }

    @Override
    public HeaderType getType() {
        return HeaderType.QA;
    }
}
