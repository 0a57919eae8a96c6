/*
 * Each getter starts its load only while its LiveData has no value, so repeat calls return the
 * same LiveData without a new request. A failed or still pending load leaves the value null, and
 * calling the getter again then starts another load. Both loads report failures into the one
 * shared errors LiveData, so an observer of errors cannot tell which load failed.
 */
package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talritor.sm.DataRepository;
import com.talritor.sm.models.QuestionResponse;
import com.talritor.sm.models.SupportResponse;

import java.util.List;

/**
 * Loads a support thread or a question once through DataRepository and keeps the result across
 * view recreation. A failed load sets an ApiError instead.
 */
public class SupportViewModel extends ViewModel {
    private final MutableLiveData<List<SupportResponse>> messages = new MutableLiveData<>();
    private final MutableLiveData<QuestionResponse> question = new MutableLiveData<>();
    private final MutableLiveData<ApiError> errors = new MutableLiveData<>();

    public LiveData<List<SupportResponse>> getMessages(int id) {
        if (messages.getValue() == null) {
            // The callback reads the loaded list back from the repository rather than from its
            // arguments, and any code other than 200 becomes an ApiError.
            DataRepository.getInstance().loadSupportMessages(id, (code, message) -> {
                if (code == 200) {
                    messages.setValue(DataRepository.getInstance().getSupportMessages());
                } else {
                    errors.setValue(new ApiError(code, message));
                }
            });
        }
        return messages;
    }

    public LiveData<QuestionResponse> getQuestion(int id) {
        if (question.getValue() == null) {
            DataRepository.getInstance().loadQuestionAnswers(id, (code, message) -> {
                if (code == 200) {
                    question.setValue(DataRepository.getInstance().getQuestion());
                } else {
                    errors.setValue(new ApiError(code, message));
                }
            });
        }
        return question;
    }

    public LiveData<ApiError> getErrors() {
        return errors;
    }

    /**
     * Status code and message of one failed load, fixed at construction.
     */
    public static class ApiError {
        public final int code;
        public final String message;

        public ApiError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
