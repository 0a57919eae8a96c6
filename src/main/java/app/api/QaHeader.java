package app.api;

/**
 * Its type is always QA. answered and answer are set independently.
 */
public class QaHeader implements HeaderItem {

    public final boolean answered;
    public final String answer;

    public QaHeader(boolean answered, String answer) {
        this.answered = answered;
        this.answer = answer;
    }

    @Override
    public HeaderType getType() {
        return HeaderType.QA;
    }
}
